/*
 * Base type holding a request's query params, a replaceable extra map and a derived value set by
 * RequestFactory.
 */
package net.syronix.finteza.api.request;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import net.syronix.finteza.util.network.IHttpHandler;

import org.json.JSONException;

public abstract class Request {

	private static final String API_HOST = "https://some-host.com";

	public IHttpHandler handler;
	private String someVal;
	Map<String, String> params;
	Map<String, String> extra;

	/**
	 * Reads only params, never extra.
	 */
	String get(String key) {
		return params.get(key);
	}

	public abstract Request addCommonParams(RequestFactory requestFactory);

	public Request(IHttpHandler handler) {
		this.handler = handler;
		params = new HashMap<String, String>();
		extra = new HashMap<String, String>();
	}

	public Request put(String key, String value) {
		params.put(key, value);

		return this;
	}

	/**
	 * Replaces the whole extra map rather than merging; null is ignored, so the previous map
	 * stays.
	 */
	public Request put(Map<String, String> extra) {

		if (extra != null) {
			this.extra = extra;
		}

		return this;
	}

	public String getSomeVal () {
		return someVal;
	}

	void setSomeVal (String someVal) {
		this.someVal = someVal;
	}

	/**
	 * Returns null unless a subclass supplies a body.
	 */
	public byte[] getBodyBytes(RequestFactory factory) throws JSONException, UnsupportedEncodingException {
		return null;
	}

	Map<String, String> getParams () {
		return params;
	}

	Map<String, String> getExtra () {
		return extra;
	}

	protected abstract String getUrlPath();

	/**
	 * Joins the host, a slash and the subclass path.
	 */
	String getUrl () {
		return API_HOST + "/" + getUrlPath();
	}
}
