/*
 * Keeps one shared static instance slot; the constructor accepts a context but stores nothing.
 */
package net.syronix.finteza.util;

import android.content.Context;

public final class AppContextHolder {

    public static AppContextHolder instance;

    public AppContextHolder(Context context) {
    }

}
