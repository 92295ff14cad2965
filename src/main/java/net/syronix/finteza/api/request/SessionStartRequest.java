/*
 * A signed event whose only preset param is the event name "Session Start".
 */
package net.syronix.finteza.api.request;

public final class SessionStartRequest extends SignedEventRequest {
    public SessionStartRequest() {
        this.params.put("event", "Session Start");
    }
}
