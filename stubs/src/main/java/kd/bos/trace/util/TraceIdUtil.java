// Stand-in of the host platform: the trace id of the running request, one per thread.
package kd.bos.trace.util;

import java.util.UUID;

public class TraceIdUtil {

    private static final ThreadLocal<String> TRACE_ID =
        ThreadLocal.withInitial(() -> UUID.randomUUID().toString().replace("-", ""));

    public static String getCurrentTraceIdString() {
        return TRACE_ID.get();
    }
}
