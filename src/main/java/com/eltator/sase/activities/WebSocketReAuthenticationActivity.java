/*
 * Re-runs the VPN pre-login for the stored current connection and sends the result on to the next
 * step, with an enterprise-branded loader shown while it works. onCreate loads the connection and
 * the optional extras, then startConnection resolves the enterprise and calls preLogin, which
 * sends the prelogin request and dispatches on the HTTP status. A 2xx response goes to
 * processTunnelResponse, which saves the tunnel response and trusted-network flag, then either
 * finishes or hands off to an OTP or TOTP screen. A 401 or 403 goes to authLogin, which opens the
 * login screen or runs a gateway login whose body is fed back into processTunnelResponse, and a
 * 307 starts a SAML web login. The fields connectionInfo, enterprise, enterpriseRepository and
 * context are shared by all these steps, so startConnection must run before any callback uses
 * them.
 */
package com.eltator.sase.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.verizon.trustedconnection.R;
import com.eltator.sase.SaseApplication;
import com.eltator.sase.apis.ConnectApi;
import com.eltator.sase.apis.RegisterApi;
import com.eltator.sase.enums.DialogType;
import com.eltator.sase.models.RegisterRequest;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.responses.GeneralResponse;
import com.eltator.sase.models.responses.TunnelResponse;
import com.eltator.sase.utils.CryptoManager;
import com.eltator.sase.utils.DialogHelper;
import com.eltator.sase.utils.EnterpriseLogoLoader;
import com.eltator.sase.utils.GeneralUtils;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.MdmConfig;
import com.eltator.sase.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import app.network.ApiCallHelper;
import app.network.ApiServiceFactory;
import app.network.GatewayLogin;
import app.databinding.WebsocketReauthBinding;
import app.connection.dao.ConnectionDao;
import app.connection.dao.EnterpriseDao;
import callbacks.ApiCallback;
import callbacks.ConnectionListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

/**
 * Takes initLoaderView, sharedPreferencesManager, latitude and longitude from BaseActivity, while
 * the loader views it drives belong to the inflated binding.
 */
public class WebSocketReAuthenticationActivity extends BaseActivity {

    private static final String TAG = "WebSocketReAuthenticationActivity";

