/*
 * Binder returned by FintezaService.onBind, which FintezaConnection casts back to reach the
 * service object directly.
 */
package net.syronix;

import android.os.Binder;

public final class ServiceBinder extends Binder
{
    public final FintezaService service;

    public ServiceBinder(FintezaService service)
    {
        this.service = service;
    }
}
