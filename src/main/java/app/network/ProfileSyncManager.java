/*
 * Refreshes an enterprise profile through a chain of asynchronous steps, most of which end in an
 * auto pre-register request. checkProfileExpiry starts the chain only when the last sync is older
 * than the profile lifetime. fetchProfile requests discovery, and handleProfileResponse parses the
 * XML reply and may first upload EIP data. preRegister then sends the request and hands its reply
 * to RegisterResponseHandler. Progress goes through the single SyncListener from setListener,
 * which several steps call without a null check, so it must be set first.
 */
package app.network;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.eltator.sase.SaseApplication;
import com.eltator.sase.apis.RegisterApi;
import com.eltator.sase.models.PreRegisterRequest;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.responses.GeneralResponse;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.CryptoManager;
import com.eltator.sase.utils.GeneralUtils;
import com.eltator.sase.utils.MdmConfig;
import com.eltator.sase.utils.NetworkUtils;
import com.eltator.sase.utils.PreferenceStore;

import java.util.Date;

import callbacks.ApiCallback;
import retrofit2.Call;
import retrofit2.Response;

public class ProfileSyncManager {

    /**
     * Both are passed on to EipHandler and RegisterResponseHandler. The activity is used only by
     * RegisterResponseHandler.
     */
    Activity activity;
    Context context;
    SyncListener listener;
    private PreferenceStore settings;

    public ProfileSyncManager(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        settings = SaseApplication.getPreferenceStore();
    }

    /**
     * EIP data is uploaded only when the enterprise name, user name and connect URL are all
     * non-empty. Success, failure and the skip case all continue to preRegister, so an EIP problem
     * does not stop registration.
     */
    private void sendEipAgentRequest(ConnectionInfo connect, Enterprise enterprise){
        AppLogger.debug("AutoProfileSync", "Call post eip API request to the gateway after prelogin, Enterprise URL " + enterprise.getServerUrl());
        if (!TextUtils.isEmpty(connect.getEnterpriseName()) && enterprise.getUser() != null && !TextUtils.isEmpty(enterprise.getUser().getName())
                && !TextUtils.isEmpty(connect.getConnectUrl())) {
            EipHandler eipHandler = new EipHandler(context);
            eipHandler.setCallback(new EipHandler.EipCallback() {
                @Override
                public void onSuccess(boolean status) {
                    AppLogger.debug("AutoProfileSync", "Portal EIP Agent Request Success");
                    preRegister(connect, enterprise);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    // Move to next step
                    AppLogger.error("AutoProfileSync", " After Prelogin, Portal EIP Agent Request failed, EIPHandler Exception: " + throwable.getMessage());
                    preRegister(connect, enterprise);
                }
            });
            eipHandler.uploadEipData("portal", connect.getEnterpriseName(), enterprise.getUser().getName(),
                    connect.getConnectUrl(), "");
        } else {
            AppLogger.debug("AutoProfileSync", "Cannot proceed to send Action EIP, due to some values are not available. Call Auto prelogin GET");
            // Move to next step
            preRegister(connect, enterprise);
        }
    }

    /**
     * Parses the discovery reply as XML into GeneralResponse. The EIP upload runs only when the
     * server advertises EIP support and the enterprise has an EIP agent profile; otherwise
     * registration follows directly. When parsing gives null or no capabilities, neither branch
     * runs, so no further step or listener callback follows.
     */
    private void handleProfileResponse(String response, ConnectionInfo connect, Enterprise enterprise) {
        GeneralResponse json = GeneralUtils.parseXml(response, GeneralResponse.class);
        if (json != null && json.getCapabilities() != null) {
            if (json.getCapabilities().isEipSupport() && enterprise.getEipAgentProfile() != null) {
                sendEipAgentRequest(connect, enterprise);
            }else {
                // Move to next step
                preRegister(connect, enterprise);
            }
        }
    }

