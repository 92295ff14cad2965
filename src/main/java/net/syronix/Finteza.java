/*
 * Static entry point to the analytics client. initialize creates one shared Finteza holding a
 * SessionInfo built from the app key, secret and referrer, and the setters write user data and
 * options into that SessionInfo. activate binds FintezaService. Each event becomes a
 * SignedEventRequest passed to enqueue, which keeps it in pendingRequests until FintezaConnection
 * has bound the service and moved the buffer into the service queue; after that it offers events
 * straight to that queue. The state field carries this hand-off, so initialize must come before
 * any other call and activate before events can leave the device.
 */
package net.syronix;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import net.syronix.finteza.api.request.SignedEventRequest;
import net.syronix.finteza.ecommerce.EcommerceBase;
import net.syronix.finteza.service.SessionInfo;
import net.syronix.finteza.util.LogUtil;
import net.syronix.finteza.util.SecureStorage;

public class Finteza
{
    public final Context context;
    public final SessionInfo config;
    /**
     * Set only by FintezaConnection once the bind completes and null until then, which is why
     * enqueue touches it only in state 3.
     */
    public FintezaService service;

    /**
     * Holds requests made while binding or before activation; FintezaConnection copies them into
     * the service queue and then clears this one.
     */
    public final LinkedBlockingQueue pendingRequests;

    // 1: not activated, 2: binding to FintezaService, 3: connected
    public volatile int state = 1;
    /**
     * Written only by initialize, so a second initialize call keeps the first instance along with
     * its keys.
     */
    public static volatile Finteza instance;

    public Finteza(Context context, SessionInfo config)
    {
        this.context = context;
        this.config = config;

        pendingRequests = new LinkedBlockingQueue();
    }

    /**
     * Returns null with a logged warning when initialize has not yet succeeded; every static
     * method below checks for that null and then does nothing.
     */
    public static Finteza getInstance()
    {
        if (instance == null)
        {
            LogUtil.warning("Finteza SDK not initialized: call Finteza.initialize(...) at start of application");
        }

        return instance;
    }

    public final synchronized void enqueue(SignedEventRequest request)
    {
        // config.trackingEnabled is the flag written by setTracking; when it is false the request
        // is dropped, not buffered.
        if (!config.trackingEnabled)
        {
            return;
        }

        if (state == 3)
        {
            service.requestQueue.offer(request);

            // A zero period makes each event run the send task at once; with a period above zero
            // the event waits in the queue for the next scheduled run.
            if (service.config.sendingPeriod == 0L)
            {
                service.scheduler.execute(service.sendTask);
            }
        }
        else if (state == 2 || state == 1)
        {
            pendingRequests.add(request);
        }
    }

    public static void initialize(Context context, String appKey, String appSecret, String referrer)
    {
        if (context == null)
        {
            // A null context only logs, so instance stays null and later calls remain no-ops.
            LogUtil.warning("Finteza SDK not initialized: first param can't be null");
        }
        else if (instance == null)
        {
            instance = new Finteza(context, new SessionInfo(context, appKey, appSecret, referrer));
        }
    }

    public static void event(String eventName) {
        Finteza finteza = getInstance();

        if (finteza != null) {
            SignedEventRequest request = new SignedEventRequest();
            request.params.put("event", eventName);
            finteza.enqueue(request);
            // The request has already been offered or buffered at this point; in state 1 it stays
            // in pendingRequests until activate binds the service, which is why the warning asks
            // for activate.
            if (getInstance().state == 1) {
                LogUtil.warning("[event] cannot send event '" + eventName + "': call the 'activate' method first");
            }
        }
    }

    public static void event(String eventName, Map<String, String> eventParams) {
        event(eventName, null, null, null, eventParams);
    }

    public static void event(String eventName, String category, String unit, String value) {
        event(eventName, category, unit, value, null);
    }

    public static void event(String eventName, String category, String unit, String value, Map<String, String> eventParams) {
        Finteza finteza = Finteza.getInstance();

        if (finteza != null) {
            SignedEventRequest request = new SignedEventRequest();
            request.params.put("event", eventName);
            request.params.put("category", category);
            request.params.put("unit", unit);
            request.params.put("value", value);

            // Free-form parameters travel in bodyParams, apart from the four fixed keys in params,
            // which are put even when null.
            if (eventParams != null) {
                request.bodyParams = eventParams;
            }

            finteza.enqueue(request);

            if (Finteza.getInstance().state == 1) {
                LogUtil.warning("[event] cannot send event '" + eventName + "': call the 'activate' method first");
            }
        }
    }

    public static void setUserProperty(String key, String value) {
        Finteza finteza = getInstance();

        if (finteza != null) {
            finteza.config.customData.put(key, value);
        }
    }

    public static void setUserGender(Gender value) {
        Finteza finteza = getInstance();

        if (finteza != null) {
            finteza.config.gender = value;
        }
    }

    public static void setTracking(boolean enabled) {
        Finteza finteza = getInstance();

        if (finteza != null) {
            finteza.config.trackingEnabled = enabled;
        }
    }

    public static void setUserAge(int age) {
        Finteza finteza = getInstance();

        if (finteza != null) {
            // The age is stored without any range check.
            finteza.config.age = age;
        }
    }

    /**
     * Needs no initialize call, since it reads the id from a SecureStorage built on the given
     * context.
     */
    public static String getUniq(Context context) {
        return new SecureStorage(context).getOrCreateUid();
    }

    public static void setUserAgent(String value) {
        Finteza finteza = getInstance();

        if (finteza != null) {
            finteza.config.userAgent = value;
        }
    }

    public static void activate() {
        Finteza finteza = getInstance();

        // Binding happens only when config.started is true and only once; otherwise state is left
        // unchanged and no service is bound, so a second call makes no second pool or queue.
        if (finteza == null || !finteza.config.started || finteza.state != 1) {
            return;
        }

        // State 2 is set before bindService, so events sent while the bind is pending go to
        // pendingRequests.
        finteza.state = 2;

        Intent intent = new Intent(finteza.context, FintezaService.class);
        FintezaConnection connection = new FintezaConnection(finteza);
        // BIND_AUTO_CREATE creates the service if it is not running, and
        // FintezaConnection.onServiceConnected finishes the setup.
        finteza.context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public static void setSessionInterval(long value) {
        // The interval is ignored; only the initialization check remains
        getInstance();
    }

    public static void setSendingPeriod(long value) {
        Finteza finteza = getInstance();

        if (finteza != null) {
            // The connection reads this value only once, to schedule the send task, so it must be
            // set before activate to change that period; enqueue reads it for every event to
            // decide on an immediate send.
            finteza.config.sendingPeriod = value;
        }
    }

    public static void addLogging(int logLevel) {
        Finteza finteza = getInstance();

        if (finteza != null) {
            // logLevel is static on SessionInfo, so it applies process-wide, but it is written
            // only once an instance exists.
            SessionInfo.logLevel = logLevel;
        }
    }

    public static boolean ecommerce(String name, EcommerceBase info) {
        if (TextUtils.isEmpty(name))
            return false;

        Finteza finteza = getInstance();
        if (finteza == null)
            return false;

        throw new NullPointerException();
    }
}
