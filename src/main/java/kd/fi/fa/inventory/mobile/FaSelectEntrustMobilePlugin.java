/*
 * Lists the inventory records whose ids arrive as a JSON "recordid" custom parameter, sorted so
 * pending records come first, and on submit delegates every listed record to a person picked in
 * "selectman". Loading runs from afterCreateNewData through initEntryEntity, getSortInventorys and
 * setEntryRows, which tag each record with a temporary "forsort" rank that later drives both row
 * order and which form a row click opens. Submit replaces the "fa_inventory_entrust" rows for
 * those record ids, stamps the new entrust ids onto "fa_inventory_backlog", messages the delegate
 * and returns to the inventory page.
 */
package kd.fi.fa.inventory.mobile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.fa.business.InventMobileEnum;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.ImageUtil;

public class FaSelectEntrustMobilePlugin extends AbstractMobListPlugin implements RowClickEventListener, SelectRowsEventListener {

    /**
     * Columns loaded from "fa_inventory_record" for each listed record; "inventorystate" and
     * "difference" are read only by getSortInventorys to rank the record, the rest fill the card
     * entry fields.
     */
    private static final String FIELDS = "realcard.number,realcard.billno,realcard.id,realcard.assetname,realcard.picturefield,realcard.model,realcard.assetcat.name," +
            "difference,inventorystate";
    private static final String CHECKER = "realcard.headuseperson";
    private static final String INVENTORYED = "A";
    private static final String INVENTORYLOSS = "B";
    private static final String FORSORT = "forsort";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[]{"cancle", "submit"});
        ((CardEntry)this.getControl("entryentity")).addRowClickListener(this);
        ((CardEntry)this.getControl("entryentity")).addSelectRowsListener(this);

        //选择经办人
        BasedataEdit selectMan = (BasedataEdit)this.getControl("selectman");
        // The lambda reads the current user id each time the F7 opens, so the delegate list always
        // leaves out whoever is signed in at that moment.
        selectMan.addBeforeF7SelectListener(evt -> beforeSelectManSelect(evt, ContextUtil.getUserId()));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.initEntryEntity();
    }

    @Override
    public void click(EventObject evt){
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        switch(key) {
            case "cancle":
                // Cancel returns to the inventory page without saving anything.
                FaSelectEntrustMobilePlugin.showFaInventoryMobForm(this.getView());
                break;
            case "submit": {
                Long userId =  ContextUtil.getUserId();
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                //获取委托人
                DynamicObject selectMan = this.getModel().getDataEntity().getDynamicObject("selectman");
                // A delegate is required before anything is written; the check runs before any
                // delete or save, so a missing delegate leaves existing entrust rows untouched.
                if (null == selectMan){
                    throw new KDBizException(ResManager.loadKDString("请先指定委托人。",
                            "FaSelectEntrustMobilePlugin_1", "fi-fa-formplugin",
                            new Object[0]));
                }
                List<Long> inventoryTaskPks = new ArrayList<>(entryEntity.size());
                //获取被委托人的pk
                Object selectManId = selectMan.get("id");
                //要保存的list
                List<DynamicObject> saveData = new ArrayList<>(entryEntity.size());
                //保存的业务唯一id记录
                String ids = (String)this.getView().getFormShowParameter().getCustomParam("recordid");
                // The same id list drives the record lookup below and the delete filter, so the
                // rows removed are exactly the records this page was opened with.
                List<Long> recordIds = SerializationUtils.fromJsonStringToList(ids, long.class);
                //map key为盘点记录id,value为盘点记录
                Map<Long,DynamicObject> recordMap = new HashMap<>();
                DynamicObjectCollection records = FaInventMobUtil.queryInventRecord(recordIds);
                for (DynamicObject dy : records) {
                    // Indexing by id lets each entry row find its scheme entry and task without
                    // another query.
                    recordMap.put(dy.getLong("id"), dy);
                }
                //判断页面上是否存在待盘点数据
                if (entryEntity.size() == 0) {
                    throw new KDBizException(ResManager.loadKDString("页面无盘点数据！",
                            "FaSelectEntrustMobilePlugin_5", "fi-fa-formplugin",
                            new Object[0]));
                }
                // One entrust object is built per entry row, with the current user as consignor
                // and the chosen delegate as consignee.
                for (DynamicObject dy : entryEntity){
                    //获取资产卡片id
                    Object realCardId = dy.get("asset_cardid");
                    //获取盘点方案记录的pk
                    Long recordId = Long.parseLong(dy.getString("recordid"));
                    //创建dy，赋值保存
                    DynamicObject consignationRecord = BusinessDataServiceHelper.newDynamicObject("fa_inventory_entrust");
                    consignationRecord.set("realcard",realCardId);
                    consignationRecord.set("consignor",userId);
                    consignationRecord.set("consignee",selectManId);
                    consignationRecord.set("recordid",recordId);
                    saveData.add(consignationRecord);

                    // Both ids stay 0 when the record was not returned by the query, so the
                    // entrust row is still saved but points at no scheme entry or task.
                    Long inventschemeentry = 0L;
                    Long taskId = 0L;
                    if (recordMap.containsKey(recordId)){
                        inventschemeentry = recordMap.get(recordId).getLong("inventschemeentry.id");
                        taskId = recordMap.get(recordId).getLong("inventorytask.id");
                    }
                    consignationRecord.set("inventschemeentry", inventschemeentry);
                    consignationRecord.set("inventorytask", taskId);

                    // Collected once per task, so sendMessage later sends one message per task.
                    if (!inventoryTaskPks.contains(taskId)) {
                        inventoryTaskPks.add(taskId);
                    }
                }
                //删除委托记录表对应盘点记录
                QFilter qRecordId = new QFilter("recordid", "in", recordIds);
                // Old entrust rows for these records are deleted before the new ones are saved, so
                // each record ends up with only the latest delegation.
                DeleteServiceHelper.delete("fa_inventory_entrust", new QFilter[]{qRecordId});
                if (saveData.size() > 0){
                    //保存
                    DynamicObject[] save = SaveServiceHelper.save(saveData.toArray(new DynamicObject[0]));
                    //委托完成后，将委托记录的pk stamp到盘点记录中，fa_inventory_backlog
                    if (save.length > 0){
                        //recordId to recordEntrustId
                        Map<Long,Long> map = new HashMap<>(save.length);
                        for (DynamicObject dynamicObject : save) {
                            // Keyed by record id because backlog rows are looked up by the same
                            // ids below; with duplicate record ids the last saved entrust id wins.
                            map.put(dynamicObject.getLong("recordid"), dynamicObject.getLong("id"));
                        }
                        //update to backlog
                        DynamicObject[] inventoryBacklogs = BusinessDataServiceHelper.load("fa_inventory_backlog",
                                "id,inventoryentrust",
                                new QFilter[]{
                                        new QFilter("id", "in", map.keySet())
                                });
                        // Each backlog row gets the id of the entrust row created for the record
                        // with the same id.
                        for (DynamicObject inventoryBacklog : inventoryBacklogs) {
                            inventoryBacklog.set("inventoryentrust", map.get(inventoryBacklog.getLong("id")));
                        }
                        SaveServiceHelper.update(inventoryBacklogs);
                        //发送消息
                        StringBuilder sb = new StringBuilder();
                        DynamicObject user = QueryServiceHelper.queryOne("bos_user","id, name", new QFilter[]{new QFilter("id", "=", userId)});
                        // The message text is assembled as sender name, the fixed word, the row
                        // count and the closing phrase, e.g. three rows give a count of 3
                        // regardless of how many tasks they span.
                        sb.append(user.getString("name"));
                        sb.append(ResManager.loadKDString("将", "FaSelectEntrustMobilePlugin_9", "fi-fa-formplugin", new Object[0]));
                        sb.append(entryEntity.size());
                        sb.append(ResManager.loadKDString("个资产委托给您盘点，请及时处理。", "FaSelectEntrustMobilePlugin_10", "fi-fa-formplugin", new Object[0]));
                        String title = ResManager.loadKDString("委托盘点通知", "FaSelectEntrustMobilePlugin_8", "fi-fa-formplugin", new Object[0]);
                        // The delegate id is the receiver; the task id list decides how many
                        // messages are sent and which task each one links to.
                        sendMessage(sb.toString(), title, selectMan.getLong("id"),inventoryTaskPks);
                        this.getView().showSuccessNotification(ResManager.loadKDString("委托成功。",
                                "FaSelectEntrustMobilePlugin_3", "fi-fa-formplugin",
                                new Object[0]));
                    }
                }
                // Reached after a successful submit and also when nothing was saved, so the user
                // always leaves this page on submit.
                FaSelectEntrustMobilePlugin.showFaInventoryMobForm(this.getView());
                break;
            }
            default:
                break;
        }
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof CardEntry) {
            CardEntry cardEntry = (CardEntry)source;
            String entryKey = cardEntry.getEntryKey();
            if ("entryentity".equals(entryKey)) {
                // The current row index is read from the model, not from the event, to get the
                // recordid and state identifier of the tapped row.
                int selectedIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                String recordId = (String)this.getModel().getValue("recordid",selectedIndex);
                String state = (String)this.getModel().getValue("stateidentify", selectedIndex);
                // "A" is set only for rank 3 and "B" only for rank 2 in setEntryRows; pending rows
                // have no identifier and fall to the detail form.
                if ("A".equals(state)) {
                    FaInventMobUtil.showBillForm(getView(), "fa_mobile_inventsuccess", recordId,null,null,null,null,null);
                } else if ("B".equals(state)) {
                    showLossBillForm("fa_mobile_inventloss", recordId);
                } else {
                    showBillDetailForm("fa_mobile_inventdetail", this.getModel().getValue("recordid", selectedIndex));
                }
            }
        }
    }


    /**
     * Shared by cancel and submit; opens the inventory page as a floating form.
     */
    public static void showFaInventoryMobForm(IFormView view) {
        MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
        mobileFormShowParameter.setFormId("fa_mobile_inventpage");
        mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        view.showForm(mobileFormShowParameter);
    }

    /**
     * Takes the ids from the same "recordid" custom parameter that submit uses; when no records
     * match, the entry is left empty and submit will refuse to run.
     */
    private void initEntryEntity() {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getView().getModel();
        String recordid = (String)this.getView().getFormShowParameter().getCustomParam("recordid");
        List<Long> ids = SerializationUtils.fromJsonStringToList(recordid, long.class);
        QFilter qRecordId = new QFilter("id", "in", ids);

        DynamicObject[] assetInventorys = BusinessDataServiceHelper.load("fa_inventory_record", FIELDS,new QFilter[]{qRecordId});
        if (assetInventorys.length > 0) {
            assetInventorys = this.getSortInventorys(assetInventorys);
            this.setEntryRows(model, assetInventorys);
        }

    }

    /**
     * Rows are written by column and index into a TableValueSetter and created in one batch
     * between beginInit and endInit, then the entry is refreshed on the view.
     */
    private void setEntryRows(AbstractFormDataModel model, DynamicObject[] assetInventorys) {
        model.beginInit();
        TableValueSetter setter = new TableValueSetter(new String[]{"asset_cardid"});
        int index = 0;
        DynamicObject header = null;
        for(int count = assetInventorys.length; index < count; ++index) {
            header = assetInventorys[index];
            String picture = header.getString("realcard.picturefield");
            // An empty picture value is passed through as is; only a non-empty one is turned into
            // a usable image path.
            if (!StringUtils.isEmpty(picture)) {
                picture = ImageUtil.getImageTruePath(header.getString("realcard.picturefield"));
            }

            int forSort;
            setter.set("assetpicture", picture, index);
            setter.set("assetname", header.getString("realcard.assetname"), index);
            setter.set("assetnumber", header.getString("realcard.number"), index);
            setter.set("specification", header.getString("realcard.model"), index);
            setter.set("assetcategory", header.getString("realcard.assetcat.name"), index);
            setter.set("asset_cardid", header.getString("realcard.id"), index);
            // The primary key is stored as the row's recordid, which entryRowClick and submit
            // later read back.
            setter.set("recordid",header.getPkValue(), index);

            forSort = header.getInt("forsort");
            // Rank 1 sets only the pending state text; ranks 2 and 3 also set the state identifier
            // that entryRowClick branches on.
            switch(forSort) {
                case 1:
                    setter.set("completestate", InventMobileEnum.WAITINVENTORY.getName(), index);
                    break;
                case 2:
                    setter.set("completestate", InventMobileEnum.INVENTORYLOSS.getName(), index);
                    setter.set("stateidentify", "B", index);
                    break;
                case 3:
                    setter.set("completestate", InventMobileEnum.INVENTORYED.getName(), index);
                    setter.set("stateidentify", "A", index);
            }
        }

        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        this.getView().updateView("entryentity");
    }


    /**
     * Builds a single MessageInfo and, for each task id, resets receiver, sender, time, linked
     * task and URLs, then sends it, so the message count equals the list size.
     */
    private void sendMessage(String content, String title, Long userId, List<Long> inventoryTaskPks) {
        MessageInfo message = new MessageInfo();
        message.setType("message");
        // A blank title falls back to the default title text.
        if (kd.bos.fs.util.StringUtils.isNotEmpty(title)) {
            message.setTitle(title);
        } else {
            message.setTitle(ResManager.loadKDString("人人资产-盘点", "FaInventoryTaskList_24", "fi-fa-formplugin", new Object[0]));
        }
        for (Long inventoryTaskPk : inventoryTaskPks) {
            List<Long> userIds = new ArrayList<>(1);
            userIds.add(userId);
            message.setUserIds(userIds);
            message.setSenderId(ContextUtil.getUserId());
            message.setSendTime(new Date(System.currentTimeMillis()));
            message.setEntityNumber("fa_inventory_task");
            message.setBizDataId(inventoryTaskPk);
            message.setTag(ResManager.loadKDString("人人资产", "FaInventoryTaskList_25", "fi-fa-formplugin", new Object[0]));
            String clientUrl = UrlService.getDomainContextUrl();
            StringBuilder urlWithEncodedParams = new StringBuilder(clientUrl);
            // The format strings start with a path segment, so a slash is appended when the domain
            // context URL lacks one to keep the two parts joined correctly.
            if (!clientUrl.trim().endsWith("/")) {
                urlWithEncodedParams.append("/");
            }
            String strMobContentUrl = "%sintegration/yzjShareOpen.do?mb_formId=fa_mobile_inventpage&pkId=%s&device=mob&accountId=%s";
            // The mobile link opens the inventory page for the task and carries the current
            // account id; the desktop link below opens the task form itself.
            message.setMobContentUrl(String.format(strMobContentUrl, urlWithEncodedParams.toString(), inventoryTaskPk, RequestContext.get().getAccountId()));
            String strContentUrl = "%sindex.html?formId=fa_inventory_task&pkId=%s";
            message.setContentUrl(String.format(strContentUrl, urlWithEncodedParams.toString(), inventoryTaskPk));
            message.setContent(content);
            message.setPubaccNumber("systempubacc");
            MessageCenterServiceHelper.sendMessage(message);
            // The confirmation is shown once per message sent.
            this.getView().showMessage(ResManager.loadKDString("发送普通给[系统级消息助手]成功", "FaInventoryTaskList_26", "fi-fa-formplugin", new Object[0]));
        }
    }

    /**
     * Ranks each record in place and sorts the array by that rank; the same array is returned.
     */
    private DynamicObject[] getSortInventorys(DynamicObject[] assetInventorys) {
        Set<DynamicObjectType> dyType = new HashSet<>(2);
        for (DynamicObject assetInventory : assetInventorys) {
            // The extra "forsort" property is registered once per distinct entity type, with 3 as
            // its default, before any record of that type is set.
            if (!dyType.contains(assetInventory.getDynamicObjectType())) {
                assetInventory.getDynamicObjectType().registerProperty("forsort", int.class, 3, false);
                dyType.add(assetInventory.getDynamicObjectType());
            }
            String status = assetInventory.getString("inventorystate");
            // Ranking: a record in state "A" with difference 0 or more gets 3, one in state "A"
            // with a negative difference such as -2 gets 2, any other state gets 1.
            if ("A".equals(status)) {
                int difference = assetInventory.getInt("difference");
                if (difference >= 0) {
                    assetInventory.set("forsort", 3);
                } else {
                    assetInventory.set("forsort", 2);
                }
            } else {
                assetInventory.set("forsort", 1);
            }
        }

        // Sorting ascending puts pending records (1) first, then losses (2), then completed (3);
        // Arrays.sort on objects is stable, so ties keep their load order.
        Arrays.sort(assetInventorys, new FaSelectEntrustMobilePlugin.MyComparator());
        return assetInventorys;
    }

    /**
     * Orders records by the "forsort" rank alone, lowest first.
     */
    static class MyComparator implements Comparator<DynamicObject> {
        MyComparator() {
        }

        @Override
        public int compare(DynamicObject o1, DynamicObject o2) {
            if (o1.getInt("forsort") < o2.getInt("forsort")) {
                return -1;
            } else if (o1.getInt("forsort") > o2.getInt("forsort")) {
                return 1;
            } else {
                return 0;
            }
        }
    }



    /**
     * Opens the detail form for a pending record, passing the record id and the scheme id and name
     * kept in the page cache, and registers a "showformdetail" close callback.
     */
    private void showBillDetailForm(String formId, Object recordId) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParam("recordid", recordId);
        showParameter.setCustomParam("schemeid",getPageCache().get("schemeid"));
        showParameter.setCustomParam("schemename",getPageCache().get("schemename"));
        showParameter.setCloseCallBack(new CloseCallBack(this, "showformdetail"));
        this.getView().showForm(showParameter);
    }

    private void showLossBillForm(String formId, String recordId) {
        QFilter qrecord = new QFilter("id", "=", recordId);
        // Only "reason" is loaded, since the loss form needs just that value, passed below as
        // "detailreason".
        DynamicObject record = BusinessDataServiceHelper.loadSingle("fa_inventory_record", "reason",new QFilter[]{qrecord});
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParam("recordid", recordId);
        showParameter.setCustomParam("schemeid",getPageCache().get("schemeid"));
        showParameter.setCustomParam("schemename",getPageCache().get("schemename"));
        showParameter.setCustomParam("detailreason",record.getString("reason"));
        this.getView().showForm(showParameter);
    }
    
    /**
     * Appends a filter to the F7 list's own filter list, so the user passed in, normally the
     * current one, cannot be picked as delegate.
     */
    public static void beforeSelectManSelect(BeforeF7SelectEvent evt,Long userId) {
        QFilter qFilter = new QFilter("id", "!=", userId);
        List<QFilter> filters = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters();
        filters.add(qFilter);
    }
}
