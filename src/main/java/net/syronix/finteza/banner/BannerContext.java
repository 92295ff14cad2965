/*
 * Turns the result of a banner network request into a listener callback. A missing connection or
 * an error goes to the banner's onFail. A successful response is bundled with the screen size,
 * density, zone, website and stored unique id into a BannerInfo, which is passed to onLoaded.
 */
package net.syronix.finteza.banner;

import android.util.DisplayMetrics;

import java.util.Locale;

import net.syronix.finteza.util.network.ResponseHandler;

public final class BannerContext extends ResponseHandler {

    public final BannerState state;

    public BannerContext(BannerState state) {
        this.state = state;
    }

    @Override
    public void onNoConnection() {
        state.banner.onFail("No connection. Skip sending.");
    }

    @Override
    public void onError(String response) {
        state.banner.onFail(response);
    }

    @Override
    public void onResponse(String response) {
        final float density = state.context.getResources().getDisplayMetrics().density;
        final DisplayMetrics dm = state.context.getResources().getDisplayMetrics();
        final int displayHeight = dm.heightPixels;
        final int displayWidth = dm.widthPixels;

        // Width comes first, so a 1080 by 1920 portrait screen gives "1080x1920"; Locale.ENGLISH
        // keeps the digits ASCII.
        final String screenRes = String.format(Locale.ENGLISH, "%1$dx%2$d", displayWidth, displayHeight);
        final String uniqueId = state.storage.getOrCreateUid();
        final BannerInfo data = new BannerInfo(state.zoneId, state.website, response, screenRes, density, uniqueId);
        state.banner.onLoaded(data);
    }
}
