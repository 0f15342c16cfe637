package kd.fi.fa.common.util;

import kd.bos.context.RequestContext;

/**
 * The current request's user, read from the request context.
 */
public class ContextUtil {

    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
