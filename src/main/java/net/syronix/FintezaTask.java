/*
 * Runnable that the service scheduler repeats and that enqueue can run directly; each run makes
 * sure a session exists and then sends queued events. run first obtains a referrer, either from
 * the config or through the install referrer client when Google Play services are available, and
 * then calls initSession. initSession checks the stored ids in the default shared preferences,
 * converts them to the preference-based storage key when needed, and sends queued events. When the
 * ids are missing or unreadable, it instead posts a referrer request whose SendTask callback
 * queues start requests and sends. sendQueue drains SignedEventRequest entries and sends them as
 * one batch or as one GET each.
 */
package net.syronix;

import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.installreferrer.api.InstallReferrerClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.security.KeyStore;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;

import net.syronix.finteza.api.request.BaseRequest;
import net.syronix.finteza.api.request.BatchEventRequest;
import net.syronix.finteza.api.request.ReferrerRequest;
import net.syronix.finteza.api.request.RequestBuilder;
import net.syronix.finteza.api.request.SignedEventRequest;
import net.syronix.finteza.service.SessionInfo;
import net.syronix.finteza.tracking.InstallReferrerListener;
import net.syronix.finteza.util.LogUtil;
import net.syronix.finteza.util.NetworkUtils;
import net.syronix.finteza.util.SecureStorage;
import net.syronix.finteza.util.network.EventsPostConnection;
import net.syronix.finteza.util.network.EventsResponseHandler;
import net.syronix.finteza.util.network.HttpGetConnection;
import net.syronix.finteza.util.network.HttpPostConnection;
import net.syronix.finteza.util.network.JsonResponseHandler;
import net.syronix.finteza.util.network.NetworkSender;

public final class FintezaTask implements Runnable
{
    public final FintezaService service;

    public FintezaTask(FintezaService service)
    {
        this.service = service;
    }

    @Override
    public final void run()
    {
        // A referrer already present in the config skips the install referrer lookup.
        if (!TextUtils.isEmpty(this.service.config.referrer))
        {
            initSession();
            return;
        }

        ReferrerHolder holder = new ReferrerHolder(this);

        // The install referrer client is used only when Play services report SUCCESS, and its
        // listener receives the holder wrapping this task.
        if (GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(service) == ConnectionResult.SUCCESS)
        {
            InstallReferrerClient client = InstallReferrerClient.newBuilder(service.getApplicationContext()).build();
            client.startConnection(new InstallReferrerListener(service, client, holder));
            return;
        }

        // Without Play services the session starts with no referrer.
        initSession();
    }

