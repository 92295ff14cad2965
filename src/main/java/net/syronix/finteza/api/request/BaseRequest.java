/*
 * Shared state of every request: query params, body params and extras maps, an optional response
 * handler, and the uniqQuery and eventPrefix strings. Subclasses fill these in apply and report
 * their endpoint path through getType.
 */
package net.syronix.finteza.api.request;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import net.syronix.finteza.util.network.ResponseHandler;

public abstract class BaseRequest {
    @Nullable public final ResponseHandler handler;
    @NonNull public final HashMap<String, String> params;
    /**
     * This field is not final because BatchEventRequest replaces it with the merged map in apply.
     */
    @NonNull public Map<String, String> bodyParams;
    @NonNull public final HashMap<String, String> extras;

    @Nullable public String uniqQuery;
    @Nullable public String eventPrefix;

    public BaseRequest(@Nullable ResponseHandler handler) {
        this.handler = handler;
        this.params = new HashMap<>();
        this.bodyParams = new HashMap<>();
        this.extras = new HashMap<>();
    }

    @NonNull
    public abstract String getType();

    public abstract BaseRequest apply(RequestBuilder builder);
}
