/*
 * Request whose common params come from the factory's PostInstallRequest overload.
 */
package net.syronix.finteza.api.request;

public class PostInstallRequest extends Request {

	public PostInstallRequest () {
		super(null);
	}

	@Override
	protected String getUrlPath() {
		return "PostInstallRequestPath";
	}

	@Override
	public Request addCommonParams(RequestFactory requestFactory) {
		return requestFactory.addCommonParams(this);
	}
}
