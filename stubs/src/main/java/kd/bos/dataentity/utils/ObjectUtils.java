// Stand-in of the host platform: object helpers.
package kd.bos.dataentity.utils;

import java.util.Collection;

public class ObjectUtils {

    /** Null, an empty string or an empty collection. */
    public static boolean isEmpty(Object value) {
        return value == null || "".equals(value) || (value instanceof Collection && ((Collection<?>) value).isEmpty());
    }
}
