/*
 * Shows a mobile picker that loads every asset record into an entry grid, lets the user tap rows
 * to toggle their selection, and opens a floating confirmation form with the chosen asset names. A
 * new data object fills the grid. Taps either toggle the current row or move on. Changes to
 * "isselected" recount the chosen rows into "count", which the next button checks before leaving.
 * If the form was opened with an "add_asset" marker list, earlier picks are merged with the new
 * ones.
 */
package kd.fi.fa.formplugin.myasset.mobile;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;
import kd.fi.fa.business.dao.factory.FaBaseDaoFactory;

public class AssetApplyMobPlugin extends AbstractMobFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Tapping the row container, the asset picture or the selection icon all lead to the same
		// toggle.
		this.addClickListeners("flex_asset", "btn_next", "asset_picture", "is_selected_picture");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The grid is rebuilt from the store on each new data object, then pushed to the client.
		this.showItem();
		this.getView().updateView();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		switch (control.getKey()) {
		case "btn_next":
			// "count" is kept up to date by countAsset, so a zero here means no row is ticked.
			if (!this.getModel().getValue("count").equals(0)) {
				this.showConfirmForm();
			} else {
				this.getView().showErrorNotification(
						ResManager.loadKDString("请至少选择一种资产", "AssetApplyMobPlugin_0", "fi-fa-formplugin"));
			}
			break;
		case "flex_asset":
		case "is_selected_picture":
		case "asset_picture":
			this.selectItem();
			break;
		}
	}

	// 页面跳转
	private void showConfirmForm() {
		DynamicObject currentDataEntity = getModel().getDataEntity(true);
		DynamicObjectCollection currentEntry = currentDataEntity.getDynamicObjectCollection("asset_entity");
		MobileFormShowParameter parameter = new MobileFormShowParameter();
		parameter.setFormId("fa_asset_apply_confirm_m");
		parameter.getOpenStyle().setShowType(ShowType.Floating);
		parameter.setCloseCallBack(new CloseCallBack(this, "fa_asset_apply_confirm_m"));
		List<Object> assetList = new ArrayList<Object>();
		for (DynamicObject dObject : currentEntry) {
			// Selection is stored as the strings "1" and "0", not as a boolean.
			if (dObject.get("isselected").equals("1")) {
				assetList.add(dObject.get("asset_name"));
			}
		}
		// 接收传入的已选资产数据
		List<Object> addAssetParam = (List<Object>) this.getView().getFormShowParameter().getCustomParam("add_asset");

		// The incoming list starts with the marker "add_asset", followed by names picked earlier.
		// For example, ["add_asset","Desk"] plus new ["Desk","Chair"] gives
		// ["Desk","Desk","Chair"] once the marker goes, and the set keeps order and drops
		// duplicates: {Desk, Chair}.
		if (addAssetParam != null && addAssetParam.get(0).equals("add_asset")) {
			// 将此前选中的资产加入一个集合
			List<Object> returnData = (List<Object>) this.getView().getParentView().getReturnData();
			if (returnData == null) {
				this.getView().getParentView().setReturnData(returnData);
			}
			addAssetParam.addAll(assetList);
			// remove(Object) drops only the first match, which is the marker at index 0.
			addAssetParam.remove("add_asset");
			LinkedHashSet<Object> mergedAssets = new LinkedHashSet<Object>(addAssetParam);
			parameter.setCustomParam("assetList", mergedAssets);// 传入一个集合
		} else {
			parameter.setCustomParam("assetList", assetList);
		}
		// The confirmation form is shown before this one closes, and its close callback is keyed
		// by the same form id.
		this.getView().showForm(parameter);
		this.getView().close();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if (e.getProperty().getName().equals("isselected")) {
			this.countAsset();
		}
	}

	// 计算被选中的资产数量
	private void countAsset() {
		IDataModel model = this.getModel();
		// All rows are scanned, so the count is rebuilt in full rather than adjusted by one.
		int row = this.getModel().getEntryRowCount("asset_entity");
		int count = 0;
		for (int i = 0; i < row; i++) {
			if (model.getValue("isselected", i).equals("1")) {
				count++;
			}
		}
		Label labelAp = (Label) (this.getView().getControl("isselected_num"));
		labelAp.setText(String.valueOf(count));
		this.getModel().setValue("count", String.valueOf(count));
	}

	// 点选时切换图标
	private void selectItem() {
		IDataModel model = this.getModel();
		// This depends on the tapped row already being the entry's current row.
		int currentrow = model.getEntryCurrentRowIndex("asset_entity");
		String state = (String) model.getValue("isselected", currentrow);
		// Any value other than "0" counts as selected and is switched back to "0". The change to
		// "isselected" is what propertyChanged watches to refresh the count.
		if (state.equals("0")) {
			model.setValue("isselected", "1", currentrow);
			model.setValue("is_selected_picture",
					UrlService.getDomainContextUrl() + "/icons/mobile/other/icon_radio_selected_40_40.png", currentrow);
		} else {
			model.setValue("isselected", "0", currentrow);
			model.setValue("is_selected_picture",
					UrlService.getDomainContextUrl() + "/icons/mobile/other/icon_radio_checkbox_default_40_40.png",
					currentrow);
		}

	}

	// 到真实表中读取信息并填入到资产分录当中
	private void showItem() {
		// The filter 1 = 1 matches every record, so all stored assets are listed.
		QFilter filter = new QFilter("1", "=", 1);
		DynamicObject[] item = new FaBaseDaoFactory().getInstance("fa_asset_apply_real").query(filter);
		IDataModel model = this.getModel();
		// Clearing first lets the new rows start at index 0, lining up with i.
		model.deleteEntryData("asset_entity");
		int row = item.length;
		for (int i = 0; i < row; i++) {
			model.createNewEntryRow("asset_entity");
			model.setValue("asset_name", item[i].get("asset_name"), i);
			model.setValue("asset_picture", item[i].get("asset_picture"), i);
			// Every row starts unselected, with the default icon.
			model.setValue("isselected", "0", i);
			model.setValue("is_selected_picture",
					UrlService.getDomainContextUrl() + "/icons/mobile/other/icon_radio_checkbox_default_40_40.png",
					i);
		}
	}
}
