/*
 * Runnable that starts a session by calling initSession on the FintezaTask held by a
 * ReferrerHolder.
 */
package net.syronix;

public final class StartupRunnable implements Runnable {
  public final ReferrerHolder holder;

  public StartupRunnable(ReferrerHolder referrerHolder) {
    holder = referrerHolder;
  }

  @Override
  public final void run() {
    holder.task.initSession();
  }
}
