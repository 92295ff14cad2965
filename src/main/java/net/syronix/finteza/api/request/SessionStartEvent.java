/*
 * Event whose constructor sets the "event" param to "Session Start".
 */
package net.syronix.finteza.api.request;

public class SessionStartEvent extends EventRequest {

	public SessionStartEvent () {
		put("event", "Session Start");


	}
}
