package core;

import com.cyderel.toolbox.DevLogger;

/** The time report's log, kept in the developer log. */
public class Logger {

    public static void info(String msg) {
        DevLogger.i("TimeReport", msg);
    }

    /**
     * Written through DevLogger.i, the same call info uses, but under the caller's tag.
     */
    public static void warn(String tag, String msg) {
        DevLogger.i(tag, msg);
    }

    public static void error(String tag, String msg, Exception e) {
        DevLogger.e(tag, msg, e);
    }
}
