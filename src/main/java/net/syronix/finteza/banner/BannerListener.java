package net.syronix.finteza.banner;

import net.syronix.finteza.util.network.ResponseHandler;

/**
 * Empty handler; the response is ignored
 */
public final class BannerListener extends ResponseHandler {

    public BannerListener() {
    }

    /**
     * One instance per SendTask; nothing is stored from the reply.
     */
    @Override
    public void onResponse(String response) {

    }
}
