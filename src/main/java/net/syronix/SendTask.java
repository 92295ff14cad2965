/*
 * Callback given to the JSON handler of the referrer request in FintezaTask.initSession. When it
 * runs, it offers an install-finish request and a session-start request to the service queue and
 * then sends that queue.
 */
package net.syronix;

import net.syronix.finteza.api.request.InstallFinishRequest;
import net.syronix.finteza.api.request.SessionStartRequest;

public final class SendTask implements Runnable {
  public final FintezaTask task;

  public SendTask(FintezaTask task) {
    this.task = task;
  }

  @Override
  public final void run() {
    this.task.service.requestQueue.offer(new InstallFinishRequest());
    this.task.service.requestQueue.offer(new SessionStartRequest());
    this.task.sendQueue(this.task.service.requestQueue);
  }
}
