/*
 * Wraps the FintezaTask that FintezaTask.run hands to InstallReferrerListener, and that
 * StartupRunnable uses to call initSession.
 */
package net.syronix;

public final class ReferrerHolder {
    public final FintezaTask task;

    public ReferrerHolder(FintezaTask task) {
        this.task = task;
    }
}
