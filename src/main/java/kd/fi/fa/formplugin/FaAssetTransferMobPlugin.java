/*
 * Drives a mobile transfer bill for one physical asset card, whose id arrives as the form's custom
 * parameter "id". On creation it fills the sender header, copies store place and asset unit from
 * the card, and adds one entry row for that card. Later, a receiver change fills the receiver
 * department, and the receiver-department picker is narrowed by the card's organization. The edit
 * button opens a floating telephone form, and a submit that leaves the bill in status B hands a
 * close-and-update result to the parent view before closing.
 */
package kd.fi.fa.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fa.business.dao.factory.FaBillDaoFactory;
import kd.fi.fa.business.model.ReturnDataBean;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;
import kd.fi.fa.business.utils.FaUserUtils;
import kd.fi.fa.common.util.ContextUtil;

public class FaAssetTransferMobPlugin extends AbstractMobBillPlugIn
        implements IBillPlugin {

    public static final Log log = LogFactory.getLog(FaAssetTransferMobPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btn_edit is acted on in click; the other two keys are registered but fall to the
        // default branch.
        addClickListeners(new String[]{"btn_cancel", "btn_submit", "btn_edit"});
        BasedataEdit receiverDeptF7 = (BasedataEdit) this.getControl("receiver_dpt");
        // Runs each time the receiver-department picker opens, and queries the card again from
        // fa_card_real by the "id" parameter to get its org. When the card org has no department
        // sharing and an asset org is set on the bill, the picker gets a "range" parameter with
        // the enabled department ids of the card org. Otherwise no range is passed and this
        // listener does not narrow the picker.
        receiverDeptF7.addBeforeF7SelectListener(evt -> {
            Object realCardPKID = getView().getFormShowParameter().getCustomParam("id");
            DynamicObject realCardDyo = FaBillDaoFactory
                    .getInstance("fa_card_real").queryOne(realCardPKID);
            DynamicObject cardOrg = realCardDyo.getDynamicObject("org");
            DynamicObject assetUnit = (DynamicObject) this.getModel().getValue("assetorg");
            boolean departSharing = FaAssetUnitAndUseDeptUnits.checkDepartSharing(cardOrg);
            if (!departSharing) {
                FormShowParameter formShowParameter = evt.getFormShowParameter();
                if (assetUnit != null) {
                    // The range is built from the card org's id, not from the bill's asset org,
                    // which only serves as a presence check.
                    Long cardOrgId = cardOrg.getLong("id");
                    List<Long> resultList = FaAssetUnitAndUseDeptUnits.queryEnableDeptByOrg(cardOrgId);
                    formShowParameter.setCustomParam("range", resultList);
                }
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().getDataEntity();
        this.getModel().setValue("sender", ContextUtil.getUserId());
        DynamicObject sender = (DynamicObject) this.getModel().getValue("sender");
        this.getModel().setValue("sourcetype", "1");
        // The image and the two labels are filled from the picturefield, name and phone of the
        // sender object read back above.
        Image applierPicFld = (Image) this.getView().getControl("img_applier");
        applierPicFld.setUrl(sender.getString("picturefield"));
        this.updateLabelByName("lab_applier_name", sender.getString("name"));
        this.updateLabelByName("lab_telephone", sender.getString("phone"));
        createANewRealCardEntry();
    }

    /**
     * Builds the bill body from the card named by the "id" parameter. The header store place and
     * asset org come from the card's storeplace and assetunit. One entry row is created with the
     * card id and a fixed amount of 1, so each bill made here transfers exactly that one card.
     */
    private void createANewRealCardEntry() {
        Object realCardPKID = this.getView().getFormShowParameter().getCustomParam("id");
        DynamicObject realCardDyo = FaBillDaoFactory
                .getInstance("fa_card_real").queryOne(realCardPKID);
        Object storePlace = realCardDyo.get("storeplace");
        this.getModel().setValue("storeplace", storePlace);
        this.getModel().setValue("assetorg", realCardDyo.get("assetunit"));
        int rowIndex = this.getModel().createNewEntryRow("assettransferentry");
        this.getModel().setValue("realcard", realCardPKID, rowIndex);
        this.getModel().setValue("amount", Integer.valueOf(1), rowIndex);
    }

    /**
     * Fills receiver_dpt with the admin org that FaUserUtils resolves for the receiver. This
     * happens only when a receiver is present and no department has been picked yet, so a
     * department the user already chose is kept.
     */
    private void updateReceiverInfo () {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject receiver = dataEntity.getDynamicObject("receiver");
        DynamicObject receiverDept = dataEntity.getDynamicObject("receiver_dpt");
        DynamicObject adminOrg = FaUserUtils.getAdminOrgByUser(receiver);
        if (!ObjectUtils.isEmpty(receiver) && ObjectUtils.isEmpty(receiverDept)) {
            if (receiver != null) {
                model.setValue("receiver_dpt", adminOrg);
            }
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String ctrlName = e.getProperty().getName();
        // Only the receiver field reacts; changes to any other property pass through the default
        // branch untouched.
        switch (ctrlName) {
            case "receiver":
                log.info("由变更接收人触发变更接收人的所在公司及部门，开始");
                updateReceiverInfo();
                break;
            default:
                break;
        }
    }

    private Label getLabelById(String id) {
        return (Label) this.getView().getControl(id);
    }

    private void updateLabelByName(String labId, String value) {
        this.getLabelById(labId).setText(value);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button) source;
            switch (button.getKey()) {
                case "btn_edit":
                    this.showEditTelephoneForm();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * show edit telephone form
     */
    private void showEditTelephoneForm() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Opens fa_transfer_edit_mob as a floating form seeded with the current user id and the
        // bill's appliertelephone. Its close callback carries the action id
        // "fa_asset_transfer_mob", so the returning form can be matched to this request.
        MobileBillShowParameter mobileBillShowParameter = new MobileBillShowParameter();
        mobileBillShowParameter.setFormId("fa_transfer_edit_mob");
        mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileBillShowParameter.setCustomParam("fld_applier", ContextUtil.getUserId());
        mobileBillShowParameter.setCustomParam("fld_telephone", dataEntity.get("appliertelephone"));
        mobileBillShowParameter.setCloseCallBack(new CloseCallBack(this, "fa_asset_transfer_mob"));
        this.getView().showForm(mobileBillShowParameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The status is read after the operation has run, so a submit that leaves the bill in any
        // status other than B does not close the form. Only the pair submit plus status B sends
        // CloseAndUpdate to the parent and closes this view.
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("submit".equals(operateKey)
                && BillStatus.B.toString().equals(billStatus)) {
            ReturnDataBean returnDataBean = new ReturnDataBean(ReturnDataBean.ActionCode.CloseAndUpdate);
            this.getView().getParentView().setReturnData(returnDataBean);
            this.getView().close();
        }
    }
}
