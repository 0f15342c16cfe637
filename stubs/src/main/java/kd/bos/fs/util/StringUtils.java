// Stand-in of the host platform: text helpers of its file service.
package kd.bos.fs.util;

public class StringUtils {

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
