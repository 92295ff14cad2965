/*
 * Checks BannerInfo's parsing of the banner script and the URLs it builds, using bodies shaped
 * like the back end's zone answer.
 */
package net.syronix.finteza.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerInfoTest {
    private static BannerInfo info(String banner, float density) {
        // Wraps one banner object in the script text the parser cuts, with zone "7", a fixed site,
        // a 640x960 screen and device "u1".
        return new BannerInfo("7", "shop.example", "fz.response({\"b\":[" + banner + "]})})();", "640x960", density, "u1");
    }

    @Test
    public void formatBitsDecideWhatIsAnImage() {
        assertTrue(info("{\"name\":\"n\"}", 1f).isImage());
        assertTrue(info("{\"name\":\"n\",\"format\":4}", 1f).isImage());
        assertFalse(info("{\"name\":\"n\",\"format\":8}", 1f).isImage());
        assertFalse(info("{\"name\":\"n\",\"format\":17}", 1f).isImage());
        // a banner without a name is a parse error: the defaults stay
        BannerInfo broken = info("{\"format\":1,\"h\":50}", 1f);
        assertFalse(broken.isImage());
        assertNull(broken.name);
        assertEquals(0, broken.height);
        // so does a body without the script's wrapper, such as an error page
        BannerInfo page = new BannerInfo("7", "shop.example", "<html>Service unavailable</html>", "640x960", 1f, "u1");
        assertFalse(page.isImage());
        assertNull(page.name);
    }

    @Test
    public void urlsCarryDensityFromOneAndAHalfAndAlwaysLinkAndScreen() {
        // Density 1 is expected to give no hdpi parameter and 1.5 to give "1.5"; the link
        // parameter is always present, empty when the banner has none, and scr_res carries the
        // screen.
        Uri low = Uri.parse(info("{\"name\":\"n\",\"uid\":\"i9\"}", 1f).getShowUrl());
        Uri high = Uri.parse(info("{\"name\":\"n\",\"format\":8}", 1.5f).getShowUrl());
        assertNull(low.getQueryParameter("hdpi"));
        assertEquals("1.5", high.getQueryParameter("hdpi"));
        assertEquals("", low.getQueryParameter("link"));
        assertEquals("640x960", low.getQueryParameter("scr_res"));
        // Image banners are fetched from /si/NAME and other banners from /sh/NAME/ with a trailing
        // slash.
        assertEquals("/si/n", low.getPath());
        assertEquals("/sh/n/", high.getPath());

        // The go URL is expected to carry v as "1" even where the banner's own v is "3", the
        // banner's uid and the device given to the constructor.
        Uri go = Uri.parse(info("{\"name\":\"n\",\"uid\":\"i9\",\"v\":\"3\"}", 1f).getGoUrl());
        assertEquals("1", go.getQueryParameter("v"));
        assertEquals("i9", go.getQueryParameter("uid"));
        assertEquals("u1", go.getQueryParameter("fz_uniq"));
    }
}
