/*
 * Manages the tree list of change modes in the fa_changemode entity and checks imported rows
 * against their parents. Import validation runs in three passes. It collects the parent numbers
 * named by rows, loads enabled change modes with those numbers, then compares each parented row's
 * type with its parent's type and cancels rows that fail. The list filter adds one fixed id
 * exclusion after the base filters.
 */
package kd.fi.fa.formplugin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FaChangeModePlugin extends FaBaseTreeListPlugin {

    @Override
    public String getBaseName() {
        return "fa_changemode";
    }


    @Override
    public void initImportData(InitImportDataEventArgs e) {

        super.initImportData(e);

        List<Map<String, Object>> sourceData = e.getSourceDataList();

        // Rows without a parent map are not checked here; they may only stand as the parents of
        // other rows.
        Set<String> parentNumberSet = new HashSet<String>(4);
        for (Map<String, Object> row : sourceData) {
            Map<String, Object> parent = (Map<String, Object>) row.get("parent");
            if (parent == null) {
                continue;
            }
            String number = (String) parent.get("number");
            parentNumberSet.add(number);
        }

        // load parent by parent.number
        DynamicObject[] parents =
                BusinessDataServiceHelper.load("fa_changemode", "number,type", new QFilter[] {
                        new QFilter("number", "in", parentNumberSet), new QFilter("enable", "=", "1") });
        // The map is keyed by number; Collectors.toMap throws IllegalStateException if two loaded
        // records share a number.
        Map<String, DynamicObject> parentChangeModeMap =
                Arrays.stream(parents).collect(Collectors.toMap(m -> m.getString("number"), m -> m));

        // add parent by parent.number
        for (Map<String, Object> row : sourceData) {
            // A parent not found among enabled records may be a row of this import: the row with
            // that number stands for it, with its own type. Example: rows P (type X), A (type X,
            // parent P) and B (type Y, parent P); A passes and B is cancelled for a type mismatch.
            // A parent neither stored nor imported stays missing.
            String number = (String) row.get("number");
            if (!parentNumberSet.contains(number) || parentChangeModeMap.containsKey(number)){
                continue;
            }
            String type = (String) row.get("type");

            DynamicObjectType dType = EntityMetadataCache.getDataEntityType("fa_changemode");
            DynamicObject addRow = new DynamicObject(dType);
            addRow.set("number",number);
            addRow.set("type",type);
            parentChangeModeMap.put(number, addRow);
        }

        // valid type
        int index = -1;
        for (Map<String, Object> row : sourceData) {
            index++;
            Map<String, Object> parent = (Map<String, Object>) row.get("parent");
            if (parent != null) {
                String parentNumber = (String) parent.get("number");
                DynamicObject parentMode = parentChangeModeMap.get(parentNumber);
                if (parentMode == null) {
                    // Messages are tied to the row's position in the source list, counted from 0.
                    e.addCancelMessage(index, 0, 0,
                            ResManager.loadKDString("上级不存在或被禁用", "FaChangeModePlugin_0",
                                    "fi-fa-formplugin", new Object[0]));
                    continue;
                }
                String parentType = parentMode.getString("type");
                String type = (String) row.get("type");
                // A row with a parent but no type differs from a parent that has one.
                if (!Objects.equals(type, parentType)) {
                    e.addCancelMessage(index, 0, 0,
                            ResManager.loadKDString("增减类型与上级不一致", "FaChangeModePlugin_1",
                                    "fi-fa-formplugin", new Object[0]));
                }
            }
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 过滤掉 id 为 21 的记录
        e.getQFilters().add(new QFilter("id", "!=", 21));
    }
}
