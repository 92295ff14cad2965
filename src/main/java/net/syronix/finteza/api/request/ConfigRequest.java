/*
 * Fills a config request of type "rq" with the stored uid, the tracking id and the device's
 * current time-zone offset. Only apply sets uniqQuery and these params, so it must run before the
 * request is turned into a URL.
 */
package net.syronix.finteza.api.request;

import java.util.Calendar;
import java.util.TimeZone;

import net.syronix.finteza.banner.BannerResponseHandler;

public final class ConfigRequest extends BaseRequest {
    public ConfigRequest(BannerResponseHandler handler) {
        super(handler);
    }

    @Override
    public final BaseRequest apply(RequestBuilder builder) {
        StringBuilder uniqQuery = new StringBuilder();
        RequestBuilder.appendUniqParam(uniqQuery, builder.identity.getOrCreateUid());
        this.uniqQuery = uniqQuery.toString();

        final String ids = this.params.get("ids");
        this.params.put("ids", ids);

        String uid = builder.identity.getOrCreateUid();
        this.params.put("fz_uniq", uid);

        final String ref = builder.settings.trackingId;
        this.params.put("ref", ref);

        TimeZone tz = TimeZone.getDefault();
        // The offset is in minutes and includes daylight saving at the current instant: getOffset
        // returns milliseconds, so UTC+3 gives 10800000 / 60000 = 180.
        String tz_offset = String.valueOf(tz.getOffset(Calendar.getInstance(tz).getTimeInMillis()) / 60000);
        this.params.put("tz_offset", tz_offset);
        return this;
    }

    @Override
    public final String getType() {
        return "rq";
    }
}