    private void preRegister(ConnectionInfo connect, Enterprise enterprise) {
        // This calls onStart again even when fetchProfile has already done so.
        if (listener != null) listener.onStart();

        // Create and populate the request object
        PreRegisterRequest registerRequest = new PreRegisterRequest();
        registerRequest.setRequestType("autopreregister");

        // Retrieve saved request ID from preferences
        String requestId = SaseApplication.getPreferenceStore().getString("pref_request_id", "");

        // Determine which IP to use: saved IP or dynamically fetched
        String saveTempIp = SaseApplication.getPreferenceStore().getString("private_ip", "");
        // A saved private_ip preference takes priority. Only when it is empty is the address
        // looked up for the current network type.
        String ipAddress = TextUtils.isEmpty(saveTempIp)
                ? GeneralUtils.getLocalIpAddress(NetworkUtils.getNetworkTypeId(context))
                : saveTempIp;
        registerRequest.setPrivateIp(ipAddress);

        // Prepare pre-register service
        String authToken = MdmConfig.isMdmEnabled()
                ? new CryptoManager().buildBasicAuthHeader(enterprise.getEnterpriseName(), connect.getUsername())
                : null;
        RegisterApi registerService = ApiServiceFactory.buildService(RegisterApi.class, enterprise.getServerUrl(), authToken, false, false);

        // Build the call and pass all parameters
        ApiCallHelper.enqueueWithListener(
                registerService.autoPreRegister(
                                registerRequest.getRequestType(),
                                TextUtils.isEmpty(requestId) ? "" : requestId,
                                registerRequest.getAppVersion(),
                                registerRequest.getDeviceId(),
                                enterprise.getEnterpriseName(),
                                connect.getUsername(),
                                registerRequest.getOsType(),
                                registerRequest.getOsVersion(),
                                registerRequest.getPrivateIp(),
                                registerRequest.getDeviceName(),
                                null,
                                null,
                                !TextUtils.isEmpty(enterprise.getCookie()) ? enterprise.getCookie() : "",
                                null,
                                false,
                                true,
                                true,
                                2,
                                GeneralUtils.getDeviceModel(),
                                MdmConfig.getMdmDeviceId(),
                                MdmConfig.isMdmEnabled()
                        ),
                0,
                new ApiCallback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response, String errorBody) {
                        // Successful replies, and non-503 error replies with a body, both go to
                        // startConnection with their status code, so RegisterResponseHandler
                        // interprets the error code. A 503 fails at once, and an unsuccessful
                        // reply with no error body produces no listener call.
                        if (response.isSuccessful()) {
                            startConnection(response.code(), response.body(), connect, enterprise);
                        } else if (response.code() == 503) {
                            AppLogger.debugAtLevel2("AutoProfileSync", "503 Gateway under maintenance");
                            listener.onFailure(new Throwable("503 HTTP_UNAVAILABLE"));
                        } else if (response.errorBody() != null) {
                            AppLogger.debugAtLevel2("AutoProfileSync", "Response Error Body: " + errorBody);
                            startConnection(response.code(), errorBody, connect, enterprise);
                        }
                        call.cancel();
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        AppLogger.error("AutoProfileSync", "onFailure: " + t.getMessage());
                        if (listener != null) listener.onFailure(t);
                        call.cancel();
                    }
                },
                false
        );
    }

    /**
     * Maps the handler's success and failure onto the manager's onComplete and onFailure. Its
     * onStart is left empty because the manager has already reported start.
     */
    private void startConnection(int respCode, String respBody, ConnectionInfo connect, Enterprise enterprise) {
        RegisterResponseHandler handler = new RegisterResponseHandler(context, activity);
        handler.setListener(new RegisterResponseHandler.RegisterListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
                listener.onComplete();
            }

            @Override
            public void onFailure(Throwable t) {
                listener.onFailure(t);
            }
        });
        handler.processResponse(respCode, enterprise.getServerUrl(), respBody, connect.getEnterpriseName(), connect.getUsername(), false, true);
    }

    /**
     * Reports start and then asks for discovery. A discovery error goes straight to preRegister
     * instead of failing the sync.
     */
    public void fetchProfile(ConnectionInfo connect, Enterprise enterprise) {
        listener.onStart();

        EipHandler eipHandler = new EipHandler(context);
        eipHandler.setCallback(new EipHandler.EipCallback() {
            @Override
            public void onDiscoverResponse(String response) {
                handleProfileResponse(response, connect, enterprise);
            }

            @Override
            public void onFailure(Throwable e) {
                AppLogger.error("AutoProfileSync", "Exception: " + e.getMessage());
                // Move to next step
                preRegister(connect, enterprise);
            }
        });
        eipHandler.requestDiscovery(connect.getEnterpriseName(), connect.getUsername(), enterprise.getServerUrl());
    }

    /**
     * The profile is expired when the current time is strictly after lastProfileSync plus the
     * lifetime in minutes. For example, a last sync at 1,000,000 ms with a 30-minute lifetime
     * gives 1,000,000 + 1,800,000 = 2,800,000 ms, so the profile is refetched at 2,800,001 ms but
     * not at exactly 2,800,000. A missing sync time or lifetime counts as not expired.
     * getApplicationControl is dereferenced, so it must not be null.
     */
    public void checkProfileExpiry(ConnectionInfo connect, Enterprise enterprise) {
        boolean isProfileExpired = false;
        Long lastProfileSync = enterprise.getLastProfileSync();
        Long lifetimeMinutes = enterprise.getApplicationControl().getLifetime();
        if (lastProfileSync != null && lifetimeMinutes != null) {
            // Unbox the stored values
            long savedValue = lastProfileSync;
            long lifetime = lifetimeMinutes;
            long lifetimeMilliseconds = lifetime * 60L * 1000L; // Convert minutes to milliseconds
            long newValue = savedValue + lifetimeMilliseconds;

            // Get current date and time
            Date currentDate = new Date(System.currentTimeMillis());
            AppLogger.debugAtLevel3("AutoProfileSync", "Current Date and Time : " + currentDate);

            // Create a date with the new value (savedValue + lifetime)
            Date newDate = new Date(newValue);
            AppLogger.debugAtLevel3("AutoProfileSync", "After adding LifeTime : " + newDate);

            // Check if current date is after the new date
            isProfileExpired = currentDate.after(newDate);

            // Log the result
            AppLogger.debugAtLevel3("AutoProfileSync", "Time Compare : " + isProfileExpired);
        }

        // Only an expired profile starts the network chain. Otherwise onComplete fires without any
        // onStart.
        if (isProfileExpired) {
            // Move to next step
            fetchProfile(connect, enterprise);
        } else {
            // Move to last step
            listener.onComplete();
        }
    }

    public void setListener(SyncListener listener){
        this.listener = listener;
    }

    /**
     * onStart can fire more than once per sync. onComplete or onFailure normally ends it, except
     * on the silent paths in handleProfileResponse and in the pre-register reply.
     */
    public interface SyncListener {
        void onStart();
        void onComplete();
        void onFailure(Throwable t);
    }
}
