/*
 * Checks a real-asset card row produced by import and fills the values that import needs before
 * the card is kept. The single entry point `handleImport` delegates to `setDefaultValue`, which
 * reads fields from the bill model in a fixed order. It throws a `KDBizException` at the first
 * failed check, so later fields are neither checked nor set. Only after every required-field,
 * organisation, category and dept check has passed does it write asset category, facility flag,
 * status fields and import flags. The cost centre is checked last, after those writes.
 */
package kd.fi.fa.formplugin.importhandler;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.bill.BillModel;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;
import kd.fi.fa.cache.FaImportCardThreadCacheUtil;
import kd.fi.fa.utils.FaF7CostCenterUtils;

/**
 * 实物卡片导入校验逻辑
 */
public class RealCardImportHandler {


    /**
     * 处理导入
     * @param model 单据模型
     */
    public void handleImport(BillModel model){
        // Every check and default lives in `setDefaultValue`, which subclasses may override.
        setDefaultValue(model);
    }

    /**
     * 填充默认值
     * @param model
     */
    protected void setDefaultValue(BillModel model) {


        // Required fields are checked in this order, and each message reports only the first
        // missing one; a row missing both org and asset unit is reported as missing the org.
        Object org = model.getValue("org");   //核算组织
        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("核算组织不能为空",
                    "RealCardImportHandler_0", "fi-fa-formplugin", new Object[0]));
        }
        //资产组织
        Object assetunit = model.getValue("assetunit");
        if (assetunit == null) {
            throw new KDBizException(ResManager.loadKDString("资产组织不能为空",
                    "RealCardImportHandler_1", "fi-fa-formplugin", new Object[0]));
        }

        //名称
        Object assetname = model.getValue("assetname");
        if (assetname == null) {
            throw new KDBizException(ResManager.loadKDString("资产名称不能为空",
                    "RealCardImportHandler_2", "fi-fa-formplugin", new Object[0]));
        }
        //启用日期
        Object realaccountdate = model.getValue("realaccountdate");
        if (realaccountdate == null){
            throw new KDBizException(ResManager.loadKDString("启用日期不能为空",
                    "RealCardImportHandler_3", "fi-fa-formplugin", new Object[0]));
        }
        //资产数量
        Object assetamount  = model.getValue("assetamount");
        // The amount is parsed from its string form, so "0" or "-1" is rejected and "0.5" passes.
        // A value whose text is not a number makes the `BigDecimal` constructor throw
        // `NumberFormatException` instead of a `KDBizException`.
        if (assetamount == null){
            throw new KDBizException(ResManager.loadKDString("资产数量不能为空",
                    "RealCardImportHandler_4", "fi-fa-formplugin", new Object[0]));
        }else if (new BigDecimal(assetamount.toString()).compareTo(BigDecimal.ZERO) <=0){
            throw new KDBizException(ResManager.loadKDString("资产数量不能小于等于0",
                    "RealCardImportHandler_5", "fi-fa-formplugin", new Object[0]));

        }
        //计量单位
        Object unit = model.getValue("unit");
        if (unit == null ){
            throw new KDBizException(ResManager.loadKDString("计量单位不能为空",
                    "RealCardImportHandler_6", "fi-fa-formplugin", new Object[0]));
        }


        //使用部门
        Object headusedept = model.getValue("headusedept");
        // Use dept is required only when the model's entity type is `fa_initcard_real`; for other
        // card types a missing dept just skips the range check below.
        String name=model.getDataEntityType().getName();
        if("fa_initcard_real".equals(name)&&headusedept==null) {
            throw new KDBizException(ResManager.
                    loadKDString("使用部门不能为空", "RealCardImportHandler_10",
                            "fi-fa-formplugin", new Object[0]));
        }

        //获取资产类别
        long assetcat=(Long)model.getValue("assetcat_id");

        //导入检核校验
        //资产组织+资产类=>使用部门
        DynamicObject orgObject=(DynamicObject)assetunit;
        // With a dept present, it must fall within what the asset unit allows for this accounting
        // org; the message carries the card number.
        if(headusedept!=null){
            boolean checkResult= FaAssetUnitAndUseDeptUnits.
                    checkUseDeptByAssetUnit((DynamicObject)org,
                            orgObject,
                            ((DynamicObject)headusedept).getLong("id"));
            if(!checkResult){
                throw new KDBizException(String.format(ResManager.
                        loadKDString("资产：%s使用部门不在当前资产组织的可用范围之内",
                                "FaChangeBillSubmitOp_18", "fi-fa-opplugin",
                                new Object[0]),model.getValue("number")));
            }
        }



        //选择的资产归属组织可以被该核算组织认领
        List<Long> fromOrgList = OrgUnitServiceHelper.getFromOrgs("09", orgObject.getLong("id"), "10", true);
        // The accounting org must be in the list `OrgUnitServiceHelper` returns for the asset
        // unit; otherwise the row fails with the card number in the message.
        DynamicObject orgDy = (DynamicObject) org;
        if(!fromOrgList.contains(orgDy.getLong("id"))){
            throw new KDBizException(String.format(ResManager.
                    loadKDString("资产编码：%s的核算组织不在当前资产组织的可用组织范围内",
                            "RealCardImportHandler_18", "fi-fa-formplugin", new Object[0]),
                    model.getValue("number")));
        }


        //资产+组织 "你当前组织没有该资产类别"
        boolean isAssetCatValid=FaImportCardThreadCacheUtil.
                getAsetValidate(assetcat,orgObject.getLong("id"));
        // The category and asset-unit pair is validated through the thread cache helper; a false
        // result rejects the row.
        if (!isAssetCatValid) {//资产+组织没成立判断
            throw new KDBizException(ResManager.
                    loadKDString("当前组织没有该资产类别",
                            "RealCardImportHandler_11", "fi-fa-formplugin", new Object[0]));
        }

        // Written back only after all checks above pass, so a rejected row never gets this value.
        model.setValue("assetcat",assetcat);

        // 含有附属设备
        DynamicObjectCollection facilityEntry = model.getEntryEntity("facility_entry");
        // `isfacility` is turned on only when the facility entry has rows; an empty or absent
        // entry leaves the flag as it was.
        if (facilityEntry != null && !facilityEntry.isEmpty()) {
            model.setValue("isfacility", true);
        }
        //原始卡片
        DynamicObject dObj = model.getDataEntity();
        // `getFromDatabase` is false for a card not yet saved. Only such cards get draft status, a
        // `masterid` equal to their own id and the import source flag; cards already stored keep
        // their values.
        boolean hasSaved = dObj.getDataEntityState().getFromDatabase();
        if (!hasSaved) {
            model.setValue("billstatus", BillStatus.A);
            model.setValue("masterid", model.getValue("id"));
            model.setValue("sourceflag", SourceFlagEnum.IMPORT);
        }
        // Every row that reaches here is marked as imported, new or already stored.
        model.setValue("isimport", Boolean.TRUE);
        // `justrealcard` true gives the READY business status, false gives ADD.
        if( model.getValue("justrealcard").equals(Boolean.TRUE)){
            model.setValue("bizstatus", BizStatusEnum.READY);
        }else{
            model.setValue("bizstatus", BizStatusEnum.ADD);
        }
        //校验成本中心值是否在当前归属组织中
        Object costCenter = model.getValue("costcentrer");
        // With no cost centre no check is done. Because this check runs after the writes above, a
        // failing row already has its defaults set on the model when the exception is thrown.
        if(costCenter != null){
            long costCenterId = ((DynamicObject) costCenter).getLong("id");
            if(!FaF7CostCenterUtils.checkCostCenterHasValidator4Org(orgDy.getLong("id"), costCenterId)){
                throw new KDBizException(String.format(ResManager.loadKDString("资产编码：%s成本中心不在当前核算组织的可用范围之内。",
                        "RealCardImportHandler_19", "fi-fa-formplugin", new Object[0]),model.getValue("number")));
            }
        }
    }
}
