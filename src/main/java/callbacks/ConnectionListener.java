package callbacks;

import retrofit2.Response;

/**
 * Progress of a login (LoginApiCall, GatewayLogin): start, a good response, an HTTP failure with
 * its status code and message, a transport failure, empty credentials and completion.
 */
public interface ConnectionListener {
    void onStart();

    void onResponse(Response response, int statusCode);

    /**
     * An HTTP error status (403, 503, ...) with the message to show, which may be empty.
     */
    void onFailure(Response response, int statusCode, String message);

    void onFailure(Throwable t, int statusCode);

    /**
     * The user name or password was empty, so no request was sent.
     */
    void onError();

    void onCompleted();
}
