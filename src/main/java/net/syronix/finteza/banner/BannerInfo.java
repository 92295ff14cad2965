/*
 * Parses a banner response script and builds the URLs for showing and following the banner. The
 * constructor cuts the JSON object out of the text between "response({" and "})})", reads the
 * first entry of its "b" array, and decides from the format bits whether the banner is an image.
 * getShowUrl and getGoUrl then combine those fields with the screen data passed in. Fields keep
 * their defaults when parsing fails.
 */
package net.syronix.finteza.banner;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import net.syronix.finteza.api.request.RequestBuilder;
import net.syronix.finteza.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerInfo {
    public String zoneId;
    public String name;
    public String uid;
    public int width;
    public int height;

    public String website;
    // values of the response keys "a", "s" and "v"
    public String a;
    public String v;
    public String link;
    public float density;
    public String screenRes;
    public String ac;
    public String s;
    @Nullable public String html;
    @Nullable public String iframe;

    /**
     * The uid passed in by the caller, appended to both URLs when it is not empty. It is separate
     * from uid, which comes from the response.
     */
    public final String fzUniq;

    /**
     * True only when parsing reached the format step and neither bit 8 nor bit 16 is set.
     */
    public final boolean image;
    public int format;


    public BannerInfo(String zoneId, String website, String html, String screenRes, float density, String fzUniq) {
        this.zoneId = zoneId;
        this.density = density;
        this.screenRes = screenRes;
        this.website = website;
        this.fzUniq = fzUniq;

        String PREFIX = "response({";
        String POSTFIX = "})})";
        int prefixIndex = html.indexOf(PREFIX);
        int postfixIndex = html.indexOf(POSTFIX);
        boolean imageFormat = false;
        try {
            // keep the braces of the JSON object
            String json = html.substring(prefixIndex + PREFIX.length() - 1, postfixIndex + 1);
            JSONObject object = new JSONObject(json);
            JSONArray banners = object.getJSONArray("b");
            // Only the first banner in the "b" array is used. getString makes a missing name a
            // parse error, while the other keys fall back to empty or zero.
            JSONObject banner = banners.getJSONObject(0);
            name = banner.getString("name");

            a = banner.optString("a");
            s = banner.optString("s");
            v = banner.optString("v");
            height = banner.optInt("h");
            width = banner.optInt("w");
            iframe = banner.optString("iframe");
            uid = banner.optString("uid");
            link = banner.optString("link");

            // A missing format counts as 1, which marks an image. A format of 8 or 24 marks a
            // non-image, while 1 or 4 marks an image.
            format = banner.optInt("format", 1);
            imageFormat = (format & 8) == 0 && (format & 0x10) == 0;

        } catch (JSONException | StringIndexOutOfBoundsException e) {
            // A body without the wrapper text, such as an error page, also keeps the defaults.
            LogUtil.error("Banner JSON parse error. " + e.getMessage());
        }

        this.image = imageFormat;

        long tm = System.currentTimeMillis();
        // Each instance gets a fresh check code: the current milliseconds followed by a random
        // number from 0 to 32766, so 1000 and 512 give "1000512".
        ac = String.valueOf(tm) + String.valueOf((int) (Math.random() * 32767));
    }

    public boolean isImage() {
        return image;
    }

    public boolean isFrame() {
        return !TextUtils.isEmpty(iframe);
    }

    /**
     * Image banners use path "si" and others "sh". The banner name is appended as the last path
     * segment, and non-images also get a trailing slash.
     */
    public String getShowUrl() {
        Uri.Builder url = Uri.parse(RequestBuilder.BASE_HOST).buildUpon()
                .appendPath(image ? "si" : "sh");

        if (!TextUtils.isEmpty(zoneId)) {
            url.appendQueryParameter("id", zoneId);
        }
        if (!TextUtils.isEmpty(a)) {
            url.appendQueryParameter("a", a);
        }
        if (!TextUtils.isEmpty(s)) {
            url.appendQueryParameter("s", s);
        }
        if (!TextUtils.isEmpty(v)) {
            url.appendQueryParameter("v", v);
        }
        if (!TextUtils.isEmpty(uid)) {
            url.appendQueryParameter("uid", uid);
        }
        // Unlike the optional keys above, link and scr_res are always appended, even when empty.
        url.appendQueryParameter("link", link);
        url.appendQueryParameter("scr_res", screenRes);
        if (density >= 1.5f) {
            url.appendQueryParameter("hdpi", String.valueOf(density));
        }
        url.appendQueryParameter("ref", website != null ? website : "");
        // The site goes under both "ref" and "r".
        url.appendQueryParameter("r", website != null ? website : "");
        url.appendQueryParameter("ac", ac);
        url.appendQueryParameter("w", String.valueOf(width));
        url.appendQueryParameter("h", String.valueOf(height));
        // Uri.Builder keeps path and query separate, so this segment still comes before the query
        // in the result.
        url.appendPath(name);
        if (!image) {
            url.appendPath("");
        }

        if (!TextUtils.isEmpty(fzUniq)) {
            url.appendQueryParameter("fz_uniq", fzUniq);
        }
        return url.toString();
    }

    /**
     * The click URL always carries v=1 instead of the banner's v value, and it gets a newly
     * generated check code rather than the stored ac.
     */
    public String getGoUrl() {
        Uri.Builder url = Uri.parse(RequestBuilder.BASE_HOST).buildUpon()
                .appendPath("go");

        url.appendQueryParameter("v", "1");
        if (!TextUtils.isEmpty(link)) {
            url.appendQueryParameter("link", link);
        }
        if (!TextUtils.isEmpty(a)) {
            url.appendQueryParameter("a", a);
        }
        if (!TextUtils.isEmpty(s)) {
            url.appendQueryParameter("s", s);
        }
        if (!TextUtils.isEmpty(uid)) {
            url.appendQueryParameter("uid", uid);
        }
        url.appendQueryParameter("scr_res", screenRes);
        url.appendQueryParameter("ref", website != null ? website : "");
        if (!TextUtils.isEmpty(zoneId)) {
            url.appendQueryParameter("id", zoneId);
        }
        long tm = System.currentTimeMillis();
        String ac = String.valueOf(tm) + String.valueOf((int) (Math.random() * 32767));
        url.appendQueryParameter("ac", ac);

        if (!TextUtils.isEmpty(fzUniq)) {
            url.appendQueryParameter("fz_uniq", fzUniq);
        }
        return url.toString();
    }
}
