/*
 * Runs the example under Robolectric, the library's host here: `mvn -q test -Dtest=ExampleRun`.
 * It does what Android does for an app and Robolectric does not, starts the stand-in back end on
 * this machine, opens ExampleActivity, shows its window, clicks its buttons, taps the banner and
 * prints what the back end recorded.
 */
package net.syronix.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewRootImpl;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.syronix.FintezaService;
import net.syronix.finteza.api.request.RequestBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BackEndStub;

@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * Grants the manifest's permissions, gives the device an ANDROID_ID, lets bindService reach
     * FintezaService, starts the back end on 127.0.0.1 and points the library at it.
     */
    public static BackEndStub host() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a9c3b7d2e46");
        FintezaService service = Robolectric.setupService(FintezaService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FintezaService.class), service.onBind(null));
        BackEndStub stub = BackEndStub.start(0);
        RequestBuilder.BASE_HOST = stub.url();
        return stub;
    }

    /**
     * Shows or hides the activity's window, as the window manager does: Robolectric attaches it
     * with app visibility off, so views never hear that their window became visible.
     */
    public static void showWindow(Activity activity, boolean visible) {
        ((ViewRootImpl) activity.getWindow().getDecorView().getParent()).dispatchAppVisibility(visible);
    }

    /** Runs the main looper a frame at a time, as the app's main thread would, until done or maxMillis pass. */
    public static void runLoopers(long maxMillis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMillis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        BackEndStub stub = host();
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        showWindow(activity, true);
        runLoopers(10000, () -> stub.events.size() >= 3 && !stub.shows.isEmpty());
        activity.purchase.performClick();
        activity.share.performClick();
        activity.banner.imageView.performClick();
        Intent go = shadowOf(activity).getNextStartedActivity();
        runLoopers(10000, () -> stub.events.size() >= 5);

        System.out.println("\nThe back end recorded:");
        stub.registrations.forEach(r -> System.out.println("  registration of app " + r.get("id") + ", device " + r.get("fz_uniq")));
        for (Map<String, String> e : stub.events) {
            StringBuilder data = new StringBuilder();
            for (String key : new String[] {"category", "unit", "value", "channel", "plan", "gender", "age", "User-Agent"}) {
                if (e.containsKey(key)) data.append(' ').append(key).append('=').append(e.get(key));
            }
            System.out.println("  event '" + e.get("event") + "' by " + e.get("via") + ":" + data);
        }
        stub.lines.stream().filter(l -> l.matches("GET /(rq|si|sh|wh).*"))
                .forEach(l -> System.out.println("  banner request " + l));
        System.out.println("  banner tap opens " + (go == null ? "nothing" : go.getAction() + " " + go.getData()));
        stub.stop();
    }
}
