package kd.fi.fa.business;

/**
 * 分录上记有实物卡片 masterid 的单据：单据、分录、实物卡片字段和 masterid 字段。
 */
public enum FaUpgradeMasterIdBillTypeEnum {

    MERGEBILL("fa_mergebill", "inentryentity", "inrealcard", "inrealcardmasterid");

    private final String entityName;
    private final String entryName;
    private final String realCardField;
    private final String masterIdField;

    FaUpgradeMasterIdBillTypeEnum(String entityName, String entryName, String realCardField, String masterIdField) {
        this.entityName = entityName;
        this.entryName = entryName;
        this.realCardField = realCardField;
        this.masterIdField = masterIdField;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getEntryName() {
        return entryName;
    }

    public String getRealCardField() {
        return realCardField;
    }

    public String getMasterIdField() {
        return masterIdField;
    }

    /** 单据标识对应的类型，没有时为 null。 */
    public static FaUpgradeMasterIdBillTypeEnum getEnumByEntityName(String entityName) {
        for (FaUpgradeMasterIdBillTypeEnum type : values()) {
            if (type.entityName.equals(entityName)) {
                return type;
            }
        }
        return null;
    }
}
