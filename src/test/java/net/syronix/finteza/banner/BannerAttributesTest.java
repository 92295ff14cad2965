/*
 * Checks that the banner view's XML attributes fill its state: zoneId and website as given, and
 * rotationTime given in seconds stored in milliseconds, so 30 becomes 30000.
 */
package net.syronix.finteza.banner;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;

import net.syronix.finteza.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerAttributesTest {
    @Test
    public void xmlAttributesGiveZoneWebsiteAndRotationTime() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.zoneId, "zone-1")
                .addAttribute(R.attr.website, "example.org")
                .addAttribute(R.attr.rotationTime, "30")
                .build();
        FintezaBannerView view = new FintezaBannerView(activity, attrs);
        assertEquals("zone-1", view.bannerState.zoneId);
        assertEquals("example.org", view.bannerState.website);
        assertEquals(30000L, view.bannerState.rotationTime);

        AttributeSet noRotation = Robolectric.buildAttributeSet().addAttribute(R.attr.zoneId, "zone-2").build();
        // Without a rotation time the view is expected to use 600000 ms, that is 600 seconds.
        assertEquals(600000L, new FintezaBannerView(activity, noRotation).bannerState.rotationTime);
    }
}
