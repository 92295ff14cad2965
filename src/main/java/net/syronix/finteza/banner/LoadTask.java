/*
 * Runs on the banner's handler to set up networking once, then always queues a RequestTask on that
 * same handler.
 */
package net.syronix.finteza.banner;

import net.syronix.finteza.service.SdkConfig;
import net.syronix.finteza.util.UniqueIdProvider;
import net.syronix.finteza.util.network.NetworkClient;

public final class LoadTask implements Runnable {

    public final BannerState state;

    public LoadTask(BannerState state) {
        this.state = state;
    }

    @Override
    public void run() {
        // Only the Started state builds the NetworkClient and moves to Prepared, so rerunning this
        // task reuses the existing client.
        if (state.status == BannerState.Started) {
            final SdkConfig config = new SdkConfig(state.context, state.website);
            final UniqueIdProvider deviceInfo = new UniqueIdProvider(state.context);
            state.network = new NetworkClient(state.context, config, deviceInfo);
            state.status = BannerState.Prepared;
        }
        // Schedule request
        state.handler.post(new RequestTask(state));
    }
}
