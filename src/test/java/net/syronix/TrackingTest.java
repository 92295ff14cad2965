/*
 * Drives the tracking API end to end under Robolectric against a BackEndStub on this machine. Each
 * test starts from a null instance, the EVENTS log level, a new stub and an app initialized as
 * "Shop". It then calls the static Finteza methods, waits with runLoopers until the stub has
 * recorded enough, and checks the registrations, events, request lines and log lines gathered
 * there. Event names reach the back end prefixed with the app name given to initialize, so "Open"
 * is recorded as "Shop Open".
 */
package net.syronix;

import static net.syronix.example.ExampleRun.runLoopers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.syronix.example.ExampleRun;
import net.syronix.finteza.api.request.RequestBuilder;
import net.syronix.finteza.service.SessionInfo;
import net.syronix.finteza.tracking.InstallReferrerListener;
import net.syronix.finteza.util.LogUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.BackEndStub;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private BackEndStub stub;

    @Before
    public void setUp() throws Exception {
        // a new process of the app: no instance yet, default log level
        Finteza.instance = null;
        SessionInfo.logLevel = LogUtil.LogLevel.EVENTS;
        // Each test gets its own stub on a port the system picks, and BASE_HOST is pointed at it
        // before initialize, so no request of one test can reach another test's stub.
        stub = ExampleRun.host();
        Finteza.initialize(RuntimeEnvironment.getApplication(), "app-key", "site.example", "Shop");
    }

    @After
    public void tearDown() {
        // The guard covers runs where no service was set; shutdownNow stops the service's
        // scheduler so none of its queued sends runs once this test's stub has stopped.
        if (Finteza.instance.service != null) {
            Finteza.instance.service.scheduler.shutdownNow();
        }
        stub.stop();
    }

    /**
     * Copies the recorded event names in arrival order, which the tests compare with the order in
     * which events were made.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        // The stub's server threads add events while this runs, so the copy is taken under the
        // list's lock.
        synchronized (stub.events) {
            stub.events.forEach(e -> names.add(e.get("event")));
        }
        return names;
    }

    /**
     * Waits up to 10 seconds for an event with this name and returns the first one recorded; it
     * also serves the tests as a barrier before they check what came before it.
     */
    private Map<String, String> event(String name) throws InterruptedException {
        runLoopers(10000, () -> names().contains(name));
        // Iterating a synchronized list with for-each needs its lock held, since the stub's
        // threads may add to it meanwhile.
        synchronized (stub.events) {
            for (Map<String, String> e : stub.events) {
                if (name.equals(e.get("event"))) return e;
            }
        }
        // Failing with the names seen so far shows what did arrive when the wait ran out.
        throw new AssertionError(name + " not recorded; got " + names());
    }

    /**
     * Searches the messages Robolectric captured under the library's log tag for the given text.
     */
    private boolean logged(String text) {
        return ShadowLog.getLogsForTag(LogUtil.FINTEZA_TAG).stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void activateRegistersTheDeviceAndStartsTheSession() throws Exception {
        // Activate alone is expected to yield exactly two events, install finish then session
        // start, after one registration.
        Finteza.activate();
        event("Shop Session Start");

        assertEquals(1, stub.registrations.size());
        assertEquals("app-key", stub.registrations.get(0).get("id"));
        // The registered device must be the same id that getUniq gives for this application.
        assertEquals(Finteza.getUniq(RuntimeEnvironment.getApplication()), stub.registrations.get(0).get("fz_uniq"));
        assertEquals(List.of("Shop Install Finish", "Shop Session Start"), names());
    }

    /**
     * Events made before activate are expected to be held and then sent, together with the two
     * events of activate, in one signed POST to /trs, in the order they were made.
     */
    @Test
    public void eventsBeforeActivateArriveInOrderInOneSignedBatch() throws Exception {
        Finteza.event("Open");
        Finteza.event("Search", Collections.singletonMap("query", "shoes"));
        Finteza.event("Buy", "shop", "USD", "9.99");
        Finteza.event("Rate", "shop", "stars", "5", Collections.singletonMap("item", "42"));
        Finteza.activate();
        event("Shop Session Start");

        assertEquals(List.of("Shop Open", "Shop Search", "Shop Buy", "Shop Rate", "Shop Install Finish",
                "Shop Session Start"), names());
        assertTrue(stub.events.stream().allMatch(e -> "POST /trs".equals(e.get("via"))));
        // Exactly one /trs request line means all six events went in a single batch.
        assertEquals(1, stub.lines.stream().filter(l -> l.startsWith("POST /trs")).count());
        assertEquals("shoes", event("Shop Search").get("query"));
        Map<String, String> buy = event("Shop Buy");
        // The four-argument form fills category, unit and value, in that order.
        assertEquals("shop|USD|9.99", buy.get("category") + "|" + buy.get("unit") + "|" + buy.get("value"));
        Map<String, String> rate = event("Shop Rate");
        // The five-argument form adds the map's entries as fields of the event beside unit and
        // value.
        assertEquals("stars|5|42", rate.get("unit") + "|" + rate.get("value") + "|" + rate.get("item"));
    }

    /**
     * A sending period of 0 is expected to send every event by its own GET to /tr, the one made
     * before activate included.
     */
    @Test
    public void zeroPeriodSendsEachEventAloneByGet() throws Exception {
        Finteza.setSendingPeriod(0);
        Finteza.event("Early");
        Finteza.activate();
        event("Shop Session Start");
        Finteza.event("Tap");

        Map<String, String> tap = event("Shop Tap");
        assertEquals("GET /tr", tap.get("via"));
        // Each such GET carries its signature as the signc parameter.
        assertNotNull(tap.get("signc"));
        assertEquals(List.of("Shop Early", "Shop Install Finish", "Shop Session Start", "Shop Tap"), names());
        assertTrue(stub.events.stream().allMatch(e -> "GET /tr".equals(e.get("via"))));
    }

    /**
     * With period 0, twenty events made at once must give 20 + 2 = 22 recorded events and still
     * only one registration.
     */
    @Test
    public void zeroPeriodRunsTakeTurnsSoOneRegistrationIsMadeAndNoEventIsLost() throws Exception {
        Finteza.setSendingPeriod(0);
        Finteza.activate();
        // Waits until the instance's state reaches 3 before the burst.
        runLoopers(10000, () -> Finteza.instance.state == 3);
        for (int i = 0; i < 20; i++) {
            Finteza.event("Tap " + i);
        }

        runLoopers(10000, () -> names().size() >= 22);
        // Runs the full 300 ms so any late duplicate event or registration would still show up in
        // the counts.
        runLoopers(300, () -> false);
        assertEquals(1, stub.registrations.size());
        assertEquals(22, names().size());
        assertTrue(names().contains("Shop Tap 19"));
    }

    /**
     * User data set before activate travels with the session start event; gender FEMALE arrives as
     * "2" and an age of 0 is left out.
     */
    @Test
    public void userDataTravelsWithTheEvents() throws Exception {
        Finteza.setUserProperty("plan", "gold");
        Finteza.setUserGender(Gender.FEMALE);
        Finteza.setUserAge(0);
        Finteza.setUserAgent("ShopApp");
        Finteza.setSendingPeriod(100);
        Finteza.activate();

        Map<String, String> start = event("Shop Session Start");
        assertEquals("gold", start.get("plan"));
        assertEquals("2", start.get("gender"));
        assertFalse(start.containsKey("age"));
        // The user agent given is expected at the start of the User-Agent header, followed by
        // "Android ".
        assertTrue(start.get("User-Agent").startsWith("ShopApp Android "));

        // An age set after activate is expected in events made later.
        Finteza.setUserAge(27);
        Finteza.event("Later");
        assertEquals("27", event("Shop Later").get("age"));
    }

    /**
     * An event made while tracking is off is expected never to be sent; waiting for the event made
     * after tracking is on again gives the dropped one time to show up.
     */
    @Test
    public void trackingOffDropsEventsAndOnSendsAgain() throws Exception {
        Finteza.setSendingPeriod(100);
        Finteza.activate();
        event("Shop Session Start");

        Finteza.setTracking(false);
        Finteza.event("Hidden");
        Finteza.setTracking(true);
        Finteza.event("Shown");

        event("Shop Shown");
        assertFalse(names().contains("Shop Hidden"));
    }

    /**
     * At the EVENTS level set in setUp no HTTP exchange is logged; after addLogging with ALL, the
     * GET to /tr and its 200 answer are.
     */
    @Test
    public void httpExchangesAreLoggedOnlyWithLoggingAll() throws Exception {
        Finteza.setSendingPeriod(100);
        Finteza.activate();
        event("Shop Session Start");
        assertFalse(logged("[HTTP Response] Code: 200"));

        Finteza.addLogging(LogUtil.LogLevel.ALL);
        Finteza.event("Logged");
        event("Shop Logged");
        // The response line may be logged after the stub has recorded the event, so it is waited
        // for on its own.
        runLoopers(10000, () -> logged("[HTTP Response] Code: 200"));
        assertTrue(logged("[HTTP GET Request] Url: " + RequestBuilder.BASE_HOST + "tr?"));
        assertTrue(logged("[HTTP Response] Code: 200"));
    }

    /** The client double hands the listener what Google Play would. */
    private static final class ReferrerClientDouble extends InstallReferrerClient {
        /**
         * Values that getInstallReferrer hands out; each test fills them before calling the
         * listener.
         */
        final Bundle details = new Bundle();
        boolean ended;

        /**
         * Ready until endConnection is called, and ended lets a test check that the listener
         * closed the connection.
         */
        @Override public boolean isReady() { return !ended; }
        /**
         * Does nothing: the tests call onInstallReferrerSetupFinished themselves instead of
         * waiting for a connection.
         */
        @Override public void startConnection(InstallReferrerStateListener listener) { }
        @Override public void endConnection() { ended = true; }
        @Override public ReferrerDetails getInstallReferrer() { return new ReferrerDetails(details); }
    }

    /** Stops the first registration, so that the referrer's session start is the one that registers. */
    private FintezaService activateUnregistered() throws InterruptedException {
        // While this is set the stub answers /pi with 500 and records no registration.
        stub.registrationsFail = true;
        Finteza.activate();
        // Waits until the failed /pi attempt has been answered, so the next registration is the
        // one the test checks.
        runLoopers(10000, () -> stub.lines.stream().anyMatch(l -> l.startsWith("POST /pi")));
        // Cleared so the next registration attempt succeeds.
        stub.registrationsFail = false;
        return Finteza.instance.service;
    }

    /**
     * An OK referrer response is expected to end the client connection, store the click time in
     * the config and put the referrer and both timestamps into the registration made for the next
     * session start.
     */
    @Test
    public void installReferrerGoesIntoTheSessionAndTheRegistration() throws Exception {
        FintezaService service = activateUnregistered();
        ReferrerClientDouble client = new ReferrerClientDouble();
        client.details.putString("install_referrer", "utm_source=mail&utm_campaign=spring");
        client.details.putLong("referrer_click_timestamp_seconds", 1700000000L);
        client.details.putLong("install_begin_timestamp_seconds", 1700000100L);

        // The listener is built by hand over the bound service, the double and a ReferrerHolder on
        // the service's send task, then told the setup finished with OK.
        new InstallReferrerListener(service, client, new ReferrerHolder(service.sendTask))
                .onInstallReferrerSetupFinished(InstallReferrerClient.InstallReferrerResponse.OK);
        event("Shop Session Start");

        assertTrue(client.ended);
        assertEquals(1700000000L, service.config.referrerClickTime);
        // The first recorded registration is the one that followed the referrer, since the earlier
        // attempt failed and the stub records only successful ones.
        Map<String, String> pi = stub.registrations.get(0);
        assertEquals("utm_source=mail&utm_campaign=spring", pi.get("utm_android_referrer"));
        assertEquals("1700000000", pi.get("referrer_click"));
        assertEquals("1700000100", pi.get("referrer_install"));
    }

    /**
     * With FEATURE_NOT_SUPPORTED and the Play Store package as installer, the registration is
     * expected to carry the google-play organic source and a click time of 0.
     */
    @Test
    public void referrerFeatureNotSupportedSendsTheInstallerAsSource() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The installer is set before activate so it is in place when the registration is made.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        FintezaService service = activateUnregistered();

        new InstallReferrerListener(service, new ReferrerClientDouble(), new ReferrerHolder(service.sendTask))
                .onInstallReferrerSetupFinished(InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED);
        event("Shop Session Start");

        Map<String, String> pi = stub.registrations.get(0);
        assertEquals("utm_source=google-play&utm_medium=organic", pi.get("utm_android_referrer"));
        assertEquals("0", pi.get("referrer_click"));
    }

    /**
     * A client that never connected, answering SERVICE_UNAVAILABLE, is expected only to produce
     * the "Service not connected" log line; logging ALL is switched on first so that line is
     * written.
     */
    @Test
    public void referrerServiceUnavailableWithoutAConnectionIsOnlyLogged() throws Exception {
        Finteza.addLogging(LogUtil.LogLevel.ALL);
        FintezaService service = activateUnregistered();
        InstallReferrerClient client = InstallReferrerClient.newBuilder(RuntimeEnvironment.getApplication()).build();

        new InstallReferrerListener(service, client, new ReferrerHolder(service.sendTask))
                .onInstallReferrerSetupFinished(InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE);

        assertTrue(logged("Service not connected"));
    }

    /**
     * With a 300 ms period, an event held across a failed registration is expected not to be sent;
     * the next run registers once and then sends it ahead of the install and session events.
     */
    @Test
    public void failedRegistrationSendsNothingAndTheNextRunRegistersAgain() throws Exception {
        Finteza.setSendingPeriod(300);
        Finteza.event("Waiting");
        activateUnregistered();
        // 100 ms is within the 300 ms period, so nothing should have reached the stub yet.
        Thread.sleep(100);
        assertTrue(stub.events.isEmpty());

        event("Shop Waiting");
        assertEquals(1, stub.registrations.size());
        assertEquals(List.of("Shop Waiting", "Shop Install Finish", "Shop Session Start"), names());
    }

    /**
     * With ACCESS_NETWORK_STATE denied, activate is expected to send nothing: the config stays
     * empty, the state stays at 1 and the one event made waits in pendingRequests.
     */
    @Test
    public void withoutPermissionsActivateBindsNothingAndEventsWait() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
        // The instance made in setUp is dropped so initialize runs again after the permission is
        // denied.
        Finteza.instance = null;
        Finteza.initialize(app, "app-key", "site.example", "Shop");
        Finteza.event("Held");
        Finteza.activate();
        // Runs the full 300 ms so any request that would be sent has time to reach the stub.
        runLoopers(300, () -> false);

        assertTrue(Finteza.instance.config.params.isEmpty());
        assertEquals(1, Finteza.instance.state);
        assertEquals(1, Finteza.instance.pendingRequests.size());
        assertTrue(stub.lines.isEmpty());
    }

    /**
     * A device the back end no longer knows has its events refused with 403; each refusal is
     * expected to be logged, and later events are still sent, not held back.
     */
    @Test
    public void refusedEventsAreReportedAndSendingGoesOn() throws Exception {
        Finteza.addLogging(LogUtil.LogLevel.ALL);
        Finteza.setSendingPeriod(100);
        Finteza.activate();
        event("Shop Session Start");

        // a back end that lost the device's registration refuses its events
        stub.stop();
        // The new stub has issued no token to this device, so every signed event is refused.
        stub = BackEndStub.start(0);
        RequestBuilder.BASE_HOST = stub.url();
        Finteza.event("Lost");
        // Waiting for the first request before making the second keeps the two events in separate
        // requests, so two refusals are counted.
        runLoopers(10000, () -> stub.lines.size() >= 1);
        Finteza.event("Also lost");
        runLoopers(10000, () -> stub.lines.size() >= 2 && logged("Operation failed. Code: 403"));

        assertEquals(2, stub.lines.stream().filter(l -> l.endsWith("-> refused (403)")).count());
        assertTrue(stub.events.isEmpty());
        assertTrue(logged("Operation failed. Code: 403"));
    }
}
