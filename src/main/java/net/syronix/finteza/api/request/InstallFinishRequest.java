/*
 * A signed event whose only preset param is the event name "Install Finish".
 */
package net.syronix.finteza.api.request;

public final class InstallFinishRequest extends SignedEventRequest {
    public InstallFinishRequest() {
        this.params.put("event", "Install Finish");
    }
}
