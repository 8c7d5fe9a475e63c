/*
 * Sends one keep-alive request per sendKeepAlive call and turns the outcome into KeepAliveListener
 * callbacks. A successful HTTP reply resets the failure counter and is parsed as XML. Keep-alive
 * code 200 reports connected, 403 reports disconnected with alwaysOn true, and any other code
 * reports a failure. HTTP errors and transport failures increment the counter; when it reaches
 * maxRetries it resets and reports disconnected, with alwaysOn read from pref_always_on.
 * setListener has to run before sendKeepAlive, since onStart is called on the listener
 * synchronously.
 */
package app.network;

import com.eltator.sase.SaseApplication;
import com.eltator.sase.apis.ConnectApi;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.responses.GeneralResponse;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.GeneralUtils;
import com.eltator.sase.utils.MdmConfig;
import com.eltator.sase.utils.PreferenceStore;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class KeepAliveManager {
    KeepAliveListener listener;
    /**
     * The counter lives as long as the instance, so failures across calls accumulate until a
     * successful HTTP reply resets it.
     */
    int failureCount = 0, maxRetries = 3;
    PreferenceStore prefs;

    public KeepAliveManager() {
        // Captured once, and used only to read pref_always_on when the retry limit is reached.
        prefs = SaseApplication.getPreferenceStore();
    }

    public interface KeepAliveListener {
        void onStateChanged(boolean isConnected, boolean alwaysOn);
        void onFailure(Throwable throwable);
        void onStart();
    }

    public void sendKeepAlive(ConnectionInfo info) {

        // The cookie is read before the name check, so the tunnel response has to be present even
        // when the request is then skipped.
        String cookie = info.getTunnelResponse().getCookie();

        // A null enterprise name sends no request and reports a failure instead.
        if (info.getEnterpriseName() != null) {
            ConnectApi connectApi = ApiServiceFactory.createService(ConnectApi.class,
                    info.getConnectUrl(), null, null);
            Call<String> call = connectApi.keepalive(info.getEnterpriseName(),
                    info.getUsername(),
                    SaseApplication.getPreferenceStore().getString("private_ip", ""),
                    cookie,
                    GeneralUtils.prepareEapId(info.getUsername(),
                            info.getEnterpriseName(), info.isFqdn()),
                    GeneralUtils.getSessionToken(info),
                    GeneralUtils.getDeviceModel(), MdmConfig.getMdmDeviceId()
            );

            // onStart fires before the call is queued, so the listener hears it ahead of any
            // reply.
            listener.onStart();

            Callback<String> callback = new Callback<>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.isSuccessful()) {
                        AppLogger.debugAtLevel2("KeepAlive", "response successful");
                        resetCounter();
                        handleResponse(response.body());
                    } else {
                        AppLogger.logDebug("KeepAlive", "onResponse: Not success, Code " +
                                response.code());
                        handleFailure();
                    }
                    call.cancel();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    AppLogger.debug("KeepAlive", "onFailure: " + t.getMessage());
                    handleFailure();
                    call.cancel();
                }
            };

            ApiCallHelper.enqueue(call,  0, callback, false);
        } else {
            listener.onFailure(new Exception("Connection info or Cookie empty"));
        }
    }

    private void handleResponse(String body) {
        GeneralResponse generalResponse = GeneralUtils.
                parseXml(body, GeneralResponse.class);

        if (generalResponse != null && generalResponse.getKeepAlive() != null) {
            AppLogger.debugAtLevel2("KeepAlive", "generalResponse.getKeepAlive: " +
                    generalResponse.getKeepAlive().getCode());
            // Keep-alive codes come from the parsed body, not the HTTP status. A 200 HTTP reply
            // can still carry 403 and report a disconnect.
            switch(generalResponse.getKeepAlive().getCode()) {
                case 200:                     // Connected
                    AppLogger.debug("KeepAlive", "Keep Alive: Connection");
                    listener.onStateChanged(true, false);
                    break;
                case 403:                    // Reconnect
                    listener.onStateChanged(false, true);
                    break;
                default:
                    listener.onFailure(new Exception(
                            "Default Case Response Code:" +
                                    generalResponse.getKeepAlive().getCode()));
                    break;
            }
        } else {
            AppLogger.error("KeepAlive", "generalResponse or generalResponse.getKeepAlive() is " +
                    "NULL");
            listener.onFailure(new Exception("Keep alive response missing or unparsable"));
        }
    }

    private void resetCounter() {
        AppLogger.debugAtLevel2("KeepAlive", "resetCounter");
        failureCount = 0;
    }

    private void incrementCounter() {
        AppLogger.debugAtLevel2("KeepAlive", "incrementCounter");
        failureCount++;
    }

    private void handleFailure() {
        incrementCounter();

        AppLogger.debug("KeepAlive", "onFailure count: " + failureCount + " retry: " +
                maxRetries);

        // With maxRetries 3, a failure sequence runs 1, 2, then 3. The third failure resets the
        // counter to 0 and reports disconnected, and the next failure starts counting from 1
        // again.
        if (failureCount == maxRetries) {
            AppLogger.debug("KeepAlive", "Reset the count, Trigger Reconnect");
            resetCounter();
            // Whether the listener treats the drop as always-on comes from the stored preference,
            // defaulting to false.
            boolean isAlwaysOn = prefs.getBoolean("pref_always_on", false);
            listener.onStateChanged(false, isAlwaysOn);
        } else if (maxRetries < failureCount) {
            AppLogger.debug("KeepAlive", "Try again the Keep alive");
            listener.onStateChanged(false, false);
        }
    }

    public void setListener(KeepAliveListener listener) {
        this.listener = listener;
    }

}
