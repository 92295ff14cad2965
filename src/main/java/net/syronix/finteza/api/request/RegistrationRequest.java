/*
 * Builds the "rq" registration request. It sets the cookie from the unique id and copies the "ids"
 * param, unique id, ref and the device's current time-zone offset in minutes into params, then
 * returns itself.
 */
package net.syronix.finteza.api.request;

import android.text.TextUtils;

import java.util.Calendar;
import java.util.TimeZone;

import net.syronix.finteza.banner.BannerContext;

public final class RegistrationRequest extends ApiRequest {

    public RegistrationRequest(BannerContext requestHandler) {
        super(requestHandler);
    }

    @Override
    public String getType() {
        return "rq";
    }

    @Override
    public ApiRequest build(RequestBuilder data) {
        // build payload
        final StringBuilder cookies = new StringBuilder();
        String value = data.uniqueIds.getUniqueId();
        String name = "_fz_uniq";
        // An empty or null unique id leaves the cookie as an empty string.
        if (!TextUtils.isEmpty(value)) {
            if (cookies.length() > 0) {
                cookies.append(';');
            }
            cookies.append(name).append('=').append(value);
        }
        cookie = cookies.toString();

        String accountId = getParam("ids");
        // This reads "ids" and stores the same value back, so the param keeps whatever the caller
        // put there.
        params.put("ids", accountId);

        String uniqueUrl = data.uniqueIds.getUniqueId();
        params.put("fz_uniq", uniqueUrl);

        String title = data.service.ref;
        params.put("ref",title);

        TimeZone tz = TimeZone.getDefault();
        Calendar cal = Calendar.getInstance(tz);
        // getOffset includes daylight saving at this moment. For example, 10800000 ms divided by
        // 60000 gives 180 minutes.
        int tzOffset = tz.getOffset(cal.getTimeInMillis()) / 60000; // in minutes
        params.put("tz_offset", String.valueOf(tzOffset));

        return this;
    }

}
