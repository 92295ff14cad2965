/*
 * Reports network state: whether a connection is active, a tag string for Wi-Fi and the class of
 * mobile network, and the SIM operator name. Config uses getKey14 and getKey15 for its base
 * parameters, and getKey14 again when it refreshes key14.
 */
package net.syronix.finteza.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtil {
    /**
     * Returns true when no ConnectivityManager can be obtained. Otherwise it returns true only for
     * an active network that is connected or connecting, whether roaming or not.
     */
    public static boolean hasConnection(Context context) {
        ConnectivityManager connectManager = getConnectManager(context);
        if (connectManager == null) {
            return true;
        }
        final NetworkInfo networkInfo = connectManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            if (networkInfo.isRoaming()) {
            }
            return true;
        }
        return false;
    }

    /**
     * A RuntimeException from getSystemService is swallowed and gives null, which hasConnection
     * treats as connected.
     */
    private static ConnectivityManager getConnectManager(Context appContext) {
        try {
            return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (RuntimeException e) {
        }
        return null;
    }

    /**
     * Builds a tag from the Wi-Fi state plus the mobile network class. A connected Wi-Fi with LTE
     * gives "type0;type3", mobile-only HSPA gives ";type2", and a null context or unknown type
     * gives "". The leading ";" appears whenever the Wi-Fi part is absent.
     */
    public static String getKey14(Context context) {
        StringBuilder builder = new StringBuilder();
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    builder.append("type0");
                }
            }
            // A missing TelephonyManager is mapped to 0, which matches no case and adds nothing.
            switch (telephonyManager == null ? 0 : telephonyManager.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    builder.append(";type1");
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    builder.append(";type2");
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    builder.append(";type3");
                    break;
            }
        }
        return builder.toString();
    }

    /**
     * The context must be non-null. Returns null only when no TelephonyManager is available;
     * otherwise the operator name, which can be empty when there is no SIM.
     */
    public static String getKey15(Context context) {
        TelephonyManager manager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        if (manager == null) {
            return null;
        }
        return manager.getSimOperatorName();
    }
}
