/*
 * Runs on the banner thread after checkVisibility finds the banner on screen, and sends a show
 * request built from the BannerInfo through the state's NetworkSender. The response is discarded,
 * so nothing changes locally whatever the result. It depends on BannerLoadTask having set the
 * network first.
 */
package net.syronix.finteza.banner;

import androidx.annotation.NonNull;

import net.syronix.finteza.api.request.BannerRequest;
import net.syronix.finteza.util.network.HttpGetConnection;
import net.syronix.finteza.util.network.NetworkSender;

public final class BannerShowTask implements Runnable {
    public final BannerState state;

    public final BannerInfo info;

    public BannerShowTask(@NonNull BannerState state,
                          @NonNull BannerInfo info) {
        this.state = state;
        this.info = info;
    }

    @Override
    final public void run() {
        NetworkSender sender = state.getNetwork();

        EmptyResponseHandler handler = new EmptyResponseHandler();
        BannerRequest request =
            new BannerRequest(info, handler);

        sender.send(new HttpGetConnection(sender, request), handler);
    }
}
