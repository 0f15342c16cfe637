/*
 * Runs import rows through FaAssetCardImportPlugin for the asset card form and the initial card
 * form via Host.importData, which returns the cancelled rows by index with their messages. It then
 * checks the saved cards. Each row is a map with a number and a finentry list of finance maps.
 * Setup gives org A two uses but only one book, for use 01, and a single period of period type 9.
 */
package kd.fi.fa.formplugin.assetcard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class FaAssetCardImportPluginTest {

    private DynamicObject book;

    /**
     * Original 1200, accumulated depreciation 200 and decval 50; the use is given as a nested map
     * keyed "number".
     */
    private static Map<String, Object> fin(String depreUse, String date) {
        Map<String, Object> fin = new HashMap<>();
        fin.put("fin_depreuse", new HashMap<>(Map.of("number", depreUse)));
        fin.put("fin_originalval", new BigDecimal("1200"));
        fin.put("fin_accumdepre", new BigDecimal("200"));
        fin.put("fin_decval", new BigDecimal("50"));
        fin.put("fin_finaccountdate", Date.valueOf(date));
        return fin;
    }

    /**
     * Each finance map becomes one finentry row, so passing two maps gives a card with two finance
     * rows.
     */
    private static Map<String, Object> card(String number, Map<?, ?>... fins) {
        Map<String, Object> card = new HashMap<>();
        card.put("number", number);
        card.put("finentry", Arrays.asList(fins));
        return card;
    }

    @BeforeEach
    void setUp() {
        Host.reset();
        DynamicObject org = Store.put("bos_org", "number", "A", "name", "A");
        Host.login(1001L, "Li", org.getLong("id"));
        DynamicObject main = Store.put("fa_depreuse", "number", "01");
        Store.put("fa_depreuse", "number", "02");
        Store.put("bd_periodtype", "id", 9L);
        // The only period; its period type matches the book's, so a date outside it finds no
        // period.
        Store.put("fa_period", "id", 202401L, "periodtype", 9L, "begindate", Date.valueOf("2024-01-01"),
            "enddate", Date.valueOf("2024-01-31"));
        book = Store.put("fa_assetbook", "org", org, "depreuse", main, "periodtype", 9L, "basecurrency", 1L);
    }

    @Test
    void importBuildsTheFinanceCardOfTheBookAndItsPeriod() {
        // K0 is valid. K1's use 02 has no book in org A, K2's date matches no period, and K3 has
        // two finance rows, so rows 1 to 3 are cancelled.
        List<Map<String, Object>> rows = new ArrayList<>(Arrays.asList(card("K0", fin("01", "2024-01-15")),
            card("K1", fin("02", "2024-01-15")), card("K2", fin("01", "2023-06-01")),
            card("K3", fin("01", "2024-01-15"), fin("01", "2024-01-15"))));
        FormView view = Host.openForm("fa_asset_card", null, new FaAssetCardImportPlugin());
        Map<Integer, String> cancelled = Host.importData(view, rows);

        assertEquals("当前核算组织的所有资产账簿中不存在录入的折旧用途。", cancelled.get(1));
        assertEquals("2023-06-01在系统中找不到对应的期间，请维护期间后再试", cancelled.get(2));
        assertEquals("资产卡片财务分录暂不支持录入多张财务卡片。", cancelled.get(3));
        assertEquals(3, cancelled.size());

        DynamicObject saved = Store.load("fa_asset_card", null).get(0);
        assertEquals(true, saved.getBoolean("isimport"));
        assertEquals(true, saved.getBoolean("mergedcard"));
        DynamicObject finCard = saved.getDynamicObjectCollection("finentry").get(0).getDynamicObject("fincard");
        assertEquals(book.getPkValue(), finCard.getDynamicObject("assetbook").getPkValue());
        assertEquals("K0", finCard.getString("number"));
        // networth is original minus accumulated depreciation, 1200 - 200 = 1000; netamount also
        // subtracts decval, 1000 - 50 = 950.
        assertEquals(0, new BigDecimal("1000").compareTo(finCard.getBigDecimal("networth")));
        assertEquals(0, new BigDecimal("950").compareTo(finCard.getBigDecimal("netamount")));
        // Both periods resolve to the one that holds the account date.
        assertEquals(202401L, finCard.getLong("bizperiod_id"));
        assertEquals(202401L, finCard.getLong("period_id"));
    }

    @Test
    void initialCardImportSavesCardsMarkedInitial() {
        FormView view = Host.openForm("fa_asset_initcard", null, new FaAssetCardImportPlugin());
        // For initial cards, a date outside every period is not cancelled, and the saved card is
        // flagged initialcard.
        assertEquals(Map.of(), Host.importData(view, List.of(card("K0", fin("01", "2023-06-01")))));
        assertEquals(true, Store.load("fa_asset_initcard", null).get(0).getBoolean("initialcard"));
    }
}
