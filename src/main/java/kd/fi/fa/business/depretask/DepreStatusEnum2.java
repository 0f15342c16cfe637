/*
 * DailyDepreImpl stores these one-letter values in the log's status and compares them with
 * getValue.
 */
package kd.fi.fa.business.depretask;

/**
 * 计提折旧日志（fa_disdepre_log）的状态；取值与计提工作台的折旧状态一致。
 */
public enum DepreStatusEnum2 {
    /** 待折旧 */
    INIT("A"),
    /** 折旧中 */
    DOING("B"),
    /** 折旧成功 */
    SUC("C"),
    /** 折旧失败 */
    FAI("D"),
    /** 折旧中断 */
    INTERRUPT("E"),
    /** 存在未完成的业务，需处理后重新计提 */
    NEED_RE_DEPRE("F");

    private final String value;

    DepreStatusEnum2(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** 按取值找状态；没有对应状态时为 null。 */
    public static DepreStatusEnum2 fromString(String value) {
        for (DepreStatusEnum2 status : values()) {
            // Compares the stored value with the argument, so both a null argument and an unknown
            // letter give null.
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }
}
