/*
 * Builds a signed "tr" event request from the configuration and unique ids in a RequestBuilder. It
 * fills the params map with the account id, prefixed event name, ref, access code, signature and
 * timestamp. It also sets the cookie. It returns itself, or null when no unique id or signature
 * seed is available.
 */
package net.syronix.finteza.api.request;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import net.syronix.finteza.service.SdkConfig;
import net.syronix.finteza.util.HashUtil;
import net.syronix.finteza.util.LogUtil;
import net.syronix.finteza.util.UniqueIdProvider;

/**
 * Класс, отражающий запрос Event
 */
public class EventRequest extends ApiRequest {

    public EventRequest() {
        super(null);
    }

    @Override
    public String getType() {
        return "tr";
    }

    @Override
    public ApiRequest build(@NonNull RequestBuilder data) {
        // build payload

        // attach prefix
        final StringBuilder sb = new StringBuilder();
        // The event name is the prefix, a space, then the raw "event" param. For example, prefix
        // "app" and event "open" give "app open".
        sb.append(eventPrefix);
        sb.append(' ');
        sb.append(getParam("event"));
        String eventName = sb.toString();

        final String accountId = data.service.accountId;
        final UniqueIdProvider ids = data.uniqueIds;
        final SdkConfig cfg = data.service;

        params.put("id", accountId);
        // This overwrites the caller's "event" param with the prefixed name, so a second build
        // would prefix it again.
        params.put("event", eventName);

        final String title = data.service.ref;
        params.put("ref",title);

        // access code of five random digits from 1 to 8
        final char[] code = new char[5];
        for (int i = 0; i < code.length; i++) {
            // Math.random() * 8.0 truncates to 0..7, so adding 1 gives digits '1' to '8'.
            code[i] = Character.forDigit((int) (Math.random() * 8.0) + 1, 10);
        }
        final String accessCode = new String(code);
        params.put("ac", accessCode);

        final String checksumKey = (String) cfg.commonParams.get("vendor_id");

        final String uniqueUrl = ids.getUniqueId();

        // With no unique id there is nothing to sign or put in the cookie, so the caller gets
        // null.
        if (uniqueUrl == null) {
            return null;
        }

        String moreId = ids.getValue("signc");
        String lessId = ids.getValue("signd");
        final boolean uc = !TextUtils.isEmpty(moreId);
        final boolean ul = !TextUtils.isEmpty(lessId);

        String propName = null;
        String signStr = null;
        // The "signc" value is used when present, and "signd" is only the fallback.
        if (uc) {
            propName = "signc";
            signStr = moreId;
        } else if (ul) {
            propName = "signd";
            signStr = lessId;
        }
        if (TextUtils.isEmpty(signStr) || TextUtils.isEmpty(propName)) {
            LogUtil.error("Invalid signature for event request");
            return null;
        }
        // substring(32) keeps everything after the first 32 characters and throws if the seed is
        // shorter than 32.
        String signTail = signStr == null ? null : signStr.substring(32);
        String rawSignature = accountId + checksumKey + uniqueUrl.toLowerCase() + signStr + accessCode + "SIGNATURE_SALT_PLACEHOLDER";
        String signature = HashUtil.hash(eventName + rawSignature);
        // The parameter value is the uppercased hash followed by the seed's tail past its first 32
        // characters.
        signature = signature.toUpperCase() + signTail;
        params.put(propName, signature);
        StringBuilder cookies = new StringBuilder();
        String value = uniqueUrl;
        String name = "_fz_uniq";
        // The builder starts empty, so the separator branch never runs and the cookie is just
        // "_fz_uniq=<id>".
        if (!TextUtils.isEmpty(value)) {
            if (cookies.length() > 0) {
                cookies.append(';');
            }
            cookies.append(name).append('=').append(value);
        }
        cookie = cookies.toString();
        String ts = String.valueOf(System.currentTimeMillis());
        params.put("ts", ts);
        return this;
    }
}
