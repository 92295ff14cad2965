/*
 * Reports the device as rooted when a file named su exists in any directory listed in PATH.
 */
package net.syronix.finteza.util;

import java.io.File;

public final class RootDetector {

    public static boolean isRooted() {
        final String binaryName = "su";
        final String[] places = System.getenv("PATH").split(":");
        for (String currPlace : places) {
            // Adds the missing separator, so /system/bin becomes /system/bin/su, and an empty
            // entry yields /su.
            if (!currPlace.endsWith("/")) {
                currPlace += "/";
            }
            if (new File(currPlace + binaryName).exists()) {
                return true;
            }
        }
        return false;
    }
}
