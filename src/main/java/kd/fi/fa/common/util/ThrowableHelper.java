/*
 * Turns an exception into text by handing it to Fa.fetchStackTrace.
 */
package kd.fi.fa.common.util;

/**
 * 异常的文本。
 */
public class ThrowableHelper {

    /** 异常及其原因的完整堆栈文本。 */
    public static String toString(Throwable e) {
        return Fa.fetchStackTrace(e);
    }
}
