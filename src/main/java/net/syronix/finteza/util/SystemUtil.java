/*
 * Returns the fixed strings "12" and "13", which Config stores as base parameter values.
 */
package net.syronix.finteza.util;

public class SystemUtil {

    public static String getKey12() {
        return "12";
    }

    public static String getKey13() {
        return "13";
    }
}
