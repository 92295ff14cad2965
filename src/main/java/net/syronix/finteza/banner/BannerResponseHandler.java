/*
 * Turns the outcome of the configuration request into a call on the banner view. Connection
 * failures and errors go to onFail, which resets the status to 1. A successful response body is
 * packed into a BannerInfo together with the screen size, density and device uid, and handed to
 * onLoaded, which posts rendering to the UI thread.
 */
package net.syronix.finteza.banner;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.Locale;

import net.syronix.finteza.util.SecureStorage;
import net.syronix.finteza.util.network.ResponseHandler;

/**
 * Response handler
 * <p>
 * This class defines actions for different response types like
 * error, no connection, data.
 */
public final class BannerResponseHandler extends ResponseHandler {
    public final BannerState state;

    public BannerResponseHandler(BannerState state) {
        super();

        this.state = state;
    }

    @Override
    final public void onNoConnection() {
        FintezaBannerView listener = state.getBanner();
        String reason = "No connection. Skip sending.";
        listener.onFail(reason);
    }

    @Override
    final public void onError(String reason) {
        FintezaBannerView listener = state.getBanner();
        listener.onFail(reason);
    }

    @Override
    final public void onResponse(String data) {
        Context context = state.getContext();
        String zoneId = state.getZoneId();
        String website = state.getWebsite();
        SecureStorage storage = state.getStorage();

        float density = context.getResources()
            .getDisplayMetrics()
            .density;

        DisplayMetrics metrics = context.getResources().
            getDisplayMetrics();

        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        // Width comes first, so a 1080×1920 screen gives "1080x1920". Locale.ENGLISH keeps the
        // digits ASCII whatever the device locale is.
        String windowSize = String.format(Locale.ENGLISH,
            "%1$dx%2$d",
            width,
            height);
        // Reuses a stored uid, or creates one on first use, so every request from this device
        // carries the same id.
        String uid = storage.getOrCreateUid();

        BannerInfo info = new BannerInfo(zoneId, website, data, windowSize,
            density, uid);

        FintezaBannerView listener = state.getBanner();
        listener.onLoaded(info);
    }
}
