/*
 * Drives a gateway login: login copies the connection details into fields, builds a
 * RegisterRequest from enterprise, user, location and IP data, and sends it through
 * ConnectApi.login with the caller's credentials. A successful reply is parsed on a background
 * thread and routed by auth type. BASIC reports success to the listener, OTP calls requestOtp,
 * whose reply goes to launchOtpRegister, and TOTP opens OtpRegisterActivity directly. HTTP errors
 * and transport failures become listener.onFailure calls, using the message from the XML error
 * body when there is one. setListener and setGateway need to run before the replies arrive, since
 * the callbacks read both fields.
 */
package app.network;

import android.app.Activity;
import android.text.TextUtils;

import callbacks.ApiCallback;
import callbacks.ConnectionListener;
import app.connection.dao.EnterpriseDao;

import com.eltator.sase.SaseApplication;
import com.eltator.sase.activities.OtpRegisterActivity;
import com.eltator.sase.apis.ConnectApi;
import com.eltator.sase.models.RegisterRequest;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.responses.GeneralResponse;
import com.eltator.sase.models.responses.TunnelResponse;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.GeneralUtils;
import com.eltator.sase.utils.MdmConfig;
import com.eltator.sase.utils.NetworkUtils;
import com.eltator.sase.utils.PreferenceStore;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class GatewayLogin<T> {

    ConnectionListener listener;
    /**
     * Filled by login from ConnectionInfo and the password argument. The OTP and TOTP paths reuse
     * them to build the extras passed to OtpRegisterActivity.
     */
    private String vpnProfileUuid, enterpriseName, username, password, serverUrl;
    /**
     * Set only through setGateway and read only into the gateway_name extra, so that extra is null
     * unless setGateway ran first.
     */
    String gateway;
    /**
     * login sets both to the same activity. currentActivity supplies the base context and the host
     * for starting OtpRegisterActivity.
     */
    Activity hostActivity, currentActivity;
    /**
     * Built in login and read again by requestOtp, so requestOtp depends on a login call having
     * filled it.
     */
    RegisterRequest params;
    /**
     * Both flags are copied from ConnectionInfo in login. In the OTP and TOTP extras they become
     * marker keys, present only when the flag is true.
     */
    private boolean isGrouped = false;
    private boolean eapIdIsFqdn = true;

    /**
     * Initiates the login process to a gateway based on the provided connection information.
     *
     * <p>This method prepares and sends a login request to the gateway defined in
     * the {@link ConnectionInfo}. It marks whether the best gateway should be looked for
     * (for grouped gateways), collects device and location details, and sends an
     * authentication request. A {@link ConnectionListener} provided elsewhere in the class
     * is notified with the outcome.</p>
     *
     * <p>Preparation includes:
     * <ul>
     *   <li>Ensuring username and password are not empty</li>
     *   <li>Retrieving the public IP of the enterprise and the private IP of the device</li>
     *   <li>Passing the IPsec profile ID of the gateway</li>
     * </ul>
     * </p>
     *
     * @param activity   The {@link Activity} context for the login process.
     * @param info       The {@link ConnectionInfo} containing enterprise, user, and gateway details.
     * @param password   The user's password.
     * @param prefStore  A {@link PreferenceStore} instance for retrieving preferences like private IP.
     */
    public void login(Activity activity, ConnectionInfo info, String password,
                      PreferenceStore prefStore) {
        this.currentActivity = activity;
        this.hostActivity = activity;
        this.enterpriseName = info.getEnterpriseName();
        this.username = info.getUsername();
        this.password = password;
        this.serverUrl = info.getConnectUrl();
        this.vpnProfileUuid = info.getVpnProfileUuid();
        String ipsecProfileId = info.getGateway().getIpsecProfileId();
        // Stays empty; the request-id argument of the login call falls back to it when no
        // pref_request_id is stored.
        String eapId = "";
        eapIdIsFqdn = info.isFqdn();
        // An empty username or password sends no request and calls listener.onError instead.
        if (!username.isEmpty() && !password.isEmpty()) {
            params = new RegisterRequest();
            params.setEntName(enterpriseName);
            params.setUsername(username);
            // Location comes from the app-wide preference store under the keys "lat" and "LONG",
            // defaulting to empty strings, and not from the prefStore argument.
            params.setLatitude(SaseApplication.getPreferenceStore().getString("lat", ""));
            params.setLongitude(SaseApplication.getPreferenceStore().getString("LONG", ""));

            // The EAP id is derived from the username, the enterprise name and the FQDN flag of
            // this connection.
            params.setEapId(GeneralUtils.prepareEapId(params.getUsername(),
                    params.getEntName(), info.isFqdn()));
            // Grouped connections ask the server to pick the best gateway. The same flag is kept
            // in isGrouped for the OTP and TOTP extras.
            if (info.isGrouped()) {
                params.setLookForBest(true);
                isGrouped = true;
            } else {
                params.setLookForBest(false);
                isGrouped = false;
            }

            EnterpriseDao dao = new EnterpriseDao((activity));
            // The stored enterprise record supplies both the public IP and the version sent with
            // the request.
            Enterprise enterprise = dao.getEnterprise(info.getEnterpriseName());

            String connectionIp = enterprise.getPublicIp();
            // A null or empty public IP is normalised to "", so the request never carries null for
            // it.
            if (TextUtils.isEmpty(connectionIp)) {
                connectionIp = "";
            }
            params.setPublicIp(connectionIp);

            // The private IP is taken from the passed store's "private_ip" entry. Only when that
            // is empty is it derived from the local address for the current network type.
            String privateIp = prefStore.getString("private_ip", "");
            if (TextUtils.isEmpty(privateIp)) {
                privateIp = GeneralUtils.getLocalIpAddress(
                        NetworkUtils.getNetworkTypeId(activity)
                );
            }
            params.setPrivateIp(privateIp);
            int version = GeneralUtils.parseIntRoundDown(enterprise.getVersion());

            // This service carries the user's credentials. requestOtp builds its own service for
            // the same URL with null credentials.
            ConnectApi connectApi = ApiServiceFactory.createService(ConnectApi.class,
                    serverUrl, username, password);
            ApiCallback<String> callback = new ApiCallback<>() {
                    @Override
                    @EverythingIsNonNull
                    public void onResponse(Call<String> call, Response<String> response,
                                  String errorBody) {
                        // The call is cancelled once its reply is handled, whether or not the
                        // reply was successful.
                        call.cancel();
                        if (response.isSuccessful()) {
                            AppLogger.debug("GatewayLoginAPICall", "Login API: Success" +
                                    " Response");
                            processLoginResponse(response);
                        } else {
                            // This default message is replaced only when the error body parses as
                            // a GeneralResponse with a non-empty message.
                            String errorMessage = "Failed to connect... Please try later!";
                            if (errorBody != null) {
                                GeneralResponse generalResponse =
                                        GeneralUtils.parseXml(errorBody,
                                                GeneralResponse.class);

                                if (generalResponse != null && !TextUtils.isEmpty(
                                        generalResponse.getMessage())) {
                                    errorMessage = generalResponse.getMessage();
                                }
                            }

                            AppLogger.debug(
                                    "GatewayLoginAPICall", "onResponse: " + response.code() +
                                            ", Message - " + errorMessage
                            );
                            // 403 forwards the parsed message with HTTP_FORBIDDEN. 503 forwards
                            // HTTP_UNAVAILABLE with an empty message. Any other code goes to the
                            // exception overload with 3000 as its second argument.
                            if (response.code() == 403) {
                                AppLogger.debug("GatewayLoginAPICall", "Login API: 403 " +
                                        "Response*");
                                if (listener != null) {
                                    listener.onFailure(response,HttpURLConnection.HTTP_FORBIDDEN,
                                            errorMessage);
                                }
                            } else if (response.code() == 503) {
                                AppLogger.debug("GatewayLoginAPICall", "VPN: preLogin: 503: " +
                                        "Gateway under maintenance");
                                if (listener != null) {
                                    listener.onFailure(response,
                                            HttpURLConnection.HTTP_UNAVAILABLE, "");
                                }
                            } else {
                                listener.onFailure(new Exception(errorMessage)
                                        , 3000);
                            }
                        }
                    }

                    @Override
                    @EverythingIsNonNull
                    public void onFailure(Call<String> call, Throwable t) {
                        // Transport failures use the same exception overload and 3000 value as
                        // generic HTTP errors.
                        AppLogger.error("GatewayLoginAPICall", "Login API: onFailure: " +
                                t.getMessage());
                        listener.onFailure(t, 3000);
                        call.cancel();
                    }
                };

            // The request id is the stored pref_request_id when it is non-empty, and otherwise
            // eapId. For example, with nothing stored the id sent is "". Most other arguments are
            // read back from params, so the request sent matches what was just built.
            Call<String> loginCall = connectApi.login(params.getPrivateIp(),
                        !TextUtils.isEmpty(
                                SaseApplication.getPreferenceStore().getString("pref_request_id",
                                        "")) ? SaseApplication.getPreferenceStore().getString(
                                        "pref_request_id", "") : eapId,
                        params.getPublicIp(), params.getCbUrl(),
                        params.getEntName(), params.getUsername(), params.isLookForBest(),
                        params.getOsType(), params.getOsVersion(),
                        params.getClientVersion(),
                        params.getLatitude(), params.getLongitude(), params.getEapId(),
                        ipsecProfileId, null,
                        params.getPreferredGwFqdn(), params.getPreferredGwIp(), version,
                        GeneralUtils.getDeviceModel(), MdmConfig.getMdmDeviceId()
                );

            // The call is queued asynchronously, so login returns before either callback runs.
            ApiCallHelper.enqueueWithListener(loginCall, 0, callback, false);
        } else {
            this.listener.onError();
        }
    }

    /**
     * Processes the response received from a gateway login attempt.
     *
     * <p>This method interprets the auth type of the parsed login response
     * and takes the appropriate action:
     * <ul>
     *   <li>{@code BASIC} - notifies the listener that the login succeeded.</li>
     *   <li>{@code TOTP} - launch OTP Register page for user entry</li>
     *   <li>{@code OTP} - requests one-time password via {@link #requestOtp()}.</li>
     * </ul>
     * </p>
     *
     * @param response The raw HTTP response from the gateway login API.
     */
    private void processLoginResponse(Response response) {
        AppLogger.debug("GatewayLoginAPICall", "Login API: Process Result");
        // A null response or body is only logged, and the listener hears nothing.
        if (response != null && response.body() != null) {
            // Parsing and dispatch run on a fresh single-thread executor, off the thread that
            // delivered the reply.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // The body is parsed as XML into a TunnelResponse, whose auth type picks
                        // the branch below.
                        TunnelResponse tunnelResponse = GeneralUtils.parseXml(
                                response.body().toString(), TunnelResponse.class);
                        if (tunnelResponse != null) {
                            Map<String, String> data = new HashMap<>();

                            // An auth type other than these three matches no case, so nothing is
                            // reported to the listener.
                            switch (GeneralUtils.getAuthType(tunnelResponse)) {
                                case "BASIC" ->
                                {
                                    AppLogger.debug("GatewayLoginAPICall", "Login API: BASIC " +
                                            "LOGIN");
                                    if (listener != null) {
                                        // Verification is done
                                        listener.onResponse(response, HttpURLConnection.HTTP_OK);
                                    }
                                }
                                case "OTP" -> {
                                    AppLogger.debug("GatewayLoginAPICall", "Login API: OTP LOGIN");
                                    // requestOtp reuses the params built by login to ask the
                                    // gateway for a one-time password.
                                    requestOtp();
                                }
                                case "TOTP" -> {
                                    AppLogger.debug("GatewayLoginAPICall", "Login API: TOTP LOGIN");
                                    // On the TOTP path uid is empty because no OTP generation call
                                    // is made. private_ip is included here, but the OTP path does
                                    // not add it.
                                    data.put("enterpriseName", enterpriseName);
                                    data.put("username", username);
                                    data.put("uid", "");
                                    data.put("serverUrl", serverUrl);
                                    data.put("password", password);
                                    data.put("gateway_name", gateway);
                                    data.put("vpn_profile_uuid", vpnProfileUuid);
                                    data.put("type", "connect_api");
                                    data.put("login_type", "TOTP");
                                    data.put("private_ip", params.getPrivateIp());
                                    // Only the presence of these keys carries the flags, so the
                                    // receiver should check for the key rather than its value.
                                    if (eapIdIsFqdn) {
                                        data.put("eap_id_is_fqdn", "eap_id_is_fqdn");
                                    }

                                    if (isGrouped) {
                                        data.put("is_grouped", "is_grouped");
                                    }

                                    (new GeneralUtils(currentActivity.
                                            getBaseContext())).startActivity(currentActivity,
                                            OtpRegisterActivity.class, data);
                                }
                            }
                        } else {
                            AppLogger.error("GatewayLoginAPICall", "tunnelResponse is NULL");
                        }
                    } catch (Exception e) {
                        // Exceptions from parsing or dispatch are logged only; the listener is not
                        // notified.
                        AppLogger.error("GatewayLoginAPICall", "Exception :" + e.getMessage());
                    }

                }
            });
            // shutdown lets the already-submitted task finish and then releases the executor's
            // thread.
            executor.shutdown();
        } else {
            AppLogger.error("GatewayLoginAPICall", "Response or Response.body() is NULL");
        }
    }

    /**
     * Requests OTP generation using the RegisterRequest that login stored, so it may run only
     * after login has built params. A successful body goes to launchOtpRegister. HTTP errors and
     * transport failures reach listener.onFailure with 3000.
     */
    private void requestOtp() {
        final ConnectApi connectApi = ApiServiceFactory.createService(ConnectApi.class,
                serverUrl, null, null);

        ApiCallback<String> callback = new ApiCallback<>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response,
                          String errorBody) {
                // This default message is replaced only when the error body parses with a
                // non-empty message.
                String errorMessage = "Something went wrong... Please try later!";
                if (response.isSuccessful()) {
                    launchOtpRegister(response.body());
                } else {
                    if (errorBody != null) {
                        GeneralResponse generalResponse = GeneralUtils.
                                parseXml(errorBody, GeneralResponse.class);

                        if (generalResponse != null && !TextUtils.isEmpty(
                                generalResponse.getMessage())) {
                            errorMessage = generalResponse.getMessage();
                        }
                    }
                    AppLogger.debug("GatewayLoginAPICall", "onResponse: " +
                            response.code() + ", Message - " + errorMessage);
                    listener.onFailure(new Exception(errorMessage),
                            3000);
                }
                // The call is cancelled after both the success and the error branch.
                call.cancel();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                AppLogger.error("GatewayLoginAPICall",
                        "onFailure: " + t.getMessage());
                listener.onFailure(t, 3000);
                call.cancel();
            }
        };

        // Unlike the login call, this sends no request id or IPsec profile id.
        Call<String> call = connectApi.otpGen(params.getPrivateIp(), params.getPublicIp(),
                params.getCbUrl(), params.getEntName(), params.getUsername(),
                params.isLookForBest(), params.getOsType(), params.getOsVersion(),
                params.getClientVersion(), params.getLatitude(), params.getLongitude(),
                params.getEapId(), 2,
                GeneralUtils.getDeviceModel(), MdmConfig.getMdmDeviceId()
            );

        ApiCallHelper.enqueueWithListener(call, 0, callback, false);
    }

    /**
     * Parses the OTP generation reply on its own executor thread. It then opens
     * OtpRegisterActivity with the same connection extras as the TOTP path, plus login_type OTP
     * and the uid from the reply.
     */
    private void launchOtpRegister(String response) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new TimerTask() {
            @Override
            public void run() {
                GeneralResponse generalResponse = GeneralUtils.
                        parseXml(response, GeneralResponse.class);

                Map<String, String> data = new HashMap<>();
                data.put("enterpriseName", enterpriseName);
                data.put("username", username);
                data.put("serverUrl", serverUrl);
                data.put("password", password);
                data.put("gateway_name", gateway);
                data.put("vpn_profile_uuid", vpnProfileUuid);
                data.put("type", "connect_api");
                data.put("login_type", "OTP");
                if (eapIdIsFqdn) {
                    data.put("eap_id_is_fqdn", "eap_id_is_fqdn");
                }
                if (isGrouped) {
                    data.put("is_grouped", "is_grouped");
                }

                // The screen opens only when the reply contains an otpGen element that supplies
                // the uid. Otherwise the problem is only logged and the listener is not told.
                if (generalResponse != null && generalResponse.getOtpGen() != null) {
                    data.put("uid", generalResponse.getOtpGen().getUid());
                    (new GeneralUtils(currentActivity.getBaseContext())).
                            startActivity(currentActivity, OtpRegisterActivity.class, data);
                } else {
                    AppLogger.error("GatewayLoginAPICall",
                            "generalResponse or generalResponse.getOtpGen() is NULL");
                }
            }
        });
        // shutdown after submit lets the parse task complete before the thread is released.
        executor.shutdown();
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }
}
