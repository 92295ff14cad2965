/*
 * Fills a "pi" request with the install referrer data held in the session: the app key, device id,
 * referrer string, install-begin and click times, and the uid, which also goes into uniqQuery.
 */
package net.syronix.finteza.api.request;

import androidx.annotation.NonNull;

public final class ReferrerRequest extends BaseRequest {
    public ReferrerRequest() {
        super(null);
    }

    @NonNull
    @Override
    public final String getType() {
        return "pi";
    }

    @NonNull
    @Override
    public final BaseRequest apply(RequestBuilder builder) {
        // uniqQuery is built first but assigned only at the end. If the uid is empty, it stays an
        // empty string.
        final StringBuilder uniqQuery = new StringBuilder();
        RequestBuilder.appendUniqParam(uniqQuery, builder.identity.getOrCreateUid());

        String id = builder.settings.appKey;
        this.params.put("id", id);

        String drm_id = builder.settings.deviceId;
        this.params.put("drm_id", drm_id);

        String referrer = builder.settings.referrer;
        this.params.put("utm_android_referrer", referrer);

        // The times pass through String.valueOf only, so they keep whatever unit the session
        // holds.
        String beginInstall = String.valueOf(builder.settings.installBeginTime);
        this.params.put("referrer_install", beginInstall);

        String referrerClick = String.valueOf(builder.settings.referrerClickTime);
        this.params.put("referrer_click", referrerClick);

        String uid = builder.identity.getOrCreateUid();
        this.params.put("fz_uniq", uid);

        this.uniqQuery = uniqQuery.toString();
        return this;
    }
}
