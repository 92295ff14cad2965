/*
 * Passes one batch response on to the individual requests the batch was built from, after logging
 * it at the EVENTS level.
 */
package net.syronix.finteza.util.network;

import net.syronix.finteza.api.request.BaseRequest;
import net.syronix.finteza.api.request.BatchEventRequest;
import net.syronix.finteza.util.LogUtil;

import org.json.JSONException;

/**
 * Handles batched events request responses.
 *
 * Logs the response string and passes it to the result handler
 * attached to each request of the batch.
 */
public final class EventsResponseHandler extends ResponseHandler {

    public final BatchEventRequest request;

    public EventsResponseHandler(BatchEventRequest request) {
        this.request = request;
    }

    @Override
    public void onResponse(String res) throws JSONException {
        LogUtil.log("[HTTP POST] Response: " + res, LogUtil.LogLevel.EVENTS);
        // Every request in the batch gets the same full response string, in list order. Requests
        // without a handler are skipped, and an exception from one handler stops the loop for the
        // rest.
        for (final BaseRequest baseRequest : request.requests) {
            if (baseRequest.handler != null) {
                baseRequest.handler.onResponse(res);
            }
        }
    }
}
