/*
 * Sends the zone configuration request when the banner is ready and visible; otherwise it marks
 * the banner as waiting. A hidden banner is set to status 4, and onWindowVisibilityChanged posts a
 * new task once it becomes visible and the rotation time has passed.
 */
package net.syronix.finteza.banner;

import androidx.annotation.NonNull;

import net.syronix.finteza.api.request.ConfigRequest;
import net.syronix.finteza.util.network.HttpGetConnection;
import net.syronix.finteza.util.network.NetworkSender;
import net.syronix.finteza.util.network.ResponseHandler;

/**
 * Configuration request task
 */
public final class BannerRequestTask implements Runnable {
    public final BannerState state;

    public BannerRequestTask(@NonNull BannerState state) {
        this.state = state;
    }

    @Override
    final public void run() {
        int bannerStatus = state.getStatus();
        // Status 3: ready to request, status 4: waiting for visibility
        if (bannerStatus != 3 &&
            bannerStatus != 4) {
            // Status 1 (failed or not started) and status 2 (not yet initialized) make the task a
            // no-op.
            return;
        }

        if (state.isVisible()) {
            // Resetting status 4 back to 3 shows that the request has actually been sent.
            state.setStatus(3);

            // Get network sender
            NetworkSender sender = state.getNetwork();

            // The response handler is passed both to the request and
            // to the sender
            BannerResponseHandler handler = new BannerResponseHandler(state);

            String zoneId = state.getZoneId();

            // Build the config request for the zone
            ConfigRequest request = new ConfigRequest(handler);
            // The zone id goes into the query as "ids"; a null zone id is passed through
            // unchanged.
            request.params.put("ids", zoneId);

            sender.send(new HttpGetConnection(sender, request), handler);
        } else {
            state.setStatus(4);
        }
    }
}
