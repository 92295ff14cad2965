/*
 * Runnable that, when run, calls flush on the target held by the launcher it was built with.
 */
package net.syronix;

public final class FlushTask implements java.lang.Runnable {

    public final FintezaService.SendTask.ServiceLauncher launcher;

    public FlushTask(FintezaService.SendTask.ServiceLauncher launcher) {
        this.launcher = launcher;
    }

    @Override
    public void run() {
        launcher.target.flush();
    }
}
