/*
 * Builds a signed tracking event of type "tr". apply prefixes the event name, adds the app key,
 * tracking id and a random check code, then signs the event with a hash over those values and a
 * stored sign token. It returns null when no uid or no sign token is available. Subclasses set
 * only the "event" param, and apply reads eventPrefix as the caller set it, so a null prefix
 * becomes the text "null".
 */
package net.syronix.finteza.api.request;

import android.text.TextUtils;

import net.syronix.finteza.util.LogUtil;
import net.syronix.finteza.util.Md5Util;

public class SignedEventRequest extends BaseRequest {
    private static final String SIGNSCRIPT = "YOUR_SIGN_SECRET";

    public SignedEventRequest() {
        super(null);
    }

    @Override
    public final BaseRequest apply(RequestBuilder builder) {

        // apply rewrites "event" in place, so calling it twice prefixes the name twice.
        String event = eventPrefix + ' ' + this.params.get("event");
        final String appKey = builder.settings.appKey;
        this.params.put("id", appKey);
        this.params.put("event", event);

        final String ref = builder.settings.trackingId;
        this.params.put("ref", ref);

        // This makes five random digits, each from 1 to 8: 8 * random() lies in [0, 8), truncates
        // to 0..7, then gets one added, so 0.5 gives 4 + 1 = 5. The code is also part of the
        // signature.
        char[] acode = new char[5];
        for (int i = 0; i < 5; i++) {
            acode[i] = Character.forDigit((int) (8 * Math.random()) + 1, 10);
        }
        String code = new String(acode);
        this.params.put("ac", code);

        String vendorId = (String) builder.settings.params.get("vendor_id");
        String uid = builder.identity.getOrCreateUid();
        if (uid == null) return null;

        String sign = null;
        String signType = "signc";
        // A "signc" token is preferred over "signd", and signType names the param that will carry
        // the signature.
        String signc = builder.identity.getConfigValue("signc");
        String signd = builder.identity.getConfigValue("signd");
        if (!TextUtils.isEmpty(signc)) {
            sign = signc;
            this.params.put("signc", null);
        } else if (!TextUtils.isEmpty(signd)) {
            sign = signd;
            signType = "signd";
        }
        if (TextUtils.isEmpty(sign) || TextUtils.isEmpty(signType)) {
            LogUtil.error("Invalid signature for event request");
            return null;
        }

        // The token must be at least 32 characters long. Everything past its first 32 characters
        // is kept and appended to the hash, so the value sent is the uppercase hash followed by
        // that tail.
        String tail = sign == null ? null : sign.substring(32);
        // The concatenation order is part of the signature: event, app key, vendor_id, lowercased
        // uid, full token, check code, then SIGNSCRIPT. Reordering changes every hash.
        String signature = Md5Util.md5(event + appKey + vendorId + uid.toLowerCase() + sign + code + SIGNSCRIPT).toUpperCase();
        this.params.put(signType, signature + tail);

        StringBuilder uniqQuery = new StringBuilder();
        RequestBuilder.appendUniqParam(uniqQuery, uid);
        this.uniqQuery = uniqQuery.toString();

        // The timestamp is in epoch milliseconds and is taken after signing, so the hash does not
        // cover it.
        String ts = String.valueOf(System.currentTimeMillis());
        this.params.put("ts", ts);
        return this;
    }

    @Override
    public final String getType() {
        return "tr";
    }
}
