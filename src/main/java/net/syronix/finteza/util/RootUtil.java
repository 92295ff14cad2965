/*
 * Scores four root indicators and reports rooted when any one of them is present; each indicator
 * method here returns false, so check returns false.
 */
package net.syronix.finteza.util;

public class RootUtil {
    private RootUtil() {
    }

    /**
     * Check if the device is rooted
     *
     * @return true if the device is rooted
     */
    public static boolean check() {
        // A single hit is enough, so only whether the score is zero matters.
        int score = 0;

        if (hasSu()) {
            score++;
        }

        if (isTestKeyBuild()) {
            score++;
        }

        if (hasSuperuserApk()) {
            score++;
        }

        if (canExecuteSuCommand()) {
            score++;
        }

        return score > 0;
    }

    private static boolean isTestKeyBuild() {
        return false;
    }

    private static boolean hasSu() {
        return false;
    }

    private static boolean hasSuperuserApk() {
        return false;
    }

    private static boolean canExecuteSuCommand() {
        return false;
    }
}
