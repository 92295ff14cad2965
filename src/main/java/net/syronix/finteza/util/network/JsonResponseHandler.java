/*
 * On a successful response, checks that the body is a JSON object, saves its serialized form in
 * SecureStorage under "pijsn" through the RequestBuilder's storage, and then runs the given task.
 * If parsing fails, the error is logged, nothing is stored and the task does not run.
 */
package net.syronix.finteza.util.network;

import net.syronix.SendTask;
import net.syronix.finteza.api.request.RequestBuilder;
import net.syronix.finteza.util.LogUtil;
import net.syronix.finteza.util.SecureStorage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores a JSON response in the storage and then runs the given task.
 */
public final class JsonResponseHandler extends ResponseHandler {
    public final SendTask task;
    public final NetworkSender sender;

    public JsonResponseHandler(NetworkSender sender, SendTask task) {
        this.sender = sender;
        this.task = task;
    }

    @Override
    public void onResponse(String response) {
        try {
            final RequestBuilder builder = sender.requestBuilder;
            // Parsing validates the response; it is stored in its JSON form under "pijsn".
            final String json = new JSONObject(response).toString();
            final SecureStorage storage = builder.identity;
            storage.putEncrypted(storage.context, "pijsn", json);
            // The task runs only after the value is written, so it can already read the new
            // "pijsn" entry.
            task.run();
        } catch (JSONException e) {
            LogUtil.error(e.getMessage());
        }
    }
}
