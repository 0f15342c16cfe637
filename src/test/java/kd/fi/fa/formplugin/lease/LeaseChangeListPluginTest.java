/*
 * Exercises LeaseChangeListPlugin on the lease change bill list. The plugin limits the listed
 * bills and the org filter to orgs where the logged-in user holds a permission row for the bill.
 * It keeps the chosen orgs in the list's page cache under "org". On the leasechange_excel toolbar
 * item it builds an import template and sends its temp-file key to the client in an openUrl
 * action. The tests read that workbook back through CacheHelper's temp file cache with Apache POI.
 * They check its header rows, the columns built from change items with topic fa_lease_contract,
 * and the drop-down put on one column.
 */
package kd.fi.fa.formplugin.lease;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.fi.fa.cache.CacheHelper;

class LeaseChangeListPluginTest {

    /**
     * Reads every cell position below getLastCellNum, which is one past the last used index, as
     * text; an absent cell gives null rather than being skipped.
     */
    private static List<String> cells(XSSFRow row) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < row.getLastCellNum(); i++) {
            values.add(row.getCell(i) == null ? null : row.getCell(i).getStringCellValue());
        }
        return values;
    }

    @Test
    void listLimitsTheOrgsAndExportsTheChangeTemplate() throws Exception {
        Host.reset();
        DynamicObject orgA = Store.put("bos_org", "name", "A");
        DynamicObject orgB = Store.put("bos_org", "name", "B");
        // Both orgs have a main asset book, but only org A gets a perm_userperm row for this bill.
        Store.put("fa_assetbook", "org", orgA, "ismainbook", true, "curperiod", 202401L);
        Store.put("fa_assetbook", "org", orgB, "ismainbook", true, "curperiod", 202401L);
        Store.put("perm_userperm", "user", 1001L, "org", orgA, "entitynum", "fa_lease_change_bill", "permitem", "47156aff000000ac");
        Host.login(1001L, "Li", orgA.getLong("id"));
        Store.put("fa_change_item", "number", "leaser", "topic", "fa_lease_contract");
        Store.put("fa_change_item", "number", "leaseterm", "topic", "fa_lease_contract");
        Store.put("fa_change_item", "number", "payplanentry", "topic", "fa_lease_contract");
        // Neither nosuchfield nor depreuse, whose topic is another entity, appears among the
        // expected column keys.
        Store.put("fa_change_item", "number", "nosuchfield", "topic", "fa_lease_contract");
        Store.put("fa_change_item", "number", "depreuse", "topic", "fa_asset_card");

        Store.put("fa_lease_change_bill", "billno", "CA", "org", orgA);
        Store.put("fa_lease_change_bill", "billno", "CB", "org", orgB);
        ListView list = Host.openList("fa_lease_change_bill", new FormShowParameter(), List.of("org.id"),
            new LeaseChangeListPlugin());
        // B's bill is not listed: the user holds no permission there
        assertEquals(List.of("CA"), list.getRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList()));
        // Before any search, the cache holds a JSON object listing the permitted org ids.
        assertEquals("{\"org\":[" + orgA.getPkValue() + "]}", list.getPageCache().get("org"));
        assertEquals(List.of("A"), Host.openFilterF7(list, "org.id").stream().map(o -> o.getString("name"))
            .collect(Collectors.toList()));
        Host.searchList(list, Map.of("org.id", List.of(orgA.getString("id"))));
        // After searching on org A, the cache holds just that id as text.
        assertEquals(orgA.getString("id"), list.getPageCache().get("org"));

        Host.clickItem(list, "toolbarap", "leasechange_excel");
        // Each client action is an array of the action name followed by its argument, here the
        // temp-file key.
        Object[] action = list.getClientActions().get(0);
        assertEquals("openUrl", action[0]);
        try (InputStream in = CacheHelper.getTempFileCache().getInputStream((String) action[1]);
             XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            XSSFSheet sheet = workbook.getSheet("sheet1");
            assertEquals("租赁变更单 # fa_lease_change_bill", sheet.getRow(0).getCell(0).getStringCellValue());
            // Row 2 holds field keys and row 3 the captions, with * on required columns.
            // References to base data end in .number, and column 8 is empty in both rows.
            assertEquals(List.of("billno", "org.number", "leasecontract.number", "effectivedate", "creator", "remark",
                "changeitems_leaser.number", "changeitems_leaseterm", "", "rent", "paytype", "currency.number", "paydate"),
                cells(sheet.getRow(2)));
            assertEquals(List.of("*单据编号", "*资产组织", "*原合同", "*变更生效日", "创建人", "备注", "可变更项目_出租人",
                "可变更项目_租期", "", "租金", "支付类型", "币种", "支付日期"), cells(sheet.getRow(3)));
            // Row 0 names the entry above its first column, so columns 9 to 12 belong to
            // payplanentry.
            assertEquals("payplanentry", sheet.getRow(0).getCell(9).getStringCellValue());
            XSSFDataValidation validation = sheet.getDataValidations().get(0);
            assertEquals(List.of("按月", "按季"), List.of(validation.getValidationConstraint().getExplicitListValues()));
            // The first validation starts at column 10, the paytype column.
            assertEquals(10, validation.getRegions().getCellRangeAddress(0).getFirstColumn());
        }
    }

    @Test
    void templateWithPayRulesHasAPayPointDropDown() throws Exception {
        Host.reset();
        Store.put("fa_change_item", "number", "leaseenddate", "topic", "fa_lease_contract");
        Store.put("fa_change_item", "number", "payruleentryentity", "topic", "fa_lease_contract");
        ListView list = Host.openList("fa_lease_change_bill", new LeaseChangeListPlugin());
        Host.clickItem(list, "toolbarap", "leasechange_excel");
        try (XSSFWorkbook workbook = new XSSFWorkbook(CacheHelper.getTempFileCache()
                .getInputStream((String) list.getClientActions().get(0)[1]))) {
            XSSFSheet sheet = workbook.getSheet("sheet1");
            // Here the pay rule columns follow the leaseenddate column directly, at indexes 7 and
            // 8.
            assertEquals(List.of("changeitems_leaseenddate", "payamount", "paypoint"), cells(sheet.getRow(2)).subList(6, 9));
            XSSFDataValidation validation = sheet.getDataValidations().get(0);
            assertEquals(List.of("期初", "期末"), List.of(validation.getValidationConstraint().getExplicitListValues()));
            // The pay point drop-down sits on column 8, the paypoint column.
            assertEquals(8, validation.getRegions().getCellRangeAddress(0).getFirstColumn());
        }
    }
}
