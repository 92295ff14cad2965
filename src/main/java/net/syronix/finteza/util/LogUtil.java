/*
 * Wraps Android logging under one tag; log(String), debug and warning always print, while the
 * leveled log and error are gated by the bit mask in SessionInfo.logLevel.
 */
package net.syronix.finteza.util;

import android.text.TextUtils;
import android.util.Log;

import net.syronix.finteza.service.SessionInfo;

public class LogUtil {
    public static final int LOG_DEFAULT = 0;
    public static final String FINTEZA_TAG = "Finteza";

    public static void log(final String message) {
        Log.v(FINTEZA_TAG, message);
    }


    /**
     * A NONE message prints only when logLevel is exactly NONE; any other type prints only when
     * all its bits are set, so an HTTP_OPERATIONS (3) message prints under ALL (7) but not under
     * EVENTS (2).
     */
    public static void log(final String message, int logType) {

        if (logType == LogLevel.NONE) {
            if (SessionInfo.logLevel != LogLevel.NONE) {
                return;
            }
        } else {
            if ((SessionInfo.logLevel & logType) != logType) return;
        }

        Log.v(FINTEZA_TAG, message);
    }

    public static void debug(final String message) {
        Log.d(FINTEZA_TAG, message);
    }

    public static void warning(final String message) {
        Log.w(FINTEZA_TAG, message);
    }

    public static void error(final String message) {

        // Null or empty messages are dropped, which covers exceptions whose getMessage returns
        // null.
        if ((SessionInfo.logLevel & LogLevel.ERROR) == LogLevel.ERROR && !TextUtils.isEmpty(message)) {
            Log.e(FINTEZA_TAG, message);
        }
    }

    public static class LogLevel {
        public static final int NONE = 0;
        public static final int BANNER = 1;
        public static final int EVENTS = 2;
        public static final int ERROR = 4;
        public static final int HTTP_OPERATIONS = BANNER | EVENTS;
        public static final int ALL = BANNER | EVENTS | ERROR;
    }
}