    public final synchronized void initSession()
    {
        // The send task's runs on the scheduler's two threads and the referrer's startup take turns
        // here; sendQueue runs only inside this method, so one registration is made and no two runs
        // drain the queue at once.
        // Every path that leaves this block, by break or because stored values are missing, ends
        // in the referrer request below; only the path with readable ids returns early.
        registered:
        {
            SecureStorage storage = this.service.storage;
            String pijson = PreferenceManager.getDefaultSharedPreferences(storage.context).getString("pijsn", null);
            if (pijson != null)
            {
                boolean emptyConfig;
                try
                {
                    // A decrypt failure is handled like a missing value and leads to the referrer
                    // request.
                    emptyConfig = TextUtils.isEmpty(storage.decrypt(pijson));
                }
                catch (Exception e)
                {
                    LogUtil.error(e.getMessage());
                    break registered;
                }

                if (!emptyConfig && !TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(storage.context).getString("uniq", null)))
                {
                    // An empty PrefCryptoStorageKey sends control into the conversion below; a key
                    // store error counts as a missing alias, which leads to the referrer request.
                    boolean noStorageKey = TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(storage.context).getString("PrefCryptoStorageKey", null));

                    boolean hasKeyMaster;
                    try
                    {
                        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                        keyStore.load(null);
                        hasKeyMaster = keyStore.containsAlias("fzKeyMaster");
                    }
                    catch (Exception e)
                    {
                        LogUtil.error(e.getMessage());
                        hasKeyMaster = false;
                    }

                    // Move stored values from the key store entry to the preference based storage key
                    if (noStorageKey)
                    {
                        if (!hasKeyMaster)
                        {
                            break registered;
                        }

                        String uid = PreferenceManager.getDefaultSharedPreferences(storage.context).getString("uniq", null);
                        String decryptedId = storage.rsaHelper.decrypt(uid);
                        storage.putEncrypted(storage.context, "uniq", decryptedId);
                        String pk = PreferenceManager.getDefaultSharedPreferences(storage.context).getString("pijsn", null);
                        String decryptedPk = storage.rsaHelper.decrypt(pk);
                        storage.putEncrypted(storage.context, "pijsn", decryptedPk);

                        try
                        {
                            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                            keyStore.load(null);
                            // The entry is deleted only after both values have been written again,
                            // and a failed delete is only logged.
                            keyStore.deleteEntry("fzKeyMaster");
                        }
                        catch (Exception e)
                        {
                            LogUtil.error(e.getMessage());
                        }

                        // Runs even when the delete above failed.
                        storage.generateStorageKey();
                    }

                    long currentTime = System.currentTimeMillis();
                    // The network type is refreshed at most once a minute. With lastSyncTime at
                    // 10000 and now at 50000, the gap is 40000 and the refresh is skipped; at
                    // 71000 the gap is 61000 and the type is read again. sendQueue also updates
                    // lastSyncTime, so a recent send postpones the refresh as well.
                    if (currentTime - this.service.lastSyncTime > 60000L)
                    {
                        this.service.lastSyncTime = currentTime;
                        SessionInfo config = this.service.config;
                        config.params.put("network", NetworkUtils.getNetworkType(config.context));
                    }

                    // An empty queue skips sendQueue, which would otherwise also reset
                    // lastSyncTime.
                    if (!this.service.requestQueue.isEmpty())
                    {
                        this.sendQueue(this.service.requestQueue);
                    }

                    return;
                }
            }
        }

        // Reached when no usable stored ids exist; the JSON handler receives a SendTask, which
        // queues the start requests and sends the queue when it runs.
        NetworkSender sender = this.service.sender;
        SendTask callback = new SendTask(this);
        ReferrerRequest request = new ReferrerRequest();
        sender.send(new HttpPostConnection(sender, request), new JsonResponseHandler(sender, callback));
    }

    public final void sendQueue(LinkedBlockingQueue queue)
    {
        // With tracking off the queue is left untouched, so events stay queued until tracking is
        // turned on again.
        if (!this.service.config.trackingEnabled)
        {
            return;
        }
        else
        {
            // Batch mode needs a positive period and at least two queued requests. With a period
            // of 5000 and three requests queued, one BatchEventRequest is posted; with period 0, or
            // with one request queued, each request is sent by its own GET.
            boolean batch = this.service.config.sendingPeriod > 0L && queue.size() > 1;
            LinkedList elements = new LinkedList();
            LinkedList ecommerceList = new LinkedList();
            Iterator iterator = queue.iterator();

            while(iterator.hasNext())
            {
                BaseRequest request;
                request = (BaseRequest) iterator.next();

                if (elements.size() == Integer.MAX_VALUE)
                {
                    break;
                }

                if (request instanceof SignedEventRequest)
                {
                    // Each matching entry is removed from the shared queue with poll and gets the
                    // configured event prefix.
                    request = (SignedEventRequest) queue.poll();
                    request.eventPrefix = service.config.eventPrefix;
                    elements.add(request);
                }

            }

            // The ecommerce list is never filled here
            if (ecommerceList.size() > 0)
            {
                Iterator ecommerceIterator = ecommerceList.iterator();
                if (ecommerceIterator.hasNext())
                {
                    if (ecommerceIterator.next() == null)
                    {
                        throw new NullPointerException();
                    }
                    throw new ClassCastException();
                }
            }

            if (batch)
            {
                BatchEventRequest batchRequest = new BatchEventRequest(elements);
                NetworkSender sender = service.sender;

                String builtEndpoint = RequestBuilder.BASE_HOST.concat("trs");
                EventsPostConnection connection = new EventsPostConnection(sender, batchRequest, builtEndpoint);

                // All collected events go out in one POST, and its response handler is built from
                // the same batch.
                sender.send(connection, new EventsResponseHandler(batchRequest));
            }
            else
            {
                // elements holds only requests already removed from the queue, and each is sent by
                // its own GET; the request's own handler field is passed as the response handler.
                BaseRequest request;

                while ((request = (BaseRequest) elements.poll()) != null)
                {
                    request.eventPrefix = this.service.config.eventPrefix;
                    NetworkSender sender = this.service.sender;
                    HttpGetConnection connection = new HttpGetConnection(sender, request);
                    sender.send(connection, request.handler);
                }
            }

            // Set after every pass, even when nothing was sent, which also pushes back the
            // network-type refresh in initSession.
            this.service.lastSyncTime = System.currentTimeMillis();
        }
    }
}
