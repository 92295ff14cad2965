/*
 * Sends the banner zone request when the state is Prepared or Loaded and the view is visible, and
 * routes the reply to a BannerContext.
 */
package net.syronix.finteza.banner;

import net.syronix.finteza.api.request.RegistrationRequest;
import net.syronix.finteza.util.network.HttpGetConnectionFactory;
import net.syronix.finteza.util.network.NetworkClient;

public final class RequestTask implements Runnable {

    public final BannerState state;

    public RequestTask(BannerState state) {
        this.state = state;
    }

    @Override
    public void run() {

        // Any other status, such as Started before LoadTask has built the network client, makes
        // the task do nothing.
        if (state.status != BannerState.Prepared  &&
            state.status != BannerState.Loaded) {
            return;
        }

        // If view is not visible
        // we need to schedule request,
        // cause view can become visible
        // in future
        if (!state.visible) {
            // Marking the state Loaded while the view is hidden lets a later run still pass the
            // status check above.
            state.status = BannerState.Loaded;
            return;
        }

        // Send load request
        state.status = BannerState.Prepared;
        final NetworkClient network = state.network;
        final BannerContext handler = new BannerContext(state);
        final RegistrationRequest request = new RegistrationRequest(handler);
        request.params.put("ids", state.zoneId);
        network.send(new HttpGetConnectionFactory(network, request), handler);
    }
}
