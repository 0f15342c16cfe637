/*
 * Tests the mobile asset apply picker. setUp stores two items, Desk and Chair, and opens a home
 * page to act as parent. open passes earlier picks as the "add_asset" custom parameter. toggle
 * taps a row and then its selection icon. The tests check the listed rows, the notice on an empty
 * selection, the selected count and icon, and the floating confirmation form with its asset list.
 */
package kd.fi.fa.formplugin.myasset.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class AssetApplyMobPluginTest {

    private FormView parent;

    @BeforeEach
    void setUp() {
        Host.reset();
        Store.put("fa_asset_apply_real", "asset_name", "Desk", "asset_picture", "desk.png");
        Store.put("fa_asset_apply_real", "asset_name", "Chair", "asset_picture", "chair.png");
        parent = Host.openForm("fap_assethomepage", null);
    }

    private FormView open(List<Object> earlier) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fa_asset_apply_m");
        parameter.setCustomParam("add_asset", earlier);
        // The parent page is what the confirmation form is shown on once this form closes.
        return Host.openForm(parameter, parent, new AssetApplyMobPlugin());
    }

    /** Taps the row's card, then its selection icon. */
    private static void toggle(FormView form, int row) {
        Host.clickRow(form, "asset_entity", row);
        Host.click(form, "is_selected_picture");
    }

    @Test
    void pickedAssetsGoToTheConfirmationForm() {
        // Rows are expected in store order, each starting with isselected "0".
        FormView form = open(null);
        assertEquals(2, form.getModel().getEntryRowCount("asset_entity"));
        assertEquals("Chair", form.getModel().getValue("asset_name", 1));
        assertEquals("0", form.getModel().getValue("isselected", 1));

        // With nothing selected, "next" only posts a notification and shows no form.
        Host.click(form, "btn_next");
        assertEquals(List.of("请至少选择一种资产"), form.getNotifications());
        assertTrue(form.getShownForms().isEmpty());

        // Row 0 toggled twice and row 1 once leaves only Chair selected, so the count is "1" and
        // only row 1 shows the selected icon.
        toggle(form, 0);
        toggle(form, 1);
        toggle(form, 0);
        assertEquals("1", form.<Label>getControl("isselected_num").getText());
        assertTrue(String.valueOf(form.getModel().getValue("is_selected_picture", 1)).endsWith("icon_radio_selected_40_40.png"));
        assertFalse(String.valueOf(form.getModel().getValue("is_selected_picture", 0)).endsWith("icon_radio_selected_40_40.png"));

        // The confirmation opens floating, with Chair as its asset list, and the picker closes.
        Host.click(form, "btn_next");
        FormShowParameter confirm = form.getShownForms().get(0);
        assertEquals("fa_asset_apply_confirm_m", confirm.getFormId());
        assertEquals(ShowType.Floating, confirm.getOpenStyle().getShowType());
        assertEquals(List.of("Chair"), new ArrayList<>((Collection<?>) confirm.getCustomParam("assetList")));
        assertTrue(form.isClosed());
    }

    @Test
    void earlierPicksAreMergedWithoutTheMarkerOrRepeats() {
        // The earlier list starts with the marker "add_asset", then Chair. Picking Chair again
        // plus Desk gives Chair, then Desk: the marker is dropped, Chair is not repeated, and
        // earlier picks come first.
        FormView form = open(new ArrayList<>(List.of("add_asset", "Chair")));
        toggle(form, 1);
        toggle(form, 0);
        Host.click(form, "btn_next");
        assertEquals(List.of("Chair", "Desk"),
            new ArrayList<>((Collection<?>) form.getShownForms().get(0).getCustomParam("assetList")));
    }
}
