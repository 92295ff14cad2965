/*
 * Sends a BannerRequest built from already loaded banner data through the state's shared
 * NetworkClient, using a BannerListener that ignores the reply.
 */
package net.syronix.finteza.banner;

import net.syronix.finteza.api.request.BannerRequest;
import net.syronix.finteza.util.network.HttpGetConnectionFactory;
import net.syronix.finteza.util.network.NetworkClient;

public final class SendTask implements Runnable {

    public final BannerInfo info;
    public final BannerState state;

    public SendTask(BannerState state, BannerInfo info) {
        this.state = state;
        this.info = info;
    }

    @Override
    public void run() {
        // Among these classes only LoadTask assigns state.network, so this task must run after the
        // banner has left the Started state.
        final NetworkClient network = state.network;
        final BannerListener handler = new BannerListener();
        final BannerRequest request = new BannerRequest(info, handler);
        network.send(new HttpGetConnectionFactory(network, request), handler);
    }
}
