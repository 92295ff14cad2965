/*
 * Response handler for requests whose body is ignored; BannerShowTask uses it.
 */
package net.syronix.finteza.banner;

import net.syronix.finteza.util.network.ResponseHandler;

public final class EmptyResponseHandler extends ResponseHandler {

    @Override
    public final void onResponse(String data) {
        // Response is ignored
    }
}
