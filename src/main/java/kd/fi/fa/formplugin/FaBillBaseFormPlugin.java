package kd.fi.fa.formplugin;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * 固定资产单据编辑插件的基类。
 */
public abstract class FaBillBaseFormPlugin extends AbstractBillPlugIn {
}
