/*
 * Attaches common and signed parameters to requests and turns them into URLs and JSON bodies,
 * using values held in Config. A request's addCommonParams calls back into the overload matching
 * its own class, so processRequestParams picks the right routine. Event requests get a random
 * value, a hash and a timestamp, and come back as null when a required config value is missing.
 * fillBaseParams merges request and config maps for both URLs and batched bodies. parseJson writes
 * server values back into Config for later requests.
 */
package net.syronix.finteza.api.request;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import net.syronix.finteza.service.Config;
import net.syronix.finteza.session.Session;
import net.syronix.finteza.util.AppUtil;
import net.syronix.finteza.util.CryptoUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestFactory {

    public Config config;
    private final Session session = new Session();

    @VisibleForTesting
    public static class Param {
        public static final String KEY1 = "KEY1";
        public static final String KEY2 = "KEY2";
        public static final String KEY3 = "KEY3";
        public static final String KEY4 = "KEY4";
        public static final String KEY5 = "KEY5";
        public static final String KEY6 = "KEY6";
        public static final String KEY7 = "KEY7";
        public static final String KEY8 = "KEY8";
        public static final String KEY9 = "KEY9";
        public static final String KEY10 = "KEY10";
        public static final String KEY11 = "KEY11";
        public static final String KEY12 = "KEY12";
        public static final String KEY13 = "KEY13";
        public static final String KEY14 = "KEY14";
        public static final String KEY15 = "KEY15";
        public static final String KEY16 = "KEY16";
        public static final String KEY17 = "KEY17";

        /**
         * Length passed to CryptoUtil.getRandomString for KEY16.
         */
        public static final int SIZE = 9;
    }

    public RequestFactory(Config config) {
        this.config = config;
    }

    public Request processRequestParams(@NonNull Request request){
        return request.addCommonParams(this);
    }

    /**
     * Params are added before the early returns, so a request that yields null has still been
     * changed.
     */
    Request addCommonParams (EventRequest request) {
        String key1 = merge(request.get(Param.KEY1));

        request.put(Param.KEY1, key1);
        request.put(Param.KEY7, config.getKey_2());

        String key16 = CryptoUtil.getRandomString(Param.SIZE);
        request.put(Param.KEY16, key16);


        String key15 = config.getBase1().get(Param.KEY15);
        String key4 = config.getKey_4();
        if (key4 == null) {
            return null;
        }

        String key9 = null;

        // has1 takes priority: its value goes under KEY9, otherwise has2's value goes under KEY8;
        // with neither, key9 stays null and the request is dropped.
        if (config.has1()) {
            key9 = config.getKey_6();
            request.put(Param.KEY9, key9);
        } else if (config.has2()) {
            key9 = config.getKey_5();
            request.put(Param.KEY8, key9);
        }
        if (key9 == null) {
            return null;
        }

        // The request is dropped when no hash can be computed
        String key14 = CryptoUtil.getHash(key1, config.getKey_1(), key15, key4, key9, key16);
        if (key14 == null) {
            return null;
        }
        request.put(Param.KEY14, key14);

        StringBuilder sb = new StringBuilder();
        // With key4 "x" this gives "KEY10=x".
        appendVal(sb, Param.KEY10, key4);

        request.setSomeVal(sb.toString());

        request.put(Param.KEY5, String.valueOf(System.currentTimeMillis()));

        return request;
    }

    /**
     * Copies the lowercase "key4" and "key3" params to KEY4 and KEY3, storing null when they are
     * missing, and changes the request in place.
     */
    public Request getSimpleEventParams (EventRequest request) {

        request.put(Param.KEY1, merge(request.get(Param.KEY1)));

        request.put(Param.KEY4, request.get("key4"));
        request.put(Param.KEY3, request.get("key3"));

        request.put(Param.KEY5, String.valueOf(System.currentTimeMillis()));
        request.put(Param.KEY6, AppUtil.getKey6());

        return request;
    }

    private void safeMapParam(Request request, String key) {
        String value = request.get(key);
        if (value != null) {
            request.put(key, value);
        }
    }

    /**
     * Prefixes config key_3 and a space when it is non-empty: "A" and "b" give "A b"; a null key1
     * is appended as the text "null".
     */
    private String merge(String key1) {
        StringBuilder sb = new StringBuilder();

        String key3 = config.getKey_3();

        if (!TextUtils.isEmpty(key3)) {
            sb.append(key3).append(" ");
        }

        sb.append(key1);

        return sb.toString();
    }

    /**
     * Unlike the event overload, this never returns null and adds no hash.
     */
    Request addCommonParams (PostInstallRequest request) {

        StringBuilder sb = new StringBuilder();

        appendVal(sb, Param.KEY11, config.getKey_7());

        request.put(Param.KEY17, config.getKey13());
        request.put(Param.KEY12, config.getKey15());
        request.put(Param.KEY13, String.valueOf(config.getKey_17()));
        request.put(Param.KEY14, String.valueOf(config.getKey_16()));
        request.put(Param.KEY10, config.getKey_4());

        request.setSomeVal(sb.toString());

        return request;
    }



    /**
     * Skips null or empty values and separates pairs with ';', so two calls give
     * "KEY10=x;KEY11=y".
     */
    private static void appendVal(StringBuilder sb, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            if (sb.length() > 0) {
                sb.append(';');
            }

            sb.append(key).append('=').append(value);
        }
    }

    public Request addCommonParams(PacketEventsRequest request) {

        // The merged map replaces extra, which getBodyBytes later writes after params.
        request.put(fillBaseParams(request));
        request.put(Param.KEY7, config.getKey_2());

        StringBuilder sb = new StringBuilder();

        appendVal(sb, Param.KEY10, config.getKey_4());

        request.setSomeVal(sb.toString());

        return request;
    }

    /**
     * Later putAll calls overwrite earlier ones, so for a shared key the order of precedence is
     * KEY11/KEY10, then base1, base2, params, extra.
     */
    public Map<String, String> fillBaseParams(Request request) {

        Map<String, String> params = new HashMap<String, String>();

        params.putAll(request.getExtra());
        params.putAll(request.getParams());
        params.putAll(config.getBase2());
        params.putAll(config.getBase1());
        params.put(Param.KEY11, config.getKey_7());
        params.put(Param.KEY10, config.getKey_4());

        return params;
    }

    /**
     * Merged params are URL-encoded as a query string appended to the request URL.
     */
    public String buildUrl(Request request) {
        StringBuilder sb = new StringBuilder();
        sb.append(request.getUrl());

        Map<String, String> params = fillBaseParams(request);
        Uri.Builder uri = new Uri.Builder();
        for(Map.Entry<String, String> entry : params.entrySet()) {
            uri.appendQueryParameter(entry.getKey(), entry.getValue());
        }

        sb.append(uri.build()).toString();
        return sb.toString();
    }

    /**
     * Batched requests carry their params in the body, so the URL has no query string.
     */
    public String buildUrl(PacketEventsRequest request) {
        return request.getUrl();
    }

    /**
     * KEY10 and KEY8 are required and getString throws if either is absent; key_4 is already
     * stored by the time a missing KEY8 throws.
     */
    public void parseJson(JSONObject json) throws JSONException {
        config.setKey_4(json.getString(Param.KEY10));
        if (json.has(Param.KEY9)) {
            config.setKey_6(json.getString(Param.KEY9));
        }
        config.setKey_5(json.getString(Param.KEY8));
    }
}
