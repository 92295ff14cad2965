/*
 * Callbacks that receive either the loaded banner data or a failure reason.
 */
package net.syronix.finteza.banner;

import androidx.annotation.NonNull;

/**
 * Banner events
 */
public interface HandleBannerListener {
    void onLoaded(@NonNull BannerInfo info);
    void onFail(String reason);
}
