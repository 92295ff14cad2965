/*
 * Builds an identifier by appending the current Unix time in seconds to a vendor ID; because
 * getVendorId returns null, the result is the text "null" followed by the seconds.
 */
package net.syronix.finteza.util;

import android.content.Context;

public class UniqUtil {
    /**
     * Returns null for a null context; otherwise the value changes each second along with its time
     * part.
     */
    public static synchronized String getUniq(final Context context) {
        if (context == null) {
            return null;
        }
        String id = getVendorId(context);
        long time = System.currentTimeMillis() / 1000;
        return createUniq(id, time);
    }

    private static synchronized String getVendorId(Context context) {
        return null;
    }

    private static String createUniq(String id, long time) {
        return id + time;
    }
}
