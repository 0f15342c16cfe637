/*
 * Builds a personal asset home page. On new data it loads the current user's active, audited asset
 * cards into the entryentity grid, giving each row the audit date of a requisition bill that
 * references the card. It also shows in labels the count of those cards and the counts of the
 * user's pending apply, transfer and drawback bills and inventory backlog items. Clicking a count
 * label opens the matching bill list in a new main tab, and the apply, transfer and drawback
 * buttons open a new bill. The transfer and drawback buttons pass along the current grid row's
 * card id, asset unit, store place and status. Selecting certain tabs calls createNewData, which
 * rebuilds the model and with it the loaded data.
 */
package kd.fi.fa.formplugin.myasset;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.constants.FaAssetDrawback;
import kd.fi.fa.business.constants.FaAssetTranfer;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.utils.FapUtils;

/**
 * 我的资产插件
 */
public class FapAssetHomePagePlugin extends AbstractFormPlugin implements TabSelectListener {

	private static final String APPLY_ASSET = "apply_asset";
	
	private static final String TRANSFER_ASSET = "transfer_asset";
	
	private static final String DRAWBACK_ASSET="drawback_asset";
	
	private static final String LAB_MYASSET_CNT = "lab_myasset_cnt";//我的资产
	
	private static final String LAB_APPLY_CNT = "lab_apply_cnt";//领用申请
	
	private static final String LAB_DRAWBACK_CNT = "lab_drawback_cnt";//归还申请
	
	private static final String LAB_TRANSFER_CNT = "lab_transfer_cnt";//变动申请
	
	private static final String LAB_INVENTORY_CNT = "lab_inventory_cnt"; //可盘点资产数量
	
	private static final String HOVER_ASSETNAME = "hov_assetname";
	
	private static final String HOVER_NUMBER = "hov_number";
	
	private static final String HOVER_MODEL = "hov_model";
	
	private static final String HOVER_TIME = "hov_time";
	
	private static final String ASSET_NAME = "assetname";
	
	private static final String ASSET_IMG = "assetimg";
	
	private static final String ASSET_ID = "realcardid";
	
	private static final String ASSET_STATUS = "cardstatus";
	
	private static final String ASSET_UNIT = "assetunit";
	
	private static final String ASSET_STOREPLACE = "storeplace";
	
	private static final String BTN_TRANS = "btn_trans";
	
	private static final String BTN_DRAWBACK = "btn_drawback";

	@Override
	public void registerListener(EventObject e) {
		
		// Listening on this tab control lets tabSelected refresh the page.
		Tab apptabs = this.getView().getControl("_submaintab_");
		apptabs.addTabSelectListener(this);
		super.registerListener(e);
		// These keys match the cases handled in click.
		this.addClickListeners(APPLY_ASSET,TRANSFER_ASSET,DRAWBACK_ASSET,LAB_APPLY_CNT,LAB_DRAWBACK_CNT,LAB_TRANSFER_CNT,BTN_TRANS,BTN_DRAWBACK,LAB_INVENTORY_CNT);
	}
	
	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		int index = 0;
		switch (source.getKey()) {
		case APPLY_ASSET:
			showBillForm(this.getView(),"fa_asset_apply", null, null, null, null);
			break;
		case TRANSFER_ASSET:
			break;
		case DRAWBACK_ASSET:
			break;
		case LAB_APPLY_CNT:
			showBillListForm(this.getView(),"fa_asset_apply");
			break;
		case LAB_DRAWBACK_CNT:
			showBillListForm(this.getView(),"fa_asset_drawback");
			break;
		case LAB_TRANSFER_CNT:
			showBillListForm(this.getView(),"fa_asset_transfer");
			break;
		case LAB_INVENTORY_CNT: //可盘点数量的引导
			showBillListForm(this.getView(), "fa_inventory_backlog");
			break;
		case BTN_TRANS:
			// The current row of entryentity supplies the card id, asset unit (cast to
			// DynamicObject), store place and status that are forwarded to the new bill.
			index = getModel().getEntryCurrentRowIndex("entryentity");
			showBillForm(this.getView(),"fa_asset_transfer",getModel().getValue(ASSET_ID, index) , (DynamicObject)getModel().getValue(ASSET_UNIT, index) , getModel().getValue(ASSET_STOREPLACE, index) , getModel().getValue(ASSET_STATUS, index));
			break;
		case BTN_DRAWBACK:
			index = getModel().getEntryCurrentRowIndex("entryentity");
			showBillForm(this.getView(),"fa_asset_drawback",getModel().getValue(ASSET_ID, index) , (DynamicObject)getModel().getValue(ASSET_UNIT, index), getModel().getValue(ASSET_STOREPLACE, index) , getModel().getValue(ASSET_STATUS, index));
			break;
		default:
			break;
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// 我的资产
		loadAssetData();
		// Counts are loaded after the grid; both run again on every createNewData.
		loadDoingData();
	}
	
