/*
 * A mutable holder that one import check fills and the next step reads.
 */
package kd.fi.fa.formplugin.importhandler;

/**
 * 引入校验一步的结果：是否通过、错误消息，以及交给后续步骤的数据。
 */
public class CheckResult {

    public boolean Status;
    public String ErrStr;
    public Object Data;
    public Object Data1;
}
