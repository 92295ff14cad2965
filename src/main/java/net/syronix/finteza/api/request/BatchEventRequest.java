/*
 * Groups queued signed events into one "trs" request that is sent as a JSON body. apply runs first
 * and fills the batch's own params, bodyParams and uid. buildPayload then copies those into the
 * top-level object and turns each queued event into one element of the "events" array, stamped
 * with the app key, prefixed name, time and time-zone offset.
 */
package net.syronix.finteza.api.request;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class BatchEventRequest extends BaseRequest {
    /**
     * Every element must be a SignedEventRequest, because buildPayload casts each one and throws
     * ClassCastException otherwise.
     */
    @NonNull public final LinkedList<BaseRequest> requests;

    public BatchEventRequest(@NonNull LinkedList<BaseRequest> requests) {
        super(null);
        this.requests = requests;
    }

    @Override
    @NonNull public final String getType() {
        return "trs";
    }

    @NonNull public final RequestPayload buildPayload(@NonNull RequestBuilder builder) throws JSONException {
        RequestPayload payload = new RequestPayload(builder);
        // bodyParams is put after params, so on a shared key the body value wins.
        RequestPayload.putAllInto(payload.json, this.params);
        RequestPayload.putAllInto(payload.json, this.bodyParams);

        // This loop never calls an event's own apply, so events get no signature, check code or
        // tracking id here. It also changes each event's params, so a second buildPayload call
        // prefixes names twice.
        for (BaseRequest request : this.requests) {
            final SignedEventRequest event = (SignedEventRequest) request;

            final JSONObject json = new JSONObject();
            event.params.put("id", payload.builder.settings.appKey);
            String name = event.eventPrefix + " " + event.params.get("event");
            event.params.put("event", name);
            event.params.put("value", event.params.get("value"));
            event.params.put("unit", event.params.get("unit"));
            // Each event gets the build time rather than the time it was queued, plus the offset
            // in minutes, computed as in ConfigRequest.
            event.params.put("ts", String.valueOf(System.currentTimeMillis()));
            TimeZone tz = TimeZone.getDefault();
            event.params.put("tz_offset",
                    String.valueOf(tz.getOffset(Calendar.getInstance(tz).getTimeInMillis()) / 60000));
            // Event params are put last, so they override the event's bodyParams.
            RequestPayload.putAllInto(json, event.bodyParams);
            RequestPayload.putAllInto(json, event.params);
            payload.events.put(json);
        }
        payload.json.put("events", payload.events);
        return payload;
    }

    @NonNull
    @Override
    public final BaseRequest apply(RequestBuilder builder) {
        String appKey = builder.settings.appKey;
        this.params.put("id", appKey);

        // buildParams merges params, session data and settings params, and the uid is added to
        // that result, which becomes bodyParams. ref is then added to params only, yet both maps
        // reach the JSON body.
        HashMap<String, String> params = builder.buildParams(this);
        String uid = builder.identity.getOrCreateUid();
        params.put("fz_uniq", uid);
        this.bodyParams = params;

        final String ref = builder.settings.trackingId;
        this.params.put("ref", ref);

        StringBuilder uniqQuery = new StringBuilder();
        RequestBuilder.appendUniqParam(uniqQuery, builder.identity.getOrCreateUid());
        this.uniqQuery = uniqQuery.toString();
        return this;
    }
}
