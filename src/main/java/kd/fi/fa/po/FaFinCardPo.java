/*
 * A plain carrier of a financial card's real card id, depreciation method id and number, with
 * getters and setters and no checks. The ids are boxed and may be null.
 */
package kd.fi.fa.po;

/**
 * 财务卡片的实物卡片、折旧方法和编码。
 */
public class FaFinCardPo {

    private Long realcardId;
    private Long depremethodId;
    private String number;

    public Long getRealcardId() {
        return realcardId;
    }

    public void setRealcardId(Long realcardId) {
        this.realcardId = realcardId;
    }

    public Long getDepremethodId() {
        return depremethodId;
    }

    public void setDepremethodId(Long depremethodId) {
        this.depremethodId = depremethodId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
