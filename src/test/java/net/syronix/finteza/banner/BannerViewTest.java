/*
 * Checks the banner view against the stub back end in an activity: the zone request, the image
 * fetch and sizing, the show report, the tap, web banners, XML attributes, rotation, a failed
 * request and the WebView pass-throughs. Each test adds a banner to an empty LinearLayout, calls
 * load, then shows the window, and waits with runLoopers until the stub records what it expects.
 */
package net.syronix.finteza.banner;

import static net.syronix.example.ExampleRun.runLoopers;
import static net.syronix.example.ExampleRun.showWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import net.syronix.example.ExampleRun;
import net.syronix.finteza.R;
import net.syronix.finteza.api.request.RequestBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.BackEndStub;

/**
 * Every test runs at xhdpi density, so sizes such as the 100-pixel height checked below are for
 * that density.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class BannerViewTest {
    private BackEndStub stub;
    private Activity activity;
    private LinearLayout layout;

    @Before
    public void setUp() throws Exception {
        // Starts a stub for this test and points the library at it before any banner is made.
        stub = ExampleRun.host();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new LinearLayout(activity);
        activity.setContentView(layout);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** Adds the banner to the screen and loads it before its window is shown, as the control expects. */
    private FintezaBannerView start(FintezaBannerView banner) {
        // The banner fills the width and wraps its height, so its height comes from what it loads.
        layout.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        banner.load();
        // Showing the window comes last, after load, which is what sends the zone request.
        showWindow(activity, true);
        return banner;
    }

    /**
     * Counts the stub's request lines that start with the given prefix.
     */
    private long lines(String start) {
        return stub.lines.stream().filter(l -> l.startsWith(start)).count();
    }

    /**
     * Starts a zone 101 banner and waits until the stub has recorded a show of it.
     */
    private FintezaBannerView shownImage() throws InterruptedException {
        FintezaBannerView banner = start(new FintezaBannerView(activity, "101", "shop.example"));
        runLoopers(10000, () -> !stub.shows.isEmpty());
        return banner;
    }

    @Test
    public void imageBannerIsRequestedShownSizedAndReported() throws Exception {
        FintezaBannerView banner = shownImage();

        // One zone request carries zone, site and device; the image is then fetched once from
        // /si/spring-sale.
        assertEquals(1, lines("GET /rq ids=101 ref=shop.example fz_uniq="));
        assertEquals(1, lines("GET /si/spring-sale "));
        assertNotNull(banner.imageView.getDrawable());
        assertEquals(100, banner.getLayoutParams().height);
        assertEquals("101", stub.shows.get(0).get("id"));
        // The uid issued with the zone answer must be the one in the show report, and the device
        // must be the banner storage's uid.
        assertTrue(stub.lines.contains("GET /rq ids=101 ref=shop.example fz_uniq="
                + banner.bannerState.storage.getOrCreateUid() + " -> banner spring-sale uid="
                + stub.shows.get(0).get("uid") + " (200)"));
    }

    @Test
    public void tapOpensTheGoUrl() throws Exception {
        FintezaBannerView banner = shownImage();
        // A tap on the image is expected to start an ACTION_VIEW activity on the go URL with the
        // banner's link, the impression's uid and the zone.
        banner.imageView.performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        Uri go = intent.getData();
        assertTrue(go.toString().startsWith(RequestBuilder.BASE_HOST + "go?"));
        assertEquals("https://shop.example/spring", go.getQueryParameter("link"));
        assertEquals(stub.shows.get(0).get("uid"), go.getQueryParameter("uid"));
        assertEquals("101", go.getQueryParameter("id"));
    }

    @Test
    public void webBannersLoadTheShowPageOrTheIframe() throws Exception {
        // Zone 102 is expected to load the show page with a query string, zone 103 its iframe URL
        // exactly, and a web banner is expected to have no image view.
        FintezaBannerView web = start(new FintezaBannerView(activity, "102", "shop.example"));
        FintezaBannerView frame = start(new FintezaBannerView(activity, "103", "shop.example"));
        runLoopers(10000, () -> web.webView != null && frame.webView != null);

        assertTrue(shadowOf(web.webView).getLastLoadedUrl().startsWith(RequestBuilder.BASE_HOST + "sh/news-block/?"));
        assertEquals(RequestBuilder.BASE_HOST + "sh/partner-frame/", shadowOf(frame.webView).getLastLoadedUrl());
        assertNull(web.imageView);
    }

    @Test
    public void xmlAttributesLeadToTheZoneRequest() throws Exception {
        // A banner made from XML attributes alone is expected to request its zone with the website
        // given there.
        start(new FintezaBannerView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.zoneId, "101")
                .addAttribute(R.attr.website, "xml.example")
                .build()));
        runLoopers(10000, () -> !stub.shows.isEmpty());

        assertEquals(1, lines("GET /rq ids=101 ref=xml.example "));
    }

    @Test
    public void zoneIsRequestedAgainOnlyAfterTheRotationTime() throws Exception {
        FintezaBannerView banner = new FintezaBannerView(activity, "101", "shop.example");
        // One second, stored as 1000 ms, set before start.
        banner.setRotationTime(1);
        start(banner);
        runLoopers(10000, () -> !stub.shows.isEmpty());
        // Set after start; the test expects the value to stay at 1000 ms.
        banner.setRotationTime(100);
        assertEquals(1000L, banner.bannerState.rotationTime);

        // Hiding and showing again within the rotation time must not request the zone again.
        showWindow(activity, false);
        runLoopers(200, () -> false);
        showWindow(activity, true);
        runLoopers(500, () -> false);
        assertEquals(1, lines("GET /rq"));

        // Once a full second has passed, the next hide and show must request the zone a second
        // time.
        Thread.sleep(1000);
        showWindow(activity, false);
        runLoopers(200, () -> false);
        showWindow(activity, true);
        runLoopers(10000, () -> lines("GET /rq") == 2);
        assertEquals(2, lines("GET /rq ids=101 "));
    }

    @Test
    public void failedRequestResetsTheBannerAndLoadRequestsAgain() throws Exception {
        // Zone 999 is unknown to the stub and gets 404; the test waits until the banner's status
        // is 1.
        FintezaBannerView banner = start(new FintezaBannerView(activity, "999", "shop.example"));
        runLoopers(10000, () -> lines("GET /rq") == 1 && banner.bannerState.status == 1);
        assertTrue(stub.lines.contains("GET /rq ids=999 -> unknown zone (404)"));
        assertEquals(1, banner.bannerState.status);

        // After a failed request, a new zone and another load are expected to request again.
        banner.setZoneId("101");
        banner.load();
        runLoopers(10000, () -> !stub.shows.isEmpty());
        assertEquals(1, lines("GET /rq ids=101 "));
    }

    @Test
    public void webViewPassThroughsReachTheWebBanner() throws Exception {
        // Before the web view exists, loadUrl and saveState are expected to do nothing and
        // getSettings to give null.
        FintezaBannerView banner = new FintezaBannerView(activity, "102", "shop.example");
        Bundle early = new Bundle();
        banner.loadUrl("http://127.0.0.1/none");
        banner.saveState(early);
        assertNull(banner.getSettings());
        assertTrue(early.isEmpty());

        start(banner);
        runLoopers(10000, () -> banner.webView != null);
        String page = RequestBuilder.BASE_HOST + "sh/news-block/";
        // Once the web view exists, loadUrl, setWebViewClient, getSettings, saveState and
        // restoreState are expected to reach it.
        banner.loadUrl(page);
        WebViewClient client = new WebViewClient();
        banner.setWebViewClient(client);
        shadowOf(banner.webView).pushEntryToHistory(page);
        Bundle state = new Bundle();
        banner.saveState(state);

        assertEquals(page, shadowOf(banner.webView).getLastLoadedUrl());
        assertSame(client, shadowOf(banner.webView).getWebViewClient());
        assertSame(banner.webView.getSettings(), banner.getSettings());
        assertFalse(state.isEmpty());
        shadowOf(banner.webView).pushEntryToHistory("http://127.0.0.1/other");
        // Restoring the saved state must bring back the saved page, though another entry was
        // pushed after saving.
        banner.restoreState(state);
        assertEquals(page, banner.webView.getUrl());
    }
}
