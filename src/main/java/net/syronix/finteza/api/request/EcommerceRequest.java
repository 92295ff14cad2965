/*
 * Request typed "ec" whose constructor passes a null handler to the parent and then always throws
 * NullPointerException, so no instance is ever produced and build is never reached.
 */
package net.syronix.finteza.api.request;

public final class EcommerceRequest extends ApiRequest {
    public EcommerceRequest() {
        super(null);
        // ecommerce requests are not supported
        throw new NullPointerException();
    }

    @Override
    public String getType() {
        return "ec";
    }

    @Override
    public ApiRequest build(RequestBuilder data) {
        final String category = getParam("event");
        throw new NullPointerException();
    }
}