    /**
     * Starts as the activity, and startConnection replaces it with the application context, so
     * later string lookups, DAOs and logo loading get the application context.
     */
    private Context context;
    private Activity activity;
    /**
     * Read from the store in onCreate, and replaced by handleSamlRedirection with a fresh stored
     * copy after it saves a new uuid.
     */
    ConnectionInfo connectionInfo;
    ConnectionDao connectionInfoStore;
    /**
     * enterpriseName first comes from the intent and is overwritten in preLogin by the
     * connection's enterprise name. reauthReason becomes the first loader message.
     */
    String enterpriseName, reauthReason;
    String authToken;
    String username, connectUrl;
    Enterprise enterprise;
    /**
     * Created in startConnection and reused by processTunnelResponse to reload the enterprise
     * after the connection has been saved.
     */
    EnterpriseDao enterpriseRepository;
    private WebsocketReauthBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding must be in place before any progress call, because showProgressDialog and
        // hideProgressDialog reach the loader views through it.
        binding = WebsocketReauthBinding.inflate(getLayoutInflater());
        View view = binding.getRoot();
        setContentView(view);
        initLoaderView();
        activity = this;
        context = this;
        connectionInfoStore = new ConnectionDao(this);
        // startConnection and preLogin dereference this without a null check, so a stored current
        // connection must exist before this screen opens.
        connectionInfo = connectionInfoStore.getConnectionInfo("pref_current_connection_info");
        Intent intentData = getIntent();
        if (intentData.hasExtra("enterpriseName")) {
            enterpriseName = getIntent().getStringExtra("enterpriseName");
            // This lookup only serves the first logo shown; startConnection replaces enterprise
            // with the one named by the stored connection.
            enterprise = getEnterprise(enterpriseName);
            EnterpriseLogoLoader.showEnterpriseLogo(context, enterprise, binding.loader.logoImage);
        }
        //set the reauth reason
        if (intentData.hasExtra("websocket_reauth_reason")) {
            reauthReason = getIntent().getStringExtra("websocket_reauth_reason");
        }
        startConnection();
    }

    public void startConnection() {
        AppLogger.debug(TAG, "execute called");
        // From here on the DAOs created below and the string lookups in preLogin get the
        // application context rather than the activity.
        context = SaseApplication.getAppContext();
        enterpriseRepository = new EnterpriseDao(context);
        enterprise = enterpriseRepository.getEnterprise(connectionInfo.getEnterpriseName());
        // The reason extra becomes the loader text, so a reason of "Reconnecting" shows
        // "Reconnecting...". preLogin replaces this text as soon as it passes its empty-field
        // check.
        showProgressAsync(reauthReason + "...");
        // preLogin reads enterprise settings directly, so the lookup above must find an
        // enterprise.
        preLogin(connectionInfo, connectionInfo.isTrustedNetwork());
    }

    /**
     * Builds the prelogin request from the connection and enterprise, picks an authenticated API
     * service, sends the request asynchronously and dispatches on the status code. The
     * isTrustedNetwork argument only chooses the loader text here; the actual trust result comes
     * back in the tunnel response.
     */
    private void preLogin(ConnectionInfo connectionInfo, boolean isTrustedNetwork) {
        AppLogger.debug(TAG, "preLogin()");
        // Initializations
        enterpriseName = connectionInfo.getEnterpriseName();
        username = connectionInfo.getUsername();
        connectUrl = connectionInfo.getConnectUrl();
        String uuid = connectionInfo.getUuid();
        // getGateway is dereferenced before the empty-field check, so the connection needs a
        // gateway even when the request is never sent.
        String ipsecProfileId = connectionInfo.getGateway().getIpsecProfileId();
        // Both username and connectUrl must be non-empty. Otherwise the else branch logs, hides
        // the loader and finishes without making any request.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(connectUrl)) {

            if (isTrustedNetwork) {
                AppLogger.debug(TAG, "preLogin() isTrustedNetwork TRUE");
                showProgressAsync(context.getString(R.string.checking_trusted_network));
            } else {
                showProgressAsync(context.getString(R.string.connecting_to) + " " + connectionInfo.getGroupOrGatewayName() + "...");
            }

            // Passwordless login is requested exactly when the enterprise does not remember
            // credentials; for example, isRememberCredential false gives passwordLessLogin true.
            boolean passwordLessLogin = !this.enterprise.getApplicationControl().isRememberCredential();
            RegisterRequest registerRequest = new RegisterRequest();
            // Grouped connections ask the server to look for the best gateway.
            registerRequest.setLookForBest(connectionInfo.isGrouped());
            registerRequest.setAction("prelogin");
            registerRequest.setEntName(enterprise.getEnterpriseName());
            registerRequest.setUsername(username);
            // These are the inherited location fields, and their values at this moment go into the
            // request.
            registerRequest.setLatitude(latitude);
            registerRequest.setLongitude(longitude);
            //for ipstickyness
            if (enterprise.getApplicationControl() != null && enterprise.getApplicationControl().isIpStickiness()) {
                AppLogger.info(TAG, "IP Stickiness");
                AppLogger.debug(TAG, "Gateway: " + connectionInfo.getGateway().getName());
                String preGatwayIP = GeneralUtils.getPreviousTunnelIp(context, connectionInfo.getGateway().getUuid());
                registerRequest.setPreferredGwFqdn(connectionInfo.getGatewayFqdn());
                registerRequest.setPreferredGwIp(connectionInfo.getGatewayIp());
                registerRequest.setTunnelIp(TextUtils.isEmpty(preGatwayIP) ? "0.0.0.0" : preGatwayIP);
            }
            ConnectApi apiService;
            // Under MDM the service authenticates with a Basic header that CryptoManager builds
            // from the enterprise name and username. Otherwise the factory receives the username
            // and the authToken field.
            if (MdmConfig.isMdmEnabled()) {
                CryptoManager cryptoManager = new CryptoManager();
                String authHeader = cryptoManager.buildBasicAuthHeader(enterpriseName, username);
                apiService = ApiServiceFactory.buildService(ConnectApi.class, connectUrl, authHeader, false, false);
            } else {
                apiService = ApiServiceFactory.createService(ConnectApi.class, connectUrl, username, authToken);
            }
            // A null or empty public IP becomes an empty string, so the call gets "" rather than
            // null.
            String publicIp = enterprise.getPublicIp();
            if (TextUtils.isEmpty(publicIp)) {
                publicIp = "";
            }
            // A stored private_ip preference wins. The local address for the current network type
            // is read only when that preference is empty.
            String privateIp = sharedPreferencesManager.getString("private_ip", "");
            if (TextUtils.isEmpty(privateIp))
                privateIp = GeneralUtils.getLocalIpAddress(NetworkUtils.getNetworkTypeId(context));

            //REGISTER WITH SERVER
            String networkChange =  sharedPreferencesManager.getString("pref_request_id", "");
            if (TextUtils.isEmpty(networkChange)) networkChange="";
            // Argument order must match ConnectApi.preLogin. The EAP id comes from username,
            // enterprise name and the FQDN flag, an empty uuid is sent as null, and the enterprise
            // version passes through GeneralUtils.parseIntRoundDown.
            Call<String> call = apiService.preLogin(
                    registerRequest.getAction(), networkChange, privateIp, publicIp, registerRequest.getCbUrl(),
                    registerRequest.getEntName(), registerRequest.getUsername(), registerRequest.isLookForBest(),
                    registerRequest.getOsType(), registerRequest.getOsVersion(), registerRequest.getClientVersion(),
                    registerRequest.getLatitude(), registerRequest.getLongitude(), "", GeneralUtils.prepareEapId(registerRequest.getUsername(), registerRequest.getEntName(), connectionInfo.isFqdn()),
                    ipsecProfileId, TextUtils.isEmpty(uuid) ? null : uuid, true, passwordLessLogin,
                    registerRequest.getPreferredGwFqdn(), registerRequest.getPreferredGwIp(), registerRequest.getPreferredTunnelIp(), true,
                    GeneralUtils.parseIntRoundDown(enterprise.getVersion()), GeneralUtils.getDeviceModel(), MdmConfig.getMdmDeviceId(), MdmConfig.isMdmEnabled()
            );
            // Status codes are checked in this order: 2xx, 403, 401, 503, 307 with an error body,
            // and then everything else, which ends the flow.
            ApiCallHelper.enqueueWithListener(call, 0, new ApiCallback<>() {
                @Override
                @EverythingIsNonNull
                public void onResponse(Call<String> call, Response<String> response, String errorBody) {
                    try {
                        // The cancel is repeated in the finally block, so it still happens if one
                        // of the handlers below throws.
                        call.cancel();
                        if (response.isSuccessful()) {
                            AppLogger.debug(TAG, "VPN: preLogin: Success - Tunnel Response");
                            // hideProgressAsync is queued after processTunnelResponse returns, so
                            // the loader is also hidden after the OTP and TOTP hand-offs, which do
                            // not hide it themselves.
                            processTunnelResponse(response.body(), connectionInfo);
                            hideProgressAsync();
                        } else if (response.code() == 403) {
                            AppLogger.debug(TAG, "VPN: preLogin: 403 Password wrong");
                            AppLogger.debugAtLevel2(TAG, "HTTP_FORBIDDEN Set password empty in connectionInfo");
                            // With the password cleared, authLogin takes its empty-password
                            // branch and opens the login screen flagged as forbidden.
                            connectionInfo.setPassword("");
                            authLogin(connectionInfo, true, true);
                        } else if (response.code() == 401) {
                            AppLogger.debug(TAG, "VPN: preLogin: 401: Authentication Required");
                            // The stored password is kept. If it is empty, authLogin still opens
                            // the login screen, but without the forbidden flag.
                            authLogin(connectionInfo, false, false);
                        } else if (response.code() == 503) {
                            AppLogger.debug(TAG, "VPN: preLogin: 503: Gateway under maintenance");
                            hideProgressAsync();
                            GeneralUtils.showMaintenanceDialog(activity, context, connectionInfo, true);
                        } else if (response.code() == 307 && response.errorBody() != null) {
                            AppLogger.debug(TAG, "VPN: preLogin: 307 - SAML Login");
                            AppLogger.debugAtLevel2(TAG, "Response Error Body: " + errorBody);
                            handleSamlRedirection(errorBody, connectionInfo.getVpnProfileUuid());
                        } else {
                            // The portal message is pulled from the XML error body only for the
                            // log. A failed parse or an empty message leaves it as "".
                            String message = "";
                            if (errorBody != null) {
                                GeneralResponse generalResponse = GeneralUtils.parseXml(errorBody, GeneralResponse.class);
                                if (generalResponse != null && !TextUtils.isEmpty(generalResponse.getMessage()))
                                    message = generalResponse.getMessage();
                            }
                            AppLogger.debug(TAG, "VPN: OnFailure preLogin: " + response.code() + "Message - " + message);
                            AppLogger.debug(TAG, "VPN: preLogin: " + response.code() + ", Web socket reauthentication is failed" +", Portal Message -"+message );
                            hideProgressAsync();
                            finish();
                        }
                    } finally {
                        call.cancel();
                    }
                }

                @Override
                @EverythingIsNonNull
                public void onFailure(Call<String> call, Throwable t) {
                    // A transport failure or exception ends the reauthentication by hiding the
                    // loader and closing this screen.
                    AppLogger.error(TAG, "preLogin: onFailure: " + t.getMessage()+ ", Web socket reauthentication is failed");
                    hideProgressAsync();
                    call.cancel();
                    finish();
                }
            }, false);

        } else {
            AppLogger.error(TAG, context.getString(R.string.fields_cannot_be_empty)+ ", Web socket reauthentication is failed");
            hideProgressAsync();
            finish();
        }
    }

    /**
     * Loader updates are posted through runOnUiThread, so network callbacks can call these helpers
     * from any thread.
     */
    private void showProgressAsync(String message) {
        AppLogger.debug(TAG, "showProgressDialog - " + message);
        runOnUiThread(() -> showProgressDialog(message));
    }

    private void hideProgressAsync() {
        runOnUiThread(this::hideProgressDialog);
    }

    /**
     * Hide the progress loader
     */
    private void hideProgressDialog() {
        AppLogger.debug(TAG, "hideProgressDialog called");
        // Only the visibility changes, and the last message stays in loaderText until the next
        // show replaces it.
        binding.loader.loaderView.setVisibility(View.GONE);
    }
    /**
     * Show Progress Dialog and set enterprise logo
     *
     * @param message message to display
     */
    private void showProgressDialog(String message) {
        //set enterprise logo
        EnterpriseLogoLoader.showEnterpriseLogo(context, enterprise, binding.loader.logoImage);
        binding.loader.loaderView.setVisibility(View.VISIBLE);
        // A null or empty message keeps the previous loader text; only the logo and visibility are
        // refreshed.
        if (!TextUtils.isEmpty(message)) {
            binding.loader.loaderText.setText(message);
        }
    }

    /**
     * Process tunnel response
     *
     * @param tunnelXmlData tunnel response XML
     * @param connectionInfo connection info
     */
    private void processTunnelResponse(String tunnelXmlData, ConnectionInfo connectionInfo) {
        AppLogger.debug(TAG, "Process Tunnel Response");
        // Check if data is available
        ConnectionInfo currentConnectionInfo = connectionInfoStore
                .getConnectionInfo("pref_current_connection_info");
        if (tunnelXmlData != null && currentConnectionInfo != null) {
            TunnelResponse tunnelResponse = GeneralUtils.parseXml(tunnelXmlData,
                    TunnelResponse.class);
            if (tunnelResponse != null) {
                // Check if trusted check failed (- lost trusted network)
                boolean isTrustedCheckFailed = false;
                // The trust check fails when the server now reports an untrusted network while
                // both the trusted-network preference and pref_on_connection are true. For
                // example, both prefs true with an untrusted response sets the flag, and every
                // other combination leaves it false.
                if (!tunnelResponse.isTrustedNetwork() &&
                        sharedPreferencesManager.getBoolean("com.verizon.trustedconnection.action.TRUSTED_NETWORK", false) &&
                        sharedPreferencesManager.getBoolean("pref_on_connection", false)) {
                    isTrustedCheckFailed = true;
                }
                // Manage trusted network flag
                if (!tunnelResponse.isTrustedNetwork() && currentConnectionInfo.isTrustedNetwork()) {
                    sharedPreferencesManager.put(
                            "com.verizon.trustedconnection.action.TRUSTED_NETWORK", false);
                }

                //Save Tunnel Response to connection Info
                if (!isTrustedCheckFailed) {
                    AppLogger.debug(TAG, "setTunnelResponse in Connection Info");
                    currentConnectionInfo.setTunnelResponse(tunnelResponse);
                }
                currentConnectionInfo.setTrustedNetwork(tunnelResponse.isTrustedNetwork());
                connectionInfoStore.saveConnectionInfo(currentConnectionInfo, "pref_current_connection_info");
                // The enterprise is reloaded after the save, so the cookie saves below write onto
                // the enterprise named by this connection.
                enterprise = enterpriseRepository.getEnterprise(currentConnectionInfo.getEnterpriseName());

                // Branch order matters: trusted keep-alive first, then the failed trust check,
                // then redirection nodes, then a ready tunnel password, and only after those a
                // login by auth type.
                if (currentConnectionInfo.isTrustedNetwork() && !TextUtils.isEmpty(tunnelResponse.getKeepaliveInterval())) {
                    AppLogger.debug(TAG, "Trusted Network - Keep Alive");
                    saveEnterpriseCookie(enterprise, tunnelResponse.getCookie());
                    connectionInfoStore.saveConnectionInfo(currentConnectionInfo, "pref_current_connection_info");
                    DialogHelper dialogHelper = new DialogHelper(this);
                    // The warning dialog gets the activity and the root view's context, and the
                    // screen finishes right after showing it.
                    dialogHelper.showDialog(activity, binding.getRoot()
                                    .getContext(), getString(R.string.trusted_network_detected_message), null, null,
                            DialogType.WARNING);
                    hideProgressAsync();
                    finish();
                } else if (isTrustedCheckFailed) {
                    AppLogger.debug(TAG, "Trusted network prelogin check failed");
                    sharedPreferencesManager.put("com.verizon.trustedconnection.action.TRUSTED_NETWORK", false);
                    hideProgressAsync();
                    finish();
                } else if (isGroupedAndNotRetriggered(currentConnectionInfo) && tunnelResponse.getRedirection() != null &&
                        tunnelResponse.getRedirection().getNodes() != null &&
                        tunnelResponse.getRedirection().getNodes().getNodeList().size() > 0) {
                    AppLogger.debug(TAG, "Tunnel has NodeList");
                    saveEnterpriseCookie(enterprise, currentConnectionInfo.getTunnelResponse().getCookie());
                    hideProgressAsync();
                    finish();
                } else if (!TextUtils.isEmpty(tunnelResponse.getTunnelPassword())) {
                    AppLogger.debug(TAG, "Tunnel password not empty");
                    saveEnterpriseCookie(enterprise, currentConnectionInfo.getTunnelResponse().getCookie());
                    hideProgressAsync();
                    finish();
                } else {
                    // Find out Auth-type and process login
                    AppLogger.debug(TAG, "PreLogin API: No Tunnel Password");
                    // OTP and TOTP hand off to other screens without finishing this one, and BASIC
                    // finishes. Any other value leaves the screen open with no further step.
                    String authType = GeneralUtils.getAuthType(tunnelResponse);
                    switch (authType) {
                        case "OTP":
                            AppLogger.debug(TAG, "PreLogin API: OTP LOGIN");
                            requestOtp(currentConnectionInfo.getConnectUrl());
                            break;
                        case "TOTP":
                            AppLogger.debug(TAG, "PreLogin API: TOTP LOGIN");
                            // TOTP data carries the stored password and connection details to
                            // OtpRegisterActivity. The flag keys are added, with their own name as
                            // the value, only when the flag is set.
                            Map<String, String> data = new HashMap<>();
                            data.put("enterpriseName", currentConnectionInfo.getEnterpriseName());
                            data.put("username", currentConnectionInfo.getUsername());
                            data.put("uid", currentConnectionInfo.getUuid());
                            data.put("serverUrl", currentConnectionInfo.getConnectUrl());
                            data.put("password", currentConnectionInfo.getPassword());
                            data.put("gateway_name", currentConnectionInfo.getGroupOrGatewayName());
                            data.put("vpn_profile_uuid", currentConnectionInfo.getVpnProfileUuid());
                            data.put("type", "connect_api");
                            data.put("login_type", "TOTP");
                            if (currentConnectionInfo.isFqdn()) {
                                data.put("eap_id_is_fqdn", "eap_id_is_fqdn");
                            }
                            if (currentConnectionInfo.isGrouped()) {
                                data.put("is_grouped", "is_grouped");
                            }
                            GeneralUtils enterpriseUtils = new GeneralUtils(activity.getBaseContext());
                            enterpriseUtils.startActivity(activity, OtpRegisterActivity.class,
                                    data);
                            break;
                        case "BASIC":
                            AppLogger.debug(TAG, "PreLogin API: BASIC LOGIN");
                            hideProgressAsync();
                            finish();
                            break;
                        default:
                            break;
                    }
                }
            } else {
                AppLogger.error(TAG, "Could not process tunnel response: Tunnel Response is Null");
                hideProgressAsync();
                finish();
            }
        } else {
            AppLogger.error(TAG, "Could not process tunnel response: Response Data or Connection Info is Null");
            hideProgressAsync();
            finish();
        }
    }

    /**
     * Request OTP generation
     *
     * @param serverUrl Url for connection
     */
    private void requestOtp(String serverUrl) {
        // Uses the connectionInfo field, not the connection just reread from the store, for the
        // gateway name in the loader text.
        showProgressAsync(context.getString(R.string.connecting_to) + " " + connectionInfo.getGroupOrGatewayName() + "...");
        // Only the action is set on this request, so every other argument below comes from
        // whatever RegisterRequest holds by default.
        RegisterRequest registerRequest = new RegisterRequest();
        registerRequest.setAction("register_otp_gen");
        // The server URL gets a scheme through buildUrlWithScheme, and the service is created
        // without credentials.
        RegisterApi apiService = ApiServiceFactory.createService(RegisterApi.class,
                GeneralUtils.buildUrlWithScheme(serverUrl, true), null, null);

        String uid = sharedPreferencesManager.getString("pref_request_id", "");
        if (TextUtils.isEmpty(uid)) uid = "";
        // pref_request_id is sent as the uid argument and is empty when unset.
        Call<String> call = apiService.registerOtpGen(
                registerRequest.getAction(), uid, registerRequest.getPrivateIp(), registerRequest.getCbUrl(), registerRequest.getEntName(),
                registerRequest.getUsername(), true, registerRequest.getOsType(),
                registerRequest.getOsVersion(), registerRequest.getClientVersion(), registerRequest.getLatitude(), registerRequest.getLongitude(), true,
                2, GeneralUtils.getDeviceModel(), MdmConfig.getMdmDeviceId()
        );
        ApiCallHelper.enqueue(call, 0, new Callback<>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<String> call, Response<String> response) {
                // A 2xx response moves on to processOtpResponse, and any other status finishes the
                // screen.
                if (response.isSuccessful()) {
                    processOtpResponse(response.body());
                } else {
                    AppLogger.error(TAG, "registerOtpGen: " + response.code());
                    hideProgressAsync();
                    finish();
                }
                call.cancel();
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<String> call, Throwable t) {
                AppLogger.error(TAG, "onFailure: " + t.getMessage());
                call.cancel();
                hideProgressAsync();
                finish();
            }

        }, false);
    }

    /**
     * Process OTP response
     *
     * @param otpXmlData OTP generation response XML
     */
    private void processOtpResponse(String otpXmlData) {
        // Connection details come from the connectionInfo field. The uid handed on is the one from
        // the otp_gen element, and when the parse fails or that element is absent the screen
        // finishes.
        GeneralResponse generalResponse = GeneralUtils.parseXml(otpXmlData, GeneralResponse.class);
        Map<String, String> data = new HashMap<>();
        data.put("enterpriseName", connectionInfo.getEnterpriseName());
        data.put("username", connectionInfo.getUsername());
        data.put("gateway_name", connectionInfo.getGroupOrGatewayName());
        data.put("serverUrl", connectionInfo.getConnectUrl());
        data.put("password", connectionInfo.getPassword());
        AppLogger.debugAtLevel2(TAG,"processOtpResponse Get password from connectionInfo");
        data.put("login_type", "OTP");
        if (connectionInfo.isFqdn()) {
            data.put("eap_id_is_fqdn", "eap_id_is_fqdn");
        }
        if (connectionInfo.isGrouped()) {
            data.put("is_grouped", "is_grouped");
        }
        // if otp_gen not exists data will be null in xml
        if (generalResponse != null && generalResponse.getOtpGen() != null) {
            data.put("uid", generalResponse.getOtpGen().getUid());
            GeneralUtils enterpriseUtils = new GeneralUtils(activity.getBaseContext());
            enterpriseUtils.startActivity(activity, OtpRegisterActivity.class, data);
        } else {
            AppLogger.error(TAG, "generalResponse.getOtpGen(): NULL");
            hideProgressAsync();
            finish();
        }

    }

    /**
     * Login with Basic Authentication
     *
     * @param connectionInfo details of connection
     * @param passwordEmpty  is password empty?
     * @param is403          whether the login was forbidden
     */
    private void authLogin(ConnectionInfo connectionInfo, boolean passwordEmpty, boolean is403) {
        // Chooses by whether the connection's password is empty. An empty password opens the login
        // screen; otherwise a gateway login runs and its outcome arrives through the listener.
        AppLogger.debug(TAG, "authLogin()");

        // If password is empty redirect to Login
        String username = connectionInfo.getUsername();
        String password = connectionInfo.getPassword();
        String connectUrl = connectionInfo.getConnectUrl();
        String enterpriseName = connectionInfo.getEnterpriseName();
        String vpnProfileUuid = connectionInfo.getVpnProfileUuid();
        // For example, after a 403 preLogin clears the password and calls here, so this branch
        // runs and the login screen receives is_forbidden.
        if (TextUtils.isEmpty(password)) {
            hideProgressAsync();
            redirectToLogin(enterpriseName, username, connectUrl, vpnProfileUuid, is403);
        } else {

            // do normal login with new password
            GatewayLogin<String> gatewayLogin = new GatewayLogin<>();
            gatewayLogin.setGateway(connectionInfo.getGroupOrGatewayName());
            gatewayLogin.setListener(new ConnectionListener() {

                @Override
                public void onFailure(Response responseCall, int statusCode, String message) {
                    // A 403 clears the password and calls authLogin again. The second call sees an
                    // empty password and redirects to login, so the recursion stops after one
                    // level.
                    if (statusCode == 403) {
                        AppLogger.debug(TAG, "onFailure: 403 Login API Call, make password empty, " + message);
                        connectionInfo.setPassword("");
                        authLogin(connectionInfo, true, true);
                    } else if (responseCall.code() == 503) {
                        AppLogger.debug(TAG, "VPN: preLogin: 503: Gateway under maintenance");
                        hideProgressAsync();
                        GeneralUtils.showMaintenanceDialog(activity, context, connectionInfo, true);
                    }
                }

                @Override
                public void onFailure(Throwable t, int statusCode) {
                    AppLogger.debug(TAG, "onFailure: Login API Call: " + t.getMessage());
                    hideProgressAsync();
                    finish();
                }

                @Override
                public void onCompleted() {
                    AppLogger.debug(TAG, "onCompleted: Login API Call");
                    hideProgressAsync();
                    finish();
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onResponse(Response responseCall, int responseCode) {
                    AppLogger.debug(TAG, "onResponse: Login API Call");
                    // Removes any temp_password preference once a login body arrives, then runs
                    // the body through the same tunnel handling as a successful prelogin.
                    if (responseCall != null && responseCall.body() != null) {
                        // Remove the temporary password if present
                        if (sharedPreferencesManager.contains("temp_password"))
                            sharedPreferencesManager.remove("temp_password");
                        AppLogger.debug(TAG, "Start to process Tunnel Response");
                        processTunnelResponse(responseCall.body().toString(), connectionInfo);
                    } else {
                        // A missing body with status 503 shows the maintenance dialog instead of
                        // finishing.
                        if (responseCall.code() == 503) {
                            AppLogger.debug(TAG, "VPN: gatewayLoginAPICall: 503: Gateway under maintenance");
                            hideProgressAsync();
                            GeneralUtils.showMaintenanceDialog(activity, context, connectionInfo, true);
                        } else {
                            AppLogger.error(TAG, "response.body() NULL");
                            hideProgressAsync();
                            finish();
                        }
                    }
                }

                @Override
                public void onError() {
                    AppLogger.error(TAG, "onError: Login API Call, Websocket reauthentication is failed");
                    hideProgressAsync();
                    finish();
                }
            });

            // Do Basic Login
            AppLogger.debug(TAG, "Connect Login API Trigger: " + username);
            // The listener is attached before login is called, so results from this call reach the
            // callbacks above.
            gatewayLogin.login(activity, connectionInfo, password, sharedPreferencesManager);
        }

    }

    /**
     * Save Cookie for newly connected enterprise
     */
    private void saveEnterpriseCookie(Enterprise enterprise, String cookie) {
        // A null or empty cookie is ignored, leaving the stored enterprise cookie as it was.
        // Otherwise the enterprise object is changed in place and saved through a new
        // EnterpriseDao on the current context.
        if (!TextUtils.isEmpty(cookie)) {
            AppLogger.debug(TAG, "Save Cookie for Enterprise");
            enterprise.setCookie(cookie);
            AppLogger.debug(TAG, "Update enterprise");
            EnterpriseDao enterpriseRepository = new EnterpriseDao(context);
            enterpriseRepository.saveEnterprise(enterprise);
        }
    }

    /**
     * Redirect to Login
     *
     * @param enterpriseName Enterprise name
     * @param username       Username
     * @param serverUrl      Connection url
     */
    private void redirectToLogin(String enterpriseName, String username, String serverUrl, String vpnProfileUuid, boolean is403) {
        AppLogger.debug(TAG, "redirectAndGetPassword()");
        Map<String, String> data = new HashMap<>();
        data.put("enterpriseName", enterpriseName);
        data.put("username", username);
        data.put("serverUrl", serverUrl);
        data.put("vpn_profile_uuid", vpnProfileUuid);
        // is_forbidden is added only on the 403 paths, with the key itself as the value, and the
        // login screen always receives type connect_api.
        if (is403) {
            data.put("is_forbidden", "is_forbidden");
        }
        data.put("type", "connect_api");
        AppLogger.debug(TAG, "Redirect to Login screen");
        new GeneralUtils(activity.getBaseContext()).startActivity(activity, LoginActivity.class, data);
    }

    /**
     * Handle SAML Redirection
     *
     * @param errorBody      error body from HTTP Request
     * @param vpnProfileUuid VPN profile uuid passed to the web login
     */
    private void handleSamlRedirection(String errorBody, String vpnProfileUuid) {
        // Check if data is available
        if (errorBody != null) {
            AppLogger.debug(TAG, "handleSAMLRedirection()");

            // Parse response
            GeneralResponse generalResponse = GeneralUtils.parseXml(errorBody,
                    GeneralResponse.class);

            if (generalResponse != null) {

                // Get response data
                if (generalResponse.getPreLogin() != null &&
                        generalResponse.getPreLogin().getLocation() != null) {
                    String tUuid = generalResponse.getPreLogin().getUuid();
                    // Writes the uuid from the SAML response onto a fresh copy of the stored
                    // connection and saves it. From then on the field points at that copy.
                    connectionInfo = connectionInfoStore.getConnectionInfo("pref_current_connection_info");
                    connectionInfo.setUuid(tUuid);
                    connectionInfoStore.saveConnectionInfo(connectionInfo,
                            "pref_current_connection_info");
                    // Start intent
                    Map<String, String> data = new HashMap<>();
                    data.put("url", generalResponse.getPreLogin().getLocation());
                    data.put("vpn_profile_uuid", vpnProfileUuid);
                    data.put("type", "connect_api");
                    // Uses the enterpriseName field set in preLogin.
                    data.put("enterpriseName", enterpriseName);
                    AppLogger.debug(TAG, "Redirect to Web Activity: SAML Login");
                    new GeneralUtils(context).startActivity(activity, WebActivity.class, data);
                }
            }
        }
    }

    /***
     * Return true if the connection is grouped and not retriggered
     *
     * @return return flag is grouped
     */
    private boolean isGroupedAndNotRetriggered(ConnectionInfo connectionInfo) {
        // Both conditions must hold, so a retriggered grouped connection skips the node-list
        // branch in processTunnelResponse.
        return connectionInfo.isGrouped() && !connectionInfo.isRetriggered();
    }
}
