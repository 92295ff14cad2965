/*
 * Reports device connectivity for the sender: isNetworkAvailable gives a yes/no answer that gates
 * each send, and getNetworkType describes the active connections as a semicolon-joined string such
 * as "wifi;lte". Both ask the platform ConnectivityManager. getNetworkType also needs a
 * TelephonyManager, and before Android M it also needs the READ_PHONE_STATE permission. Neither
 * method throws: failures become "available" or an empty string.
 */
package net.syronix.finteza.util;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Provides methods for working with network connection of the device
 */
public abstract class NetworkUtils {

    /**
     * Check availability of connection to network
     *
     * @param context The Context
     * @return true if connected
     */
    public static boolean isNetworkAvailable(final Context context) {
        ConnectivityManager connectivityManager = null;
        // A RuntimeException from the lookup, including the NullPointerException a null context
        // causes, leaves the manager null.
        try {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (RuntimeException e) {
            connectivityManager = null;
        }

        // Without a ConnectivityManager the state can't be known, so the method answers true and
        // lets the request be attempted; the send then fails on its own if there is no link.
        if (connectivityManager == null) {
            return true;
        }

        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // A network that is still connecting counts as available. No active network, or one that
        // is neither connected nor connecting, gives false.
        if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
            activeNetworkInfo.isRoaming();
            return true;
        }

        return false;
    }

    /**
     * Returns types of all the network connections, which are currently active
     *
     * @param context The Context
     *
     * @return types joined by ";", e.g. "cdma;lte"
     */
    @SuppressWarnings("deprecation")
    public static String getNetworkType(final Context context) {
        // The builder collects the result. It stays empty, and an empty string is returned, when
        // context is null, there is no telephony manager, the permission check fails, or an
        // exception occurs.
        final StringBuilder activeNetworks = new StringBuilder();
        if (context != null) {
            try {
                final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                // The telephony manager must exist even on the M-and-later path, which never uses
                // it; without it the result is empty.
                if (tm != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // On M and later every network the ConnectivityManager knows is listed,
                        // not only the default one, so several types can appear in one result.
                        Network[] networks = cm.getAllNetworks();
                        int nSize = networks.length;

                        // hasActiveNetwork puts ";" before every entry except the first. It is set
                        // after each network whose info is not null.
                        boolean hasActiveNetwork = false;

                        for (int i = 0; i < nSize; i++) {
                            NetworkInfo info = cm.getNetworkInfo(networks[i]);
                            // Networks whose info is null are skipped and add no separator.
                            if (info == null) {
                                continue;
                            }

                            String type;

                            // Wi-Fi is recognised by its type alone; every other network is
                            // classified by its subtype.
                            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                                if (hasActiveNetwork) {
                                    activeNetworks.append(";");
                                }
                                activeNetworks.append("wifi");
                            } else {
                                switch (info.getSubtype()) {
                                    case TelephonyManager.NETWORK_TYPE_UMTS:
                                    case TelephonyManager.NETWORK_TYPE_CDMA:
                                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                                    case TelephonyManager.NETWORK_TYPE_HSPA:
                                    case TelephonyManager.NETWORK_TYPE_IDEN:
                                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                                        type = "cdma";
                                        break;

                                    case TelephonyManager.NETWORK_TYPE_GPRS:
                                    case TelephonyManager.NETWORK_TYPE_EDGE:
                                        type = "gprs";
                                        break;

                                    case TelephonyManager.NETWORK_TYPE_LTE:
                                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                                        type = "lte";
                                        break;

                                    case TelephonyManager.NETWORK_TYPE_NR:
                                        type = "5g";
                                        break;

                                    // An unrecognised subtype still adds an entry, but an empty
                                    // one: Wi-Fi followed by an unknown cellular network yields
                                    // "wifi;".
                                    default:
                                        type = "";
                                        break;
                                }

                                if (hasActiveNetwork) {
                                    activeNetworks.append(";");
                                }

                                activeNetworks.append(type);
                            }

                            hasActiveNetwork = true;
                        }
                    } else {
                        // Before M only the single current telephony network type is read, and
                        // only when the permission check passes; Wi-Fi is never reported on this
                        // path.
                        if (DeviceUtil.checkPermissions(context, new String[]{Manifest.permission.READ_PHONE_STATE}, false)) {
                            String type;

                            // The subtype grouping is the same as in the M-and-later branch, so
                            // both paths give the same name for the same radio technology.
                            switch (tm.getNetworkType()) {
                                case TelephonyManager.NETWORK_TYPE_UMTS:
                                case TelephonyManager.NETWORK_TYPE_CDMA:
                                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                case TelephonyManager.NETWORK_TYPE_1xRTT:
                                case TelephonyManager.NETWORK_TYPE_HSDPA:
                                case TelephonyManager.NETWORK_TYPE_HSUPA:
                                case TelephonyManager.NETWORK_TYPE_HSPA:
                                case TelephonyManager.NETWORK_TYPE_IDEN:
                                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                case TelephonyManager.NETWORK_TYPE_HSPAP:
                                    type = "cdma";
                                    break;
                                case TelephonyManager.NETWORK_TYPE_GPRS:
                                case TelephonyManager.NETWORK_TYPE_EDGE:
                                    type = "gprs";
                                    break;
                                case TelephonyManager.NETWORK_TYPE_NR:
                                    type = "5g";
                                    break;
                                case TelephonyManager.NETWORK_TYPE_LTE:
                                case TelephonyManager.NETWORK_TYPE_EHRPD:
                                    type = "lte";
                                    break;
                                default:
                                    type = "";
                                    break;

                            }
                            activeNetworks.append(type);
                        }
                    }
                }

            } catch (Exception ignored) {
            }
        }

        // Any exception inside the try, such as a null ConnectivityManager at getAllNetworks, ends
        // the scan and returns whatever was appended so far.
        return activeNetworks.toString();
    }
}
