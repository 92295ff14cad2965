/*
 * Fills a "wh" request from a parsed banner: zone, banner keys, screen resolution, density, site
 * and check code. buildParams recognizes this type and adds no custom data, gender or age to it.
 */
package net.syronix.finteza.api.request;

import androidx.annotation.NonNull;

import net.syronix.finteza.banner.BannerInfo;
import net.syronix.finteza.banner.EmptyResponseHandler;

public final class BannerRequest extends BaseRequest {
    @NonNull public final BannerInfo banner;

    public BannerRequest(@NonNull BannerInfo banner,
                         @NonNull EmptyResponseHandler handler) {
        super(handler);
        this.banner = banner;
    }

    @NonNull
    @Override
    public final BaseRequest apply(RequestBuilder builder) {
        final BannerInfo banner = this.banner;
        this.params.put("id", banner.zoneId);
        this.params.put("a", banner.a);
        this.params.put("uid", banner.uid);
        this.params.put("v", banner.v);
        this.params.put("scr_res", banner.screenRes);
        // Density is sent only from 1.5 up, so 2.0 gives hdpi=2.0 and 1.0 sends nothing.
        // BannerInfo's show URL uses the same cutoff.
        if (banner.density >= 1.5f) {
            this.params.put("hdpi", String.valueOf(banner.density));
        }
        // A null website is sent as an empty ref rather than being omitted.
        this.params.put("ref", banner.website != null ? banner.website : "");
        this.params.put("ac", banner.ac);
        return this;
    }

    @NonNull
    @Override
    public final String getType() {
        return "wh";
    }
}
