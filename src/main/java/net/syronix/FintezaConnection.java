/*
 * Completes activation once FintezaService is bound. It wires the client's SessionInfo into the
 * service and builds the storage, a two-thread scheduler and the network sender. It then moves the
 * buffered requests into the service queue and starts the repeating send task. Only after all of
 * this does it set the client's state to 3, so enqueue never reaches the service fields before
 * they exist.
 */
package net.syronix;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.syronix.finteza.util.SecureStorage;
import net.syronix.finteza.util.network.NetworkSender;

public final class FintezaConnection implements ServiceConnection
{
    public final Finteza finteza;

    public FintezaConnection(Finteza finteza)
    {
        this.finteza = finteza;
    }

    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        FintezaService fintezaService = ((ServiceBinder) service).service;
        this.finteza.service = fintezaService;
        fintezaService.config = finteza.config;
        fintezaService.storage = new SecureStorage(fintezaService);
        fintezaService.scheduler = Executors.newScheduledThreadPool(2);
        fintezaService.sender = new NetworkSender(fintezaService, finteza.config, fintezaService.storage);
        // Copying and then clearing moves every event buffered during states 1 and 2 into the
        // service queue, in their original order. enqueue holds the same lock, so no event is added
        // between the copy and state 3.
        synchronized (finteza)
        {
            fintezaService.requestQueue = new LinkedBlockingQueue(finteza.pendingRequests);

            finteza.pendingRequests.clear();

            // The first run starts with no delay; each later run starts config.sendingPeriod
            // milliseconds after the previous run ends. A zero period runs it once here, and
            // enqueue runs it per event.
            if (fintezaService.config.sendingPeriod > 0L) {
                fintezaService.scheduler.scheduleWithFixedDelay(fintezaService.sendTask, 0, fintezaService.config.sendingPeriod,
                        TimeUnit.MILLISECONDS);
            } else {
                fintezaService.scheduler.execute(fintezaService.sendTask);
            }

            finteza.state = 3;
        }
    }

    public final void onServiceDisconnected(ComponentName name)
    {
    }
}