	/**
	 * 我的事项
	 */
	private void loadDoingData() {

		// 领用申请
		Long userId = ContextUtil.getUserId();
		// Apply bills count when in bill status A or B; transfer and drawback bills count when
		// their business status is SUBMITTED or TEMPORARY.
		int assetApplyCount = FapUtils.findFaAssetApplyByApplyerIdAndBillStatus(userId, BillStatus.A,BillStatus.B);
		int assetTransferCount = FapUtils.findFaAssetTransferByApplyerIdAndBizStatus(userId, FaAssetTranfer.BizStatusEnum.SUBMITTED, FaAssetTranfer.BizStatusEnum.TEMPORARY);
		int assetDrawbackCount = FapUtils.findFaAssetDrawbackByApplyerIdAndBizStatus(userId,FaAssetDrawback.BizStatusEnum.SUBMITTED,FaAssetDrawback.BizStatusEnum.TEMPORARY);
		//可盘点资产数量
		DynamicObjectCollection collection = QueryServiceHelper.query("fa_inventory_backlog", "id", new QFilter [] {FapUtils.FindInventoryRecordByUserId(userId)});
		// A null query result is shown as zero.
		int assetInventoryCount = collection == null ? 0 : collection.size();
		//更新
		Label labelAp = this.getView().getControl(LAB_APPLY_CNT);
		labelAp.setText(String.valueOf(assetApplyCount));
		Label labelTr = this.getView().getControl(LAB_TRANSFER_CNT);
		labelTr.setText(String.valueOf(assetTransferCount));
		Label labelDb = this.getView().getControl(LAB_DRAWBACK_CNT);
		labelDb.setText(String.valueOf(assetDrawbackCount));
		Label labelIt = this.getView().getControl(LAB_INVENTORY_CNT);
		labelIt.setText(String.valueOf(assetInventoryCount));
	}
	
	/**
	 * 加载我名下的资产
	 */
	private void loadAssetData() {
		//条件：使用人为当前用户、业务状态不等于删除、单据已审核
		List<QFilter> qFilters = getQfilters();
		//查询资产卡片字段:id、资产组织assetunit、存放地点storeplace、卡片编号number、资产名称assetname、型号model、图片picturefield、业务状态bizstatus
		DynamicObject[] loads = BusinessDataServiceHelper.load("fa_card_real", "id,assetunit,storeplace,number,assetname,model,picturefield,bizstatus", qFilters.toArray(new QFilter[]{}));
		//资产id 单据审核日期
		List<Object> realcardIds = new LinkedList<>();
		// Collects the primary keys of the loaded cards so that requisitions can be looked up by
		// card.
		Stream.of(loads).forEach(load -> realcardIds.add(load.getPkValue()));
		// A requisition matches when any of its entry rows references one of these cards.
		QFilter qCardId = new QFilter("entryentity.real_card", "in", realcardIds);
		//领用单：日期
		DynamicObject[] reqs = BusinessDataServiceHelper.load("fa_asset_requisition", "auditdate,entryentity.real_card", new QFilter[]{qCardId});
		// Maps card id to the formatted audit date. When several requisitions reference the same
		// card, the one processed last wins, since the loaded bills are not sorted here.
		HashMap<Long,String> id_auditdates = new HashMap<>();
		//日期时间格式
		String formatStr = InteServiceHelper.getDateFormat(ContextUtil.getUserId());
		// Uses the date pattern configured for the current user rather than a fixed one.
		SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
		for (DynamicObject req : reqs) {
			DynamicObjectCollection entryentitys = req.getDynamicObjectCollection("entryentity");
			Date auditdate = req.getDate("auditdate");
			entryentitys.stream().forEach(entry -> {
				// A requisition with no audit date maps its cards to "", so the hover time shows
				// blank.
				String dateString = "";
				if(auditdate != null) {
					 dateString = sdf.format(auditdate);
				}
				// Every entry of a matched requisition is mapped, including cards not in loads;
				// those keys are simply never looked up.
				id_auditdates.put((Long)entry.getDynamicObject("real_card").getPkValue(),dateString);
			});
		}
		//给单据体赋值
		setEntry(loads,id_auditdates);
		//更新资产数量
		setMyAssetCount(loads.length);
	}
	
    /**
     * Lists the conditions on asset cards: the current user is head user, the card is neither a
     * backup nor storaged, its business status is not DELETE, and its bill status is C.
     */
    private List<QFilter> getQfilters() {
    	List<QFilter> qFilters = new LinkedList<>();
		qFilters.add(new QFilter("headuseperson", "=", ContextUtil.getUserId()));
		qFilters.add(new QFilter("isbak", "=", false));
		qFilters.add(new QFilter("isstoraged", "=", false));
		qFilters.add(new QFilter("bizstatus", "!=", BizStatusEnum.DELETE.toString()));
		qFilters.add(new QFilter("billstatus", "=", BillStatus.C.toString()));
		return qFilters;
	}

