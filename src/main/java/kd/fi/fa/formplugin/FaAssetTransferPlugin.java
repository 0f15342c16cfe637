/*
 * Backs a desktop transfer bill that hands physical asset cards from the current user to a
 * receiver. Creation first checks the card status passed as a custom parameter. It then fills
 * sender, sender department, company, asset org and store place, plus one entry row when a card id
 * is passed; any failed check shows a message and closes the form. Picker listeners narrow cards
 * to those the user heads and has not yet listed, receivers to anyone but the sender, and receiver
 * departments by the card's org. Property changes keep each row's use department and amount in
 * step.
 */
package kd.fi.fa.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.dao.factory.FaBillDaoFactory;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.ImageUtil;
import kd.fi.fa.utils.FaAddHeadPicture;
import kd.fi.fa.utils.FaF7DeptUtils;

public class FaAssetTransferPlugin  extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit realcard = (BasedataEdit) this.getControl("realcard");
        realcard.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();

            // Only cards whose headuseperson is the current user are offered, further limited to
            // the bill's asset org once one is set.
            QFilter quser = new QFilter("headuseperson", "=", ContextUtil.getUserId());
            filters.add(quser);

            DynamicObject assetOrg = (DynamicObject) this.getModel().getValue("assetorg");
            if (assetOrg != null) {
                QFilter qAssetOrg = new QFilter("assetunit", "=", assetOrg.getPkValue());
                filters.add(qAssetOrg);
            }

            // Ids of cards already in any entry row are gathered, skipping empty rows, and
            // excluded so the same card cannot be listed twice. The condition is ANDed onto the
            // first filter in the list rather than added as a separate entry.
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("assettransferentry");
            Set<Object> cardIdSet = entryEntity.stream().map(v -> v.get("realcard.id"))
                    .filter(v -> v != null)
                    .collect(Collectors.toSet());
            filters.get(0).and(new QFilter("id", "not in", cardIdSet));
        });
        BasedataEdit receiverF7 = (BasedataEdit) this.getControl("receiver");
        receiverF7.addBeforeF7SelectListener(this::beforeReceiverF7Select);
        BasedataEdit receiverDeptF7 = (BasedataEdit) this.getControl("receiver_dpt");
        // The card that decides the org comes from the "realcardid" parameter when present, else
        // from the first entry row. If there are no rows, or that row has no card, the listener
        // returns and the picker opens without this restriction. Example: a bill opened without
        // the parameter whose first row is empty gets no filter, even if row two holds a card.
        receiverDeptF7.addBeforeF7SelectListener(evt -> {
            DynamicObject realCardDyo;
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            String realcardId = (String) showParameter.getCustomParam("realcardid");
            if (!StringUtils.isEmpty(realcardId)) {
                realCardDyo = FaBillDaoFactory
                        .getInstance("fa_card_real").queryOne(realcardId);
            } else {
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("assettransferentry");
                if (entryEntity.size() == 0) {
                    return;
                }
                realCardDyo = entryEntity.get(0).getDynamicObject("realcard");
                if (null == realCardDyo) {
                    return;
                }
            }
            DynamicObject cardOrg = realCardDyo.getDynamicObject("org");
            DynamicObject assetUnit = (DynamicObject) this.getModel().getValue("assetorg");
            FaF7DeptUtils.beforeDeptSelect(evt,cardOrg,assetUnit);
        });
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String realcardId = (String) showParameter.getCustomParam("realcardid");
        String assetunitId = (String) showParameter.getCustomParam("assetunitid");
        String storeplaceid = (String) showParameter.getCustomParam("storeplaceid");
        String cardStatus = (String) showParameter.getCustomParam("cardstatus");
        // Any cardstatus other than READY stops creation, including a missing one; the comparison
        // ignores case. The model is marked unchanged before closing, so the new bill is not
        // treated as edited.
        if (!"READY".equalsIgnoreCase(cardStatus)) {
            this.getView().showMessage(ResManager.loadKDString(
                    "实物卡片不是就绪状态，无进行移交操作", "FaAssetTransferPlugin_0", "fi-fa-formplugin"));
            this.getModel().setDataChanged(false);
            this.getView().close();
            return;
        }
        Long userId = ContextUtil.getUserId();
        // Sender is set by id and read back as the loaded object, whose picturefield is turned
        // into a full image path.
        this.getModel().setValue("sender", userId);
        DynamicObject sender = (DynamicObject) this.getModel().getValue("sender");
        String pictureField = sender.getString("picturefield");
        String imageFullUrl = ImageUtil.getImageTruePath(pictureField);
        Image userImage = (Image) this.getControl("picturefield");
        userImage.setUrl(imageFullUrl);
        Map<String, Object> dpt = FaAddHeadPicture.getDptNameByUserId(userId);
        // A department id of 0 from getDptNameByUserId means the user has no department; the cast
        // expects a Long under the "dpt" key.
        if (((Long) dpt.get("dpt")).longValue() == 0L) {
            this.getView().showMessage(ResManager.loadKDString(
                    "该用户没有部门，无法进行资产移交", "FaAssetTransferPlugin_1", "fi-fa-formplugin"));
            this.getView().close();
            return;
        }
        this.getModel().setValue("dptnames", dpt.get("dpt"));
        // The company owning the department becomes the bill's org, and asset org and store place
        // are set from the string ids passed as parameters. A null or empty company result shows a
        // message and closes the form instead.
        Map<String, Object> depParent = OrgUnitServiceHelper.getCompanyfromOrg(dpt.get("dpt"));
        if (depParent != null && !depParent.isEmpty()) {
            this.getModel().setValue("org", depParent.get("id"));
            this.getModel().setValue("assetorg", assetunitId);
            this.getModel().setValue("storeplace", storeplaceid);

            DynamicObject receiver = (DynamicObject) this.getModel().getValue("receiver");
            if (receiver != null) {
                Map<String, Object> receiver_dpt = FaAddHeadPicture.getDptNameByUserId((Long) receiver.getPkValue());
                this.getModel().setValue("receiver_dpt", receiver_dpt.get("dpt"));
            }
            initEntity(realcardId);
        } else {
            this.getView().showMessage(ResManager.loadKDString(
                    "该用户没有公司，无法进行资产移交", "FaAssetTransferPlugin_2", "fi-fa-formplugin"));
            this.getView().close();
        }
    }

    /**
     * Runs only when a card id is given. It adds one row and writes to index 0, so it relies on
     * the entry being empty at creation. The row takes the card's headusedept as use department
     * and its assetamount as amount.
     */
    private void initEntity(String realcardId) {
        if (StringUtils.isNotEmpty(realcardId)) {
            IDataModel dataModel = this.getModel();
            dataModel.batchCreateNewEntryRow("assettransferentry", 1);
            DynamicObject realCardDyo = FaBillDaoFactory.getInstance("fa_card_real")
                    .queryOne(realcardId);
            Object useDept = realCardDyo.get("headusedept");
            dataModel.setValue("realcard", realcardId, 0);
            dataModel.setValue("usedept", useDept, 0);
            dataModel.setValue("amount", realCardDyo.getBigDecimal("assetamount"), 0);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        switch (propName) {
            case "receiver":
                // The receiver department is defaulted from the receiver's department only while
                // it is still empty, so a department the user picked is not overwritten.
                if (!ObjectUtils.isEmpty(getModel().getValue("receiver"))
                        && ObjectUtils.isEmpty(getModel().getValue("receiver_dpt"))) {
                    DynamicObject receiver = (DynamicObject) this.getModel().getValue("receiver");
                    if (receiver != null) {
                        Map<String, Object> dpt = FaAddHeadPicture.getDptNameByUserId((Long) receiver.getPkValue());
                        this.getModel().setValue("receiver_dpt", dpt.get("dpt"));
                    }
                }
                break;
            case "realcard":
                // Only the first change in the set is handled, and its row index picks the entry
                // row to update. A cleared card clears the use department and the amount.
                ChangeData changeData = e.getChangeSet()[0];
                int rowIndex = changeData.getRowIndex();
                DynamicObject realCard = (DynamicObject) getModel().getValue("realcard", rowIndex);
                if (null != realCard) {
                    DynamicObject headusedept = realCard.getDynamicObject("headusedept");
                    getModel().setValue("usedept", headusedept, rowIndex);
                    getModel().setValue("amount", realCard.getBigDecimal("assetamount"), rowIndex);
                } else {
                    getModel().setValue("usedept", null, rowIndex);
                    getModel().setValue("amount", null, rowIndex);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runs on every bind, including for saved bills, so the picture and dptnames are refreshed
        // from the current sender. The amount column is disabled with row index -1, which keeps
        // amounts to the values copied from cards.
        DynamicObject sender = (DynamicObject) this.getModel().getValue("sender");
        String pictureField = sender.getString("picturefield");
        String imageFullUrl = ImageUtil.getImageTruePath(pictureField);
        Image userImage = (Image) this.getControl("picturefield");
        userImage.setUrl(imageFullUrl);
        Map<String, Object> dpt = FaAddHeadPicture.getDptNameByUserId((Long) sender.getPkValue());
        this.getModel().setValue("dptnames", dpt.get("dpt"));
        this.getView().setEnable(Boolean.FALSE, -1, new String[]{"amount"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The model is marked unchanged after binding, so values written during binding, such as
        // dptnames, do not count as user edits.
        this.getView().getModel().setDataChanged(false);
        IFormView view = this.getView();
        DynamicObject bill = this.getView().getModel().getDataEntity();
        if (bill.getString("billstatus").equals(BillStatus.D.toString())) {
            view.setVisible(Boolean.FALSE, new String[]{"sava"});
            view.setVisible(Boolean.FALSE, new String[]{"submit"});
        }
    }

    /**
     * Keeps the sender out of the receiver picker; it reads sender as an object, so sender must be
     * set before the picker opens.
     */
    public void beforeReceiverF7Select(BeforeF7SelectEvent e) {
        IDataModel model = this.getModel();
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("id", "not in", ((DynamicObject) model.getValue("sender")).getPkValue()));
    }
}
