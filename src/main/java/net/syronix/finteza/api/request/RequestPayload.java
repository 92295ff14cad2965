/*
 * Holds the JSON body for a batch send: the builder that was used, the top-level object, and the
 * events array that BatchEventRequest fills and then stores under "events".
 */
package net.syronix.finteza.api.request;

import androidx.annotation.NonNull;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RequestPayload {
    @NonNull public final RequestBuilder builder;
    @NonNull public final JSONObject json;
    @NonNull public final JSONArray events;

    public RequestPayload(@NonNull RequestBuilder builder) {
        this.builder = builder;
        this.json = new JSONObject();
        this.events = new JSONArray();
    }

    /**
     * Copies every entry as a string property. A key that is already present is overwritten, so
     * the later call wins when maps overlap.
     */
    public static void putAllInto(@NonNull JSONObject json, @NonNull Map<String, String> map) throws JSONException {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
    }
}
