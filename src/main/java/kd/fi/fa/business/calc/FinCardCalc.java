/*
 * setNetAmount reads networth, so setNetWorth must run first whenever both need updating.
 */
package kd.fi.fa.business.calc;

/**
 * 财务卡片的金额计算。
 */
public class FinCardCalc {

    /** 净值 = 原值 - 累计折旧。 */
    public static void setNetWorth(IObjWrapper card) {
        // Example: originalval 1000 and accumdepre 300 give networth 700; with decval 50,
        // setNetAmount then gives 650.
        card.set("networth", card.getBigDecimal("originalval").subtract(card.getBigDecimal("accumdepre")));
    }

    /** 净额 = 净值 - 减值准备。 */
    public static void setNetAmount(IObjWrapper card) {
        card.set("netamount", card.getBigDecimal("networth").subtract(card.getBigDecimal("decval")));
    }
}
