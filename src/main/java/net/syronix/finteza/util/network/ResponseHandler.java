/*
 * Callbacks for one send: onResponse must be implemented, while onError and onNoConnection default
 * to no-ops.
 */
package net.syronix.finteza.util.network;

import org.json.JSONException;

public abstract class ResponseHandler {
    public abstract void onResponse(String response) throws JSONException;

    public void onError(String error) {
    }

    public void onNoConnection() {
    }
}