    /**
     * 我的资产-表格赋值
     */
    private void setEntry(DynamicObject[] loads,HashMap<Long, String> id_auditdates) {
    	IDataModel dataModel = getModel();
		// Clears the grid first so that repeated loads from tab switches do not pile up rows.
		dataModel.deleteEntryData("entryentity");
		AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
		// Rows are created in one batch between beginInit and endInit; updateView afterwards
		// pushes the grid to the client.
		model.beginInit();
		// The field order here must match the value order in addRow below.
		TableValueSetter vs = new TableValueSetter();
		vs.addField(HOVER_ASSETNAME);
		vs.addField(HOVER_NUMBER);
		vs.addField(HOVER_MODEL);
		vs.addField(HOVER_TIME);
		vs.addField(ASSET_NAME);
		vs.addField(ASSET_IMG);
		vs.addField(ASSET_ID);
		vs.addField(ASSET_STATUS);
		vs.addField(ASSET_UNIT);
		vs.addField(ASSET_STOREPLACE);
		for (int i = 0, length = loads.length; i < length; i++) {
			String picturefield = loads[i].getString("picturefield");
			if(StringUtils.isEmpty(picturefield)) {
				// Cards without a picture get a default image under the domain root. A trailing
				// slash is stripped first so the joined path does not contain a double slash.
				String rootUrl = UrlService.getDomainContextUrl();
				if(rootUrl.endsWith("/"))
				   rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
				picturefield = rootUrl + "/images/pc/other/rrzc_mrtp.png";
			}
			// Any card lacking an asset unit or store place aborts the load with a business
			// exception naming its number; because batch creation comes after the loop, no rows
			// are written, and the model leaves init mode first.
			if(loads[i].getDynamicObject("assetunit") == null || loads[i].getDynamicObject("storeplace") == null) {
				model.endInit();
				throw new KDBizException(String.format(ResManager.loadKDString("资产编码为%s的卡片找不到资产组织或存放地点。", "FapAssetHomePagePlugin_0", "fi-fa-formplugin"),loads[i].getString("number")));
			}
			// Hover time comes from the requisition map and is null for cards with no matching
			// requisition. The asset unit and store place are stored by primary key.
			vs.addRow(loads[i].getString("assetname"), loads[i].get("number") ,loads[i].getString("model"),id_auditdates.get((Long)loads[i].getPkValue()),loads[i].getString("assetname"),picturefield,loads[i].getString("id"),loads[i].getString("bizstatus"),loads[i].getDynamicObject("assetunit").getPkValue(),loads[i].getDynamicObject("storeplace").getPkValue());
		}
		model.batchCreateNewEntryRow("entryentity", vs);
		model.endInit();
		getView().updateView("entryentity");
    }

	private void setMyAssetCount(int length) {
		Label label = this.getView().getControl(LAB_MYASSET_CNT);
		label.setText(String.valueOf(length));
	}

	/**
	 * 动态表单指向列表页面 根据状态，查看该用户下单子数量并显示在前台，点击后显示列表信息
	 * 
	 * @param view
	 * @param formId
	 */
	private void showBillListForm(IFormView view, String formId) {
		ListShowParameter parameter = new ListShowParameter();
		// Opens the generic list form for the given bill form id, passing statuses A and B as the
		// "status" custom parameter.
		parameter.setFormId("bos_list");
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		String[] statusList = new String[] {"A","B"};
		parameter.getCustomParams().put("status", Arrays.asList(statusList));        
		parameter.setBillFormId(formId);
		this.getView().showForm(parameter);
	}
	
	/**
	 * 过滤条件单据类型To所要连接动态表单
	 *
	 * @param view   视图页面
	 * @param formId 单据类型
	 */
	private void showBillForm(IFormView view, String formId, Object realcardId, DynamicObject assetunit, Object storeplaceid, Object cardstatus) {
		BillShowParameter showParameter = new BillShowParameter();
		//将选中行的资产卡片id传至表单新增 目标 资产变动/归还里资产编号里
		showParameter.setFormId(formId);
		showParameter.getCustomParams().put(ASSET_ID, realcardId);
		showParameter.getCustomParams().put(ASSET_STATUS, cardstatus);
		// The asset unit is passed as its primary key in text form, or as "" when null; the other
		// values are passed unchanged.
		showParameter.getCustomParams().put("assetunitid", assetunit == null ? "" : String.valueOf(assetunit.getPkValue()));
		showParameter.getCustomParams().put("storeplaceid", storeplaceid);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage); //在主页签中打开新窗口
		view.showForm(showParameter);
	}

	
	@Override
	public void tabSelected(TabSelectEvent e) {
		String key = e.getTabKey();
		// Only the tabs "appmiantab" and "tabpageap" trigger a refresh; other tabs keep the
		// current data.
		if(key.equals("appmiantab") || key.equals("tabpageap")) {
			refreshView();
		}
			
	}

	private void refreshView() {
		getModel().createNewData();
	}
}
