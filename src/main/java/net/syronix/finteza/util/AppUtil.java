/*
 * Supplies device and app values that Config puts into its base parameters. Every method here
 * returns a fixed value and ignores the context it is given.
 */
package net.syronix.finteza.util;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.Locale;

public class AppUtil {

    public static String getKey13(Context context) {
        return "0";
    }

    public static boolean getKey7(Context context) {
        return false;
    }

    /**
     * Formats width then height as "WxH" with Locale.ENGLISH, so the digits stay ASCII whatever
     * the device locale; here it yields "100x200".
     */
    public static String getKey11(Context context) {
        return String.format(Locale.ENGLISH, "%1$dx%2$d", 100, 200);
    }

    public static float getKey12(Context context) {
        return 50.0F;
    }

    public static String getKey5(@NonNull final Context context) {
        return "0";
    }

    public static String getKey1(Context context) {
        return "0";
    }

    public static String getKey3(@NonNull Context context) {
        return "0";
    }

    public static String getKey4(Context context) {
        return "0";
    }

    public static String getKey15(Context context) {
        return "key15";
    }

    public static String getKey10(Context context) {
        return "0";
    }

    /**
     * This one-argument form returns null, so Config stores a null value under KEY_KEY6; the
     * no-argument overload below returns "0".
     */
    public static synchronized String getKey6(Context context) {
        return null;
    }

    public static String getKey6() {
        return "0";
    }

    private static String getBackupKey(final Context context) {
        return "key16";
    }

    /**
     * Accepts any permission list, so the Config constructor always builds its base parameters.
     */
    public static boolean check(Context context, String[] permissions) {
        return true;
    }
}
