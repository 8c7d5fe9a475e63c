/*
 * Wraps Retrofit calls in a RetryCallback with a retry count and a captive-portal flag. Outcomes
 * go either to an ApiCallback, which also receives the raw response string, or to a plain Retrofit
 * Callback. Responses that reach either kind of caller are first written to the debug log. Static
 * helpers sort a response's HTTP status code into fixed groups.
 */
package app.network;

import android.text.TextUtils;

import com.eltator.sase.utils.AppLogger;

import callbacks.ApiCallback;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApiCallHelper {
    /**
     * The listener receives the raw response string along with the response. Errors are passed on
     * without being logged.
     */
    public static <T> void enqueueWithListener(Call<T> call, int retries, ApiCallback<T> listener, boolean triggerCaptivePortal) {
        call.enqueue(new RetryCallback<T>(call, retries, triggerCaptivePortal) {
            @Override
            public void onError(Call<T> call, Throwable throwable) {
                listener.onFailure(call, throwable);
            }

            @Override
            public void onBadResponse(Call<T> call, Response<T> response, String responseString) {
                logResponse(call, response, responseString);
                listener.onResponse(call, response, responseString);
            }
        });
    }


    /**
     * Enqueues the call and hands the outcome to the callback; responses are logged first.
     */
    public static <T> void enqueue(Call<T> call, int retries, final Callback<T> callback,
                                   boolean triggerCaptivePortal) {

        // Wired the same way as enqueueWithListener, but a plain Retrofit Callback has no
        // parameter for the raw string, so that string only reaches the log.
        call.enqueue(new RetryCallback<T>(call, retries, triggerCaptivePortal) {

            @Override
            public void onError(Call<T> call, Throwable t) {
                callback.onFailure(call, t);
            }

            @Override
            public void onBadResponse(Call<T> call, Response<T> response, String responseString) {
                logResponse(call, response, responseString);

                callback.onResponse(call, response);
            }
        });
    }

    /**
     * True only for 410 or 403. A 401, for example, gives false.
     */
    public static boolean isAuthFailure(Response response) {
        int statusCode = response.code();
        return statusCode == 410 || statusCode == 403;
    }

    /**
     * Matches 200, 302 and 307, and also 404, so a not-found response passes this check. For
     * example, 404 gives true and 201 gives false.
     */
    public static boolean isOkOrRedirect(Response response) {
        int statusCode = response.code();
        return statusCode == 200 || statusCode == 302 || statusCode == 404 || statusCode == 307;
    }

    /**
     * A wider set than isOkOrRedirect: it adds 202, 204, 401 and 403 but leaves out 404.
     */
    public static boolean isAcceptable(Response response) {
        int statusCode = response.code();
        return statusCode == 200 || statusCode == 202 || statusCode == 204 ||
                statusCode == 302 || statusCode == 307 || statusCode == 401 ||
                statusCode == 403;
    }

    /**
     * True only for these four 5xx codes. A 501 or 505 gives false.
     */
    public static boolean isServerError(Response response) {
        int statusCode = response.code();
        return statusCode == 500 || statusCode == 502 || statusCode == 503 || statusCode == 504;
    }

    private static <T> void logResponse(Call<T> call, Response<T> response, String responseString) {
        AppLogger.debugAtLevel2("APIHelper", "Request URL: " + call.request().url());
        // The parsed body is skipped whenever its string form contains tunnel-password, so a body
        // carrying that text never reaches the log.
        if(response.body()!=null && !response.body().toString().contains("tunnel-password")) {
            AppLogger.debugAtLevel2("APIHelper", "Response Body: " + response.body());
        }
        // errorBody is only checked for presence. The text that is logged comes from
        // responseString, and an empty string logs nothing.
        if (response.errorBody() != null) {
            try {
                if (!TextUtils.isEmpty(responseString)) {
                    AppLogger.debugAtLevel2("APIHelper", "Response Error Body: " + responseString);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        AppLogger.debugAtLevel2("APIHelper", "Response Header: " + response.headers().toString());
    }
}
