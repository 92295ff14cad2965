/*
 * Serializes a batch of queued requests into one UTF-8 JSON body posted to the "trs" path.
 * getBodyBytes fills a JsonContainer with this request's own params and extra, adds one object per
 * event, then attaches the array under "events". Each event is first passed through
 * RequestFactory.getSimpleEventParams, so the body is only complete when built through a factory.
 */
package net.syronix.finteza.api.request;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PacketEventsRequest extends Request {

	/**
	 * Events are serialized in list order; getRequests exposes this same list.
	 */
	private LinkedList<Request> events;
	private static final String CHILDREN_NODE_NAME = "events";

	public PacketEventsRequest(LinkedList<Request> events) {
		super(null);
		this.events = events;
	}

	@Override
	public String getUrlPath() {
		return "trs";
	}

	@Override
	public byte[] getBodyBytes(RequestFactory requestFactory) throws JSONException, UnsupportedEncodingException {

		JsonContainer jsonContainer = new JsonContainer(requestFactory);
		// Params go in before extra, so on a shared key the extra value wins in the top-level
		// object.
		jsonContainer.put(params);
		jsonContainer.put(extra);

		for (Request event : events) {
			jsonContainer.addChild(event);
		}

		// build must run before getBytes, or the "events" array is absent from the output.
		return jsonContainer.build().getBytes();
	}

	@Override
	public Request addCommonParams(RequestFactory requestFactory) {
		return requestFactory.addCommonParams(this);
	}

	public LinkedList<Request> getRequests() {
		return events;
	}

	static class JsonContainer {
		private JSONObject value;
		private RequestFactory factory;
		private JSONArray items;

		JsonContainer(RequestFactory factory) {
			this.factory = factory;
			value = new JSONObject();
			items = new JSONArray();
		}

		private void put(Map<String, String> map) throws JSONException {
			putTo(value, map);
		}

		private void putTo(JSONObject dest, Map<String, String> map) throws JSONException {
			for (Map.Entry<String, String> item : map.entrySet()) {
				dest.put(item.getKey(), item.getValue());
			}
		}

		/**
		 * Every child must be an EventRequest or the cast throws ClassCastException; inside each
		 * item, params are written after extra and so override it.
		 */
		void addChild(Request child) throws JSONException {
			JSONObject item = new JSONObject();
			// getSimpleEventParams changes the event's own params and returns the same object.
			child = factory.getSimpleEventParams((EventRequest) child);
			putTo(item, child.getExtra());
			putTo(item, child.getParams());
			items.put(item);
		}

		byte[] getBytes() throws UnsupportedEncodingException {
			return value.toString().getBytes("UTF-8");
		}

		JsonContainer build() throws JSONException {
			value.put(CHILDREN_NODE_NAME, items);
			return this;
		}
	}
}
