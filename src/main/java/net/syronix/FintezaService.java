/*
 * Bound service that owns the sending machinery: the shared SessionInfo, the network sender, the
 * request queue, the scheduler and the id storage. All of these are filled in by FintezaConnection
 * when the bind completes and are null until then. One FintezaTask is reused for every scheduled
 * or immediate send.
 */
package net.syronix;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import net.syronix.finteza.service.SessionInfo;
import net.syronix.finteza.util.SecureStorage;
import net.syronix.finteza.util.network.NetworkSender;

public class FintezaService extends Service
{
    public SessionInfo config;
    public NetworkSender sender;
    public LinkedBlockingQueue requestQueue;
    public ScheduledExecutorService scheduler;

    public SecureStorage storage;

    /**
     * Time of the last send or network-type refresh, compared against a one-minute window in
     * FintezaTask.initSession.
     */
    public long lastSyncTime;

    public final FintezaTask sendTask = new FintezaTask(this);
    public final ServiceBinder binder = new ServiceBinder(this);

    @Override
    public final IBinder onBind(Intent intent)
    {
        return binder;
    }
}
