// Stand-in of the host platform: a logger.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void warn(String message);

    void error(String message);

    void error(String message, Throwable t);

    void error(Throwable t);

    /** Logs the message with each "{}" replaced by the next argument. */
    default void info(String format, Object... args) {
        String message = format;
        for (Object arg : args) {
            int at = message.indexOf("{}");
            if (at < 0) {
                break;
            }
            message = message.substring(0, at) + arg + message.substring(at + 2);
        }
        info(message);
    }

    /** Logs the message with each "{}" replaced by the next argument; a last Throwable is logged with it. */
    default void error(String format, Object arg, Throwable t) {
        int at = format.indexOf("{}");
        error(at < 0 ? format : format.substring(0, at) + arg + format.substring(at + 2), t);
    }
}
