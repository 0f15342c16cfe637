/*
 * Lists the bills whose entries and sub-entries record a real card's masterid, and finds one by
 * its bill entity name. Each constant keeps the entity name plus two arrays built by the
 * constructor in a fixed order: index 0 is the entry or sub-entry name, 1 the real card field and
 * 2 the masterid field.
 */
package kd.fi.fa.business;

/**
 * 分录上记有实物卡片 masterid 的单据：单据、分录及其实物卡片字段和 masterid 字段，分录下的子分录及其两个字段。
 */
public enum FaUpgradeMasterIdBillTypeEnum {

    /**
     * The one constant so far, so getEnumByEntityName finds a type only for "fa_mergebill".
     */
    MERGEBILL("fa_mergebill", "inentryentity", "inrealcard", "inrealcardmasterid", "outentryentity", "outrealcard",
        "outrealcardmasterid");

    private final String entityName;
    private final String[] entry;
    private final String[] subEntry;

    FaUpgradeMasterIdBillTypeEnum(String entityName, String entryName, String realCardField, String masterIdField,
            String subEntryName, String subRealCardField, String subMasterIdField) {
        this.entityName = entityName;
        // The argument order fixes the array order that callers read by index: name, real card
        // field, masterid field.
        this.entry = new String[] {entryName, realCardField, masterIdField};
        this.subEntry = new String[] {subEntryName, subRealCardField, subMasterIdField};
    }

    public String getEntityName() {
        return entityName;
    }

    /** 分录：分录标识、实物卡片字段、masterid 字段。 */
    public String[] getEntry() {
        // Returns the enum's own array rather than a copy, so writing into it changes it for every
        // later caller.
        return entry;
    }

    /** 分录下的子分录：子分录标识、实物卡片字段、masterid 字段。 */
    public String[] getSubEntry() {
        return subEntry;
    }

    /** 单据标识对应的类型，没有时为 null。 */
    public static FaUpgradeMasterIdBillTypeEnum getEnumByEntityName(String entityName) {
        for (FaUpgradeMasterIdBillTypeEnum type : values()) {
            // Compares the stored name with the argument, so a null argument simply matches
            // nothing and yields null.
            if (type.entityName.equals(entityName)) {
                return type;
            }
        }
        return null;
    }
}
