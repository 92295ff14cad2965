/*
 * Wraps an advertising ID and its limit-tracking flag in Info, and getAdvId reduces that to an
 * upper-cased ID string or null.
 */
package net.syronix.finteza.tracking;

import android.content.Context;
import android.text.TextUtils;

public class AdvertisingId {

    public static final class Info {
        private final String advId;
        private final boolean hasLimitTracking;

        public Info(String id, boolean hasLimitTracking) {
            this.advId = id;
            this.hasLimitTracking = hasLimitTracking;
        }

        public final String getId() {
            return advId;
        }

        public final boolean isLimitAdTrackingEnabled() {
            return hasLimitTracking;
        }

        @Override
        public final String toString() {
            return advId;
        }
    }

    /**
     * Returns null when no Info is available or its ID is null or empty; otherwise the ID
     * upper-cased with the default locale, e.g. "ab-12" becomes "AB-12".
     */
    public static String getAdvId(Context context) {
        AdvertisingId.Info info = getAdvertisingIdInfo(context);
        if (info == null) {
            return null;
        }
        String advId = info.getId();

        return TextUtils.isEmpty(advId) ? null : advId.toUpperCase();
    }

    /**
     * Returns null in every case, so getAdvId also returns null.
     */
    private static synchronized AdvertisingId.Info getAdvertisingIdInfo(Context context) {
        return null;
    }
}
