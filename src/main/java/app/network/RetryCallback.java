/*
 * Retrofit callback that retries a call by enqueuing a clone of it with itself as the callback,
 * until a response passes the check or the retries run out. It then reports through onError or
 * onBadResponse. A single retryCount serves both the failure path and the response path, so both
 * kinds of retry draw on the same limit. Error text comes from the error body, parsed as JSON and
 * then as XML, or from ErrorMapper by status code or exception.
 */
package app.network;

import android.text.TextUtils;

import com.verizon.trustedconnection.R;
import com.eltator.sase.SaseApplication;
import com.eltator.sase.models.entities.ErrorResponse;
import com.eltator.sase.models.responses.GeneralResponse;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.GeneralUtils;
import com.eltator.sase.utils.NetworkUtils;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class RetryCallback<T> implements Callback<T> {

    ErrorMapper errorMapper = new ErrorMapper(SaseApplication.getAppContext());
    private final Call<T> call;
    private int maxRetries;
    /**
     * Post-incremented in each check. With maxRetries 2 the checks see 0 and 1 and retry, then see
     * 2 and give up: three attempts in all.
     */
    private int retryCount = 0;
    private final boolean captivePortal;

    public RetryCallback(Call<T> call, int maxRetries, boolean captivePortal) {
        this.call = call;
        this.maxRetries = maxRetries;
        this.captivePortal = captivePortal;
    }


    /**
     * Uses the JSON message only when both error and errorMessage are non-empty, then the XML
     * message, then the failed_to_connect string. onResponse passes an empty string, not null,
     * when there is no error body.
     */
    private String parseErrorMessage(String errorBody) {
        String message = SaseApplication.getAppContext().getString(R.string.failed_to_connect);
        if (errorBody != null) {
            ErrorResponse errorResponse = GeneralUtils.parseJson(errorBody, ErrorResponse.class);
            if (errorResponse != null && !TextUtils.isEmpty(errorResponse.getError())
                    && !TextUtils.isEmpty(errorResponse.getErrorMessage())) {
                message = errorResponse.getErrorMessage();
            } else {
                GeneralResponse generalResponse = GeneralUtils.parseXml(errorBody, GeneralResponse.class);
                if (generalResponse != null && !TextUtils.isEmpty(generalResponse.getMessage())) {
                    message = generalResponse.getMessage();
                }
            }
        }
        return message;
    }


    private boolean isNetworkAvailable() {
        return NetworkUtils.getNetworkTypeId(SaseApplication.getAppContext()) != 0;
    }

    private void retry() {
        // A Retrofit call can run only once, so the constructor's call is cloned each time. The
        // same callback instance is reused, so retryCount carries over between attempts.
        call.clone().enqueue(this);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        //Handle network call failure
        AppLogger.error("APIRetryCallback", "onFailure: " + t.getMessage());
        // Without a network there is no retry and retryCount is left unchanged; the no-internet
        // message goes straight to onError.
        if (!isNetworkAvailable()) {
            onError(call, new Throwable(SaseApplication.getAppContext().getString(R.string.no_internet_error)));
        } else {
            if (retryCount++ < maxRetries) {
                AppLogger.debug("APIRetryCallback", "onFailure: Retrying API Call -  (" + retryCount + " / " + maxRetries + ")");
                retry();
            } else {
                // After the last retry, a message containing "timeout" maps to the 504 string;
                // anything else goes through ErrorMapper.
                if (t.getMessage() != null && t.getMessage().contains("timeout")) {
                    onError(call, new Throwable(SaseApplication.getAppContext().getString(R.string.register_504_error)));
                } else {
                    onError(call, errorMapper.mapThrowable(t));
                }
            }
        }
    }


    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        AppLogger.debug("APIRetryCallback", "onResponse Code: " + response.code());
        String errorBody = "";
        if (response.errorBody() != null) {
            try {
                // The body can be read only once, so it is read here and passed on as a string. An
                // IOException is rethrown unchanged through sneakyThrow.
                errorBody = response.errorBody().string();
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }

        // Captive-portal calls accept OK or redirect codes, and other calls use isAcceptable. In
        // both modes onBadResponse also receives every response that passes the check.
        if (captivePortal) {
            if (!ApiCallHelper.isOkOrRedirect(response) ||
                    ApiCallHelper.isServerError(response)) {
                if (retryCount++ < maxRetries) {
                    AppLogger.debug("APIRetryCallback", "Captive portal Retrying API Call -  (" + retryCount + " / " + maxRetries + ")");
                    retry();
                } else {
                    if (response.code() == 503) {
                        String message = parseErrorMessage(errorBody);
                        onError(call, new Throwable(message));
                    } else {
                        onError(call, errorMapper.mapStatusCode(response.code()));
                    }
                }
            } else {
                onBadResponse(call, response, errorBody);
            }
        } else {
            if (!ApiCallHelper.isAcceptable(response) ||
                    ApiCallHelper.isServerError(response)) {
                if (retryCount++ < maxRetries) {
                    AppLogger.debug("APIRetryCallback", "Retrying API Call -  (" + retryCount + " / " + maxRetries + ")");
                    retry();
                } else {
                    // After the retries run out, auth failures go to onBadResponse and 503 uses
                    // the server's message. A 400 passes its message on only if it contains
                    // "Invalid OTP". Every other code is mapped by ErrorMapper.
                    if (ApiCallHelper.isAuthFailure(response)) {
                        onBadResponse(call, response, errorBody);
                    } else if (response.code() == 503) {
                        String message = parseErrorMessage(errorBody);
                        onError(call, new Throwable(message));
                    } else if (response.code() == 400) {
                        String message = parseErrorMessage(errorBody);
                        if (message.contains("Invalid OTP")) {
                            onError(call, new Throwable(message));
                        } else {
                            onError(call, errorMapper.mapStatusCode(response.code()));
                        }
                    } else {
                        onError(call, errorMapper.mapStatusCode(response.code()));
                    }
                }
            } else {
                onBadResponse(call, response, errorBody);
            }
        }
    }

    public abstract void onError(Call<T> call, Throwable errorMsg);

    public abstract void onBadResponse(Call<T> call, Response<T> response, String errorBody);

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

}
