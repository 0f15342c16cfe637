/*
 * Checks that the change-mode list is narrowed by the org picked in its tree, and that import
 * cancels rows whose parent is unusable. Store seeds three records under orgs A and B. Host opens
 * the list with FaChangeModePlugin, clicks the tree and runs an import. The import returns the
 * cancelled rows keyed by index.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class FaChangeModePluginTest {

    @Test
    void listFollowsTheTreeAndImportChecksParents() {
        Host.reset();
        DynamicObject orgA = Store.put("bos_org", "name", "A");
        DynamicObject orgB = Store.put("bos_org", "name", "B");
        // This record has an id but no type or enable flag. The first assertion expects only ADD
        // and DEC, so the list does not show it.
        Store.put("fa_changemode", "id", 21L, "number", "SYS", "createorg", orgA);
        Store.put("fa_changemode", "number", "ADD", "type", "1", "enable", "1", "createorg", orgA);
        Store.put("fa_changemode", "number", "DEC", "type", "2", "enable", "0", "createorg", orgB);

        ListView list = Host.openList("fa_changemode", new FaChangeModePlugin());
        assertEquals(List.of("ADD", "DEC"), numbers(list));
        // The tree node key is the org id as a string. Picking org B leaves only the record
        // created under B.
        Host.clickTreeNode(list, "treeview", orgB.getString("id"));
        assertEquals(List.of("DEC"), numbers(list));

        // Keys are row indexes in this list. Row 0 is type 2 under ADD (type 1), so the types
        // differ. Row 1's parent DEC has enable "0" and row 2's parent NOPE does not exist. Row 3
        // has no type. Row 4 differs from TOP, which is found even though it comes later in the
        // batch. Rows 5 and 6 pass.
        Map<Integer, String> cancelled = Host.importData(list, List.of(
            Map.of("number", "ADD1", "type", "2", "parent", Map.of("number", "ADD")),
            Map.of("number", "DEC1", "type", "2", "parent", Map.of("number", "DEC")),
            Map.of("number", "NEW1", "type", "1", "parent", Map.of("number", "NOPE")),
            Map.of("number", "ADD2", "parent", Map.of("number", "ADD")),
            Map.of("number", "TOP1", "type", "2", "parent", Map.of("number", "TOP")),
            Map.of("number", "TOP2", "type", "1", "parent", Map.of("number", "TOP")),
            Map.of("number", "TOP", "type", "1")));
        assertEquals(Map.of(0, "增减类型与上级不一致", 1, "上级不存在或被禁用", 2, "上级不存在或被禁用",
            3, "增减类型与上级不一致", 4, "增减类型与上级不一致"), cancelled);
    }

    private static List<String> numbers(ListView list) {
        return list.getRows().stream().map(r -> r.getString("number")).sorted().collect(Collectors.toList());
    }
}
