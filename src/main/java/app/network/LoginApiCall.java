/*
 * Runs a multi-step enrollment against the RegisterApi service. login sends a credentialed
 * request. When the reply holds a request id, the flow moves on to a pre-register request;
 * otherwise the reply goes straight to processLoginResult. A pre-register error reply may send the
 * user to an in-app web page, after saving a uuid so that resumeLogin can continue later.
 * processLoginResult picks OTP, TOTP or basic enrollment from the parsed reply and opens the
 * matching activity or reports completion. State lives in instance fields set by login or
 * resumeLogin and in PreferenceStore keys such as pref_request_id and pref_reauth, which later
 * steps read, so setListener has to be called before either entry point.
 */
package app.network;

import android.app.Activity;
import android.text.TextUtils;

import com.verizon.trustedconnection.R;
import com.eltator.sase.SaseApplication;
import com.eltator.sase.activities.MainActivity;
import com.eltator.sase.activities.OtpRegisterActivity;
import com.eltator.sase.activities.SettingsActivity;
import com.eltator.sase.activities.TotpAuthDetailActivity;
import com.eltator.sase.activities.TotpQROverEmailActivity;
import com.eltator.sase.activities.WebActivity;
import com.eltator.sase.apis.RegisterApi;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.responses.GeneralResponse;
import com.eltator.sase.services.DisconnectHandlerService;
import com.eltator.sase.services.FailOverrideHandlerService;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.EnterpriseResponseHandler;
import com.eltator.sase.utils.GeneralUtils;
import com.eltator.sase.utils.MdmConfig;
import com.eltator.sase.utils.NetworkUtils;
import com.eltator.sase.utils.PreferenceStore;
import com.eltator.sase.models.PreRegisterRequest;
import com.eltator.sase.models.RegisterRequest;

import callbacks.ConnectionListener;
import callbacks.ApiCallback;
import app.connection.dao.ConnectionDao;
import app.connection.dao.EnterpriseDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds the state of one login attempt. login and resumeLogin overwrite every field below, so
 * starting a second flow on the same instance replaces the values that the first flow's pending
 * callbacks read.
 */
public class LoginApiCall<T> {

    /**
     * Receives onStart, onError, onFailure and onCompleted. Most paths use it without a null
     * check, so it must be set through setListener before a flow starts.
     */
    ConnectionListener callback;
    /**
     * currentActivity launches the next screens and runs UI-thread callbacks. hostActivity gives
     * the context for DAOs, strings and GeneralUtils. login and resumeLogin set both to the same
     * activity.
     */
    Activity currentActivity, hostActivity;
    /**
     * Only login builds this request. requestOtp reuses it after changing its action to
     * register_otp_gen.
     */
    RegisterRequest request;
    PreferenceStore prefs;
    private String username, password, serverUrl, enterpriseName;
    /**
     * Both flags are forwarded as extras to whichever activity opens next. autoProfileSync also
     * stores the password under temp_password and makes a basic login end with onCompleted instead
     * of opening a screen.
     */
    boolean reRegister, autoProfileSync = false;

    /**
     * Takes the application-wide preference store, through which every step reads and writes the
     * request id, the reauth flag and location.
     */
    public LoginApiCall() {
        prefs = SaseApplication.getPreferenceStore();
    }

    /**
     * Authenticate user credentials against the server.
     *
     * @param currentActivity Component that has the intent to open next activity
     * @param username        Username to be authenticated
     * @param password        Password to be authenticated
     * @param enterpriseUrl   Enterprise url, used for logging
     * @param enterpriseName  Name of the enterprise
     */
    public void login(Activity currentActivity, String username, String password,
                      String serverUrl, String enterpriseName, boolean reRegister, boolean autoProfileSync,
                      String enterpriseUrl) {

        // The arguments are copied into fields because the asynchronous callbacks and the later
        // steps (pre-register, OTP, result handling) read these fields, not the parameters.
        this.currentActivity = currentActivity;
        this.hostActivity = currentActivity;
        this.enterpriseName = enterpriseName;
        this.username = username;
        this.password = password;
        this.serverUrl = serverUrl;
        this.reRegister = reRegister;
        this.autoProfileSync = autoProfileSync;

        AppLogger.error("LoginAPICall", "Prelogin server url " + serverUrl + " , enterprise url " + enterpriseUrl);

        // Empty credentials end the flow with onError before onStart is sent, so the listener sees
        // no start event in this case.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            AppLogger.error("LoginAPICall", "onFailure: Username or password is empty");
            callback.onError();
            return;
        }
        callback.onStart();

        // Location comes from the lat and LONG preferences and is an empty string when either is
        // unset.
        request = new RegisterRequest();
        request.setEntName(enterpriseName);
        request.setUsername(username);
        request.setLatitude(prefs.getString("lat", ""));
        request.setLongitude(prefs.getString("LONG", ""));

        AppLogger.debugAtLevel3("LoginAPICall", "AutoProfileSync Status - " + autoProfileSync);
        // The password is written to preferences only during auto profile sync.
        if (autoProfileSync)
            prefs.put("temp_password", password);


        // A stored private_ip takes precedence; otherwise the local address is looked up for the
        // current network type.
        String privateIp = prefs.getString("private_ip", "");
        if (TextUtils.isEmpty(privateIp)) {
            int networkType = NetworkUtils.getNetworkTypeId(currentActivity);
            privateIp = GeneralUtils.getLocalIpAddress(networkType);
        }
        request.setPrivateIp(privateIp);
        // Only this login call builds the service with the user's credentials; the pre-register
        // and OTP services are built with empty or null credentials.
        RegisterApi service = ApiServiceFactory.createService(RegisterApi.class, GeneralUtils.buildUrlWithScheme(serverUrl, true), username, password);


        // A request id saved in an earlier round is sent again, so the server can continue that
        // exchange; an empty value starts a new one.
        String requestId = prefs.getString("pref_request_id", "");
        Call<String> call = service.login(request.getAction(), (TextUtils.isEmpty(requestId)) ? "" : requestId,
                request.getPrivateIp(), request.getCbUrl(), request.getEntName(),
                request.getUsername(), request.isLookForBest(), request.getOsType(), request.getOsVersion(),
                request.getClientVersion(), request.getLatitude(), request.getLongitude(),
                true, autoProfileSync, 2, GeneralUtils.getDeviceModel(), MdmConfig.getMdmDeviceId());

        // The body is plain text parsed as XML. A request id in it hands off to the pre-register
        // step, carrying any pre-register uuid. A missing id, or a body that does not parse, goes
        // straight to processLoginResult.
        ApiCallHelper.enqueue(call, 0, new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                call.cancel();
                if (response.isSuccessful()) {
                    AppLogger.debug("LoginAPICall", "Login API: Success Response");
                    GeneralResponse generalResponse = GeneralUtils.parseXml(response.body(), GeneralResponse.class);
                    if (generalResponse != null) {
                        // The request id and reauth flag are saved before branching, so the
                        // transport-failure path below and resumeLogin can reuse them.
                        prefs.put("pref_request_id", generalResponse.getRequestID());
                        prefs.put("pref_reauth", generalResponse.isReauth());
                        if (!TextUtils.isEmpty(generalResponse.getRequestID())) {
                            String zeroTouchEnrollmentUuid = "";
                            // When the reply carries a non-empty pre-register uuid, it is passed
                            // on; otherwise the empty string becomes null in the pre-register
                            // request.
                            if (generalResponse.getPreRegister() != null && !TextUtils.isEmpty(generalResponse.getPreRegister().getUuid()))
                                zeroTouchEnrollmentUuid = generalResponse.getPreRegister().getUuid();
                            sendIntermediateCertRequest(generalResponse.getRequestID(), zeroTouchEnrollmentUuid);
                        } else {
                            processLoginResult(response.body());
                        }
                    } else
                        processLoginResult(response.body());
                } else {
                    // A 503 status is reported with an empty message. Every other error status
                    // reaches the listener as 403 with the generic login failure text.
                    if (response.code() == 503) {
                        AppLogger.debug("LoginAPICall", "VPN: preLogin: 503: Gateway under maintenance");
                        if (callback != null) {
                            callback.onFailure(response, 503, "");
                        }
                    } else {
                        AppLogger.debug("LoginAPICall", "Login API- 403 Response!!");
                        callback.onFailure(response, 403, currentActivity.getString(R.string.login_failed_message));
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                AppLogger.error("LoginAPICall", "onFailure: " + t.getMessage());
                // On a transport error, a reauth flag saved from an earlier reply makes the flow
                // retry pre-register with the stored request id and no uuid. Otherwise the error
                // goes to the listener with code 3000.
                if (prefs.getBoolean("pref_reauth", false)) {
                    AppLogger.debug("LoginAPICall", "onFailure: Call sendIntermediateCertRequest");
                    sendIntermediateCertRequest(prefs.getString("pref_request_id", ""), null);
                } else {
                    callback.onFailure(t, 3000);
                }
            }

        }, false);
    }

    /**
     * Continue registration with the stored request id and pre-register uuid.
     *
     * @param currentActivity Component that has the intent to open next activity
     * @param username        Username to be authenticated
     * @param password        Password to be authenticated
     * @param enterpriseName  Name of the enterprise
     */
    public void resumeLogin(Activity currentActivity, String username, String password,
                            String serverUrl, String enterpriseName, boolean reRegister, boolean autoProfileSync) {

        // Sets the same fields as login but skips the credentialed call. It goes straight to
        // pre-register with the request id and uuid that an earlier pass saved, for example the
        // values openPreRegisterWeb stores before opening the web page.
        this.currentActivity = currentActivity;
        this.hostActivity = currentActivity;
        this.enterpriseName = enterpriseName;
        this.username = username;
        this.password = password;
        this.serverUrl = serverUrl;
        this.reRegister = reRegister;
        this.autoProfileSync = autoProfileSync;

        if (autoProfileSync)
            prefs.put("temp_password", password);

        sendIntermediateCertRequest(prefs.getString("pref_request_id", ""), prefs.getString("uuid", ""));
    }

    /**
     * Sends the pre-register request with the enterprise name, username and location held from the
     * login step; an empty or null uuid is sent as null. A successful reply goes to
     * processLoginResult, and error replies are sorted into maintenance, final failure or a web
     * redirect.
     */
    private void sendIntermediateCertRequest(String requestId, String zeroTouchEnrollmentUuid) {

        AppLogger.debug("LoginAPICall", "Login API- sendIntermediateCertRequest, serverUrl " + serverUrl);
        // A fresh PreRegisterRequest supplies the action, OS and client fields. The enterprise
        // name, username and location come from the fields and preferences instead.
        PreRegisterRequest request = new PreRegisterRequest();
        String macAddress = GeneralUtils.getDeviceMac();

        RegisterApi service = ApiServiceFactory.createService(RegisterApi.class,
                GeneralUtils.buildUrlWithScheme(serverUrl, true), "", "");

        Call<String> call = service.preRegister(request.getAction(), (TextUtils.isEmpty(requestId)) ? "" : requestId,
                request.getPrivateIp(), request.getCbUrl(),
                enterpriseName, username, request.isLookForBest(), request.getOsType(), request.getOsVersion(),
                request.getClientVersion(), prefs.getString("lat", ""), prefs.getString("LONG", ""),
                "", (TextUtils.isEmpty(zeroTouchEnrollmentUuid)) ? null : zeroTouchEnrollmentUuid,
                true, true, autoProfileSync, macAddress, true, 2, GeneralUtils.getDeviceModel(), MdmConfig.getMdmDeviceId(), MdmConfig.getMdmEnterpriseName());

        // enqueueWithListener passes a third argument, errorResponse. handlePreRegisterResponse
        // and handleLoginFailure parse it as XML.
        ApiCallHelper.enqueueWithListener(call, 0, new ApiCallback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response, String errorResponse) {
                if (response.isSuccessful()) {
                    processLoginResult(response.body());
                } else {
                    // A 503 status is maintenance and a 403 status is a final failure. Any other
                    // error status with a body is checked for a pre-register uuid before failing;
                    // without a body it fails with code 403.
                    if (response.code() == 503) {
                        AppLogger.debug("LoginAPICall", "VPN: preLogin: 503: Gateway under maintenance");
                        if (callback != null) {
                            callback.onFailure(response, 503, "");
                        }
                    } else if (response.code() == 403) {
                        handleLoginFailure(errorResponse, response);
                    } else {
                        AppLogger.debug("LoginAPICall", "onResponse: not successful: Check error response is not null then Call preregister with UUID, if not set 403 error ");
                        if (errorResponse != null) {
                            handlePreRegisterResponse(errorResponse, response);
                        } else {
                            handleLoginFailure(errorResponse, response);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                AppLogger.error("LoginAPICall", "onFailure: Throwable: " + t.getMessage());
                // Unlike the transport-error path in login, no reauth retry happens here, so a
                // transport error always ends the flow with code 3000.
                call.cancel();
                callback.onFailure(t, 3000);
            }
        }, false);
    }

    /**
     * Falls back to a 403 failure when the body does not parse or has no non-empty pre-register
     * uuid. With a uuid, the user is sent to the web page named in the response.
     */
    private void handlePreRegisterResponse(String preRegisterReqErrorResponse, Response<String> response) {
        GeneralResponse generalResponse = GeneralUtils.parseXml(preRegisterReqErrorResponse, GeneralResponse.class);
        if (generalResponse == null || generalResponse.getPreRegister() == null || TextUtils.isEmpty(generalResponse.getPreRegister().getUuid())) {
            handleLoginFailure(preRegisterReqErrorResponse, response);
        } else {
            AppLogger.debug("LoginAPICall", "Preregister response uuid: " + generalResponse.getPreRegister().getUuid()
                    + " ,Open the location URL in app browser Call then check with callback URL and then make preregister request with uuid");

            openPreRegisterWeb(generalResponse);
        }
    }

    /**
     * Saves the enterprise name, server url, username and uuid to preferences so resumeLogin can
     * continue after the web step, then opens WebActivity with the location and method. With a
     * null location nothing is saved or opened, and the listener receives no call.
     */
    private void openPreRegisterWeb(GeneralResponse generalResponse) {
        if (generalResponse.getPreRegister().getLocation() != null) {
            prefs.put("enterpriseName", enterpriseName);
            prefs.put("serverUrl", serverUrl);
            prefs.put("username", username);

            String uuid = generalResponse.getPreRegister().getUuid();
            prefs.put("uuid", uuid);

            Map<String, String> actionMap = new HashMap<>();
            actionMap.put("url", generalResponse.getPreRegister().getLocation());
            actionMap.put("method", generalResponse.getPreRegister().getMethod());
            // Flags travel as extras whose value repeats the key; when a flag is false, its extra
            // is absent.
            if (reRegister) {
                actionMap.put("re-register", "re-register");
            }
            if (autoProfileSync) {
                actionMap.put("is_auto_profile_sync", "is_auto_profile_sync");
            }
            actionMap.put("vpn_profile_uuid", uuid);
            actionMap.put("action_pre_register_uuid", "action_pre_register_uuid");

            AppLogger.debug("LoginAPICall", "Open Web Activity");
            new GeneralUtils(hostActivity).startActivity(currentActivity, WebActivity.class, actionMap);
        }
    }

    /**
     * Starts from the generic failure string and replaces it with the server's message when the
     * body parses and contains one. The listener always receives code 403, whatever the real
     * status was.
     */
    private void handleLoginFailure(String response, Response<String> rawResponse) {
        String msg = hostActivity.getString(R.string.login_failed_message);
        if (response != null) {
            GeneralResponse generalResponse = GeneralUtils.parseXml(response, GeneralResponse.class);
            if (generalResponse != null && !TextUtils.isEmpty(generalResponse.getMessage())) {
                msg = generalResponse.getMessage();
            }
        }
        AppLogger.debug("LoginAPICall", "OnFailure : " + msg);
        callback.onFailure(rawResponse, 403, msg);
    }

    /**
     * Parses the reply on a one-shot single-thread executor, off the calling thread; parse
     * failures and exceptions go back to the listener on the UI thread with code 3000. The
     * challenge type selects OTP, TOTP or BASIC, and any other value matches no case, so nothing
     * further happens. A null type makes the String switch throw, and the catch block reports that
     * as a failure.
     */
    private void processLoginResult(String response) {
        AppLogger.debug("LoginAPICall", "processResult: " + autoProfileSync);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(
                new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            GeneralResponse generalResponse = GeneralUtils.parseXml(response, GeneralResponse.class);
                            if (generalResponse != null) {

                                // The request id and reauth flag are saved again here, overwriting
                                // anything an earlier step stored.
                                String requestId = generalResponse.getRequestID();
                                boolean reAuth = generalResponse.isReauth();

                                prefs.put("pref_request_id", requestId);
                                prefs.put("pref_reauth", reAuth);

                                AppLogger.debugAtLevel3("LoginAPICall", "Register RequestID - " + requestId
                                        + ",ReAuth Register- " + reAuth);

                                Map<String, String> actionMap = new HashMap<>();
                                String challengeType = EnterpriseResponseHandler.getOtpType(generalResponse);

                                switch (challengeType) {
                                    // OTP needs a second call that generates the code before the
                                    // OTP screen can open.
                                    case "OTP":
                                        // OTP Login
                                        requestOtp();
                                        break;
                                    case "TOTP":
                                        // TOTP flow
                                        AppLogger.debugAtLevel2("LoginAPICall", "TOTP_LOGIN");
                                        // The TOTP uri is looked up in order: the top-level
                                        // TimeBasedOtp when its uri is non-empty, then the one
                                        // under Register, then the one under Capabilities. The
                                        // last two are taken whenever present, even if their uri
                                        // is empty.
                                        String totpUri = "";
                                        if (generalResponse.getTimeBasedOtp() != null && !TextUtils.isEmpty(generalResponse.getTimeBasedOtp().getUri())) {
                                            totpUri = generalResponse.getTimeBasedOtp().getUri();
                                        } else if (generalResponse.getRegister() != null && generalResponse.getRegister().getTimeBasedOtp() != null) {
                                            totpUri = generalResponse.getRegister().getTimeBasedOtp().getUri();
                                        } else if (generalResponse.getCapabilities() != null && generalResponse.getCapabilities().getTimeBasedOtp() != null) {
                                            totpUri = generalResponse.getCapabilities().getTimeBasedOtp().getUri();
                                        } else {
                                            AppLogger.debug("LoginAPICall", "TOP Login: Missing Register or Capabilities Element in Response");
                                        }
                                        // When a uri is found, TotpAuthDetailActivity opens with
                                        // the uri and the login fields, including the password.
                                        if (!TextUtils.isEmpty(totpUri)) {
                                            actionMap.put("uri", totpUri);
                                            actionMap.put("enterpriseName", enterpriseName);
                                            actionMap.put("username", username);
                                            actionMap.put("serverUrl", serverUrl);
                                            actionMap.put("password", password);
                                            if (reRegister) {
                                                actionMap.put("re-register", "re-register");
                                            }
                                            if (autoProfileSync) {
                                                actionMap.put("is_auto_profile_sync", "is_auto_profile_sync");
                                            }
                                            new GeneralUtils(currentActivity.getBaseContext()).startActivity(currentActivity, TotpAuthDetailActivity.class, actionMap);
                                        } else {
                                            AppLogger.debug("LoginAPICall", "TOP Login: URI Empty");
                                            // Without a uri, auto profile sync switches to
                                            // OtpRegisterActivity with type TOTP. Otherwise the
                                            // enrollment email is looked up in the same three
                                            // places and TotpQROverEmailActivity opens, with an
                                            // empty email if none is found.
                                            if (autoProfileSync) {
                                                AppLogger.debug("LoginAPICall", "Auto sync, OTP LOGIN");

                                                actionMap.put("enterpriseName", enterpriseName);
                                                actionMap.put("username", username);
                                                actionMap.put("serverUrl", serverUrl);
                                                actionMap.put("password", password);
                                                actionMap.put("type", "TOTP");
                                                actionMap.put("login_type", "TOTP");
                                                if (reRegister) {
                                                    actionMap.put("re-register", "re-register");
                                                }
                                                if (autoProfileSync) {
                                                    actionMap.put("is_auto_profile_sync", "is_auto_profile_sync");
                                                }
                                                new GeneralUtils(hostActivity).startActivity(currentActivity, OtpRegisterActivity.class, actionMap);
                                            } else {
                                                String mailId = "";
                                                if (generalResponse.getTimeBasedOtp() != null && !TextUtils.isEmpty(generalResponse.getTimeBasedOtp().getEmail())) {
                                                    mailId = generalResponse.getTimeBasedOtp().getEmail();
                                                } else if (generalResponse.getRegister() != null && generalResponse.getRegister().getTimeBasedOtp() != null
                                                        && !TextUtils.isEmpty(generalResponse.getRegister().getTimeBasedOtp().getEmail())) {
                                                    mailId = generalResponse.getRegister().getTimeBasedOtp().getEmail();
                                                } else if (generalResponse.getCapabilities() != null && generalResponse.getCapabilities().getTimeBasedOtp() != null
                                                        && !TextUtils.isEmpty(generalResponse.getCapabilities().getTimeBasedOtp().getEmail())) {
                                                    mailId = generalResponse.getCapabilities().getTimeBasedOtp().getEmail();
                                                }
                                                actionMap.put("email", mailId);
                                                actionMap.put("enterpriseName", enterpriseName);
                                                actionMap.put("username", username);
                                                actionMap.put("serverUrl", serverUrl);
                                                actionMap.put("password", password);
                                                if (reRegister) {
                                                    actionMap.put("re-register", "re-register");
                                                }
                                                if (autoProfileSync) {
                                                    actionMap.put("is_auto_profile_sync", "is_auto_profile_sync");
                                                }
                                                new GeneralUtils(currentActivity.getBaseContext()).startActivity(currentActivity, TotpQROverEmailActivity.class, actionMap);

                                            }
                                        }
                                        break;
                                    case "BASIC":
                                        // Basic Login
                                        AppLogger.debugAtLevel2("LoginAPICall", "BASIC_LOGIN");
                                        // Enterprise names are read before saveEnterprise runs, so
                                        // an empty list means the one being saved now is the first
                                        // registered enterprise.
                                        EnterpriseDao enterpriseDao = new EnterpriseDao(hostActivity);
                                        List enterpriseList = enterpriseDao.getEnterpriseNames();

                                        // The same body is parsed a second time, as an Enterprise,
                                        // and stored together with the server url and password.
                                        // When that parse fails, only an error is logged.
                                        Enterprise enterprise = GeneralUtils.parseXml(response, Enterprise.class);
                                        if (enterprise != null) {
                                            EnterpriseResponseHandler.saveEnterprise(hostActivity, enterprise, enterpriseName,
                                                    serverUrl, password, response);

                                            actionMap.put("success_message", "1001");
                                            actionMap.put("registered_enterpriseName", enterpriseName);
                                            actionMap.put("enterpriseName", enterpriseName);

                                            boolean isAlwaysOn = prefs.getBoolean("pref_always_on", false);
                                            boolean isOnConnection = prefs.getBoolean("pref_on_connection", false);

                                            // Always-on counts only while neither the disconnect
                                            // handler service nor the fail-override handler
                                            // service is running.
                                            isAlwaysOn = isAlwaysOn &&
                                                    !(new GeneralUtils(hostActivity)).isServiceRunning(DisconnectHandlerService.class) &&
                                                    !(new GeneralUtils(hostActivity)).isServiceRunning(FailOverrideHandlerService.class);

                                            AppLogger.debug("LoginAPICall", "EnterpriseList Empty: "
                                                    + enterpriseList.isEmpty() + " isAlwaysOn: " + isAlwaysOn
                                                    + " isOnConnection: " + isOnConnection);

                                            ConnectionDao connectionDao = new ConnectionDao(hostActivity);
                                            ConnectionInfo connectionInfo = connectionDao.getConnectionInfo("pref_current_connection_info");

                                            // Auto sync ends with onCompleted and no navigation.
                                            // Otherwise MainActivity opens when this is the first
                                            // enterprise or always-on applies, on-connection is
                                            // off, and the current network is not trusted; any
                                            // other case opens SettingsActivity. Example: a second
                                            // enterprise with both flags off gives a non-empty
                                            // list and isAlwaysOn false, so SettingsActivity
                                            // opens.
                                            if (autoProfileSync) {
                                                AppLogger.debugAtLevel2("LoginAPICall", "Connection Flow: Call onComplete");
                                                callback.onCompleted();
                                            } else if (((enterpriseList.isEmpty() || isAlwaysOn) && !isOnConnection) //First Enterprise registration immediate next steps
                                                    && !connectionInfo.isTrustedNetwork()) {
                                                AppLogger.debugAtLevel2("LoginAPICall", "Call Main Activity");
                                                new GeneralUtils(currentActivity.getBaseContext()).startActivityWithFlags(currentActivity, MainActivity.class, actionMap, true);
                                            } else {
                                                // Second Enterprise registration Success page
                                                AppLogger.debugAtLevel2("LoginAPICall", "Call Settings Activity");
                                                new GeneralUtils(currentActivity.getBaseContext()).startActivityWithFlags(currentActivity, SettingsActivity.class, actionMap, true);
                                            }
                                        } else
                                            AppLogger.error("LoginAPICall", "enterprise is NULL");
                                        break;
                                }
                            } else {
                                AppLogger.error("LoginAPICall", "generalResponse is NULL");
                                currentActivity.runOnUiThread(() -> callback.onFailure(new Throwable(), 3000));
                            }
                        } catch (Exception ex) {
                            AppLogger.error("LoginAPICall", "Exception::" + ex.toString());
                            currentActivity.runOnUiThread(() -> callback.onFailure(new Throwable(), 3000));
                        }

                    }
                });
        // shutdown lets the submitted task finish and then ends the executor's thread without
        // waiting for it.
        executor.shutdown();
    }

    /**
     * Reuses the request built in login with its action changed to register_otp_gen, and sends it
     * with the stored request id. Success goes to processOtpResponse. An error status goes to
     * handleLoginFailure with no body, so the listener gets the generic message and code 403.
     */
    private void requestOtp() {
        AppLogger.debug("LoginAPICall", "generateOtpRequest: " + autoProfileSync);
        request.setAction("register_otp_gen");

        RegisterApi service = ApiServiceFactory.createService(RegisterApi.class, GeneralUtils.buildUrlWithScheme(serverUrl, true), null, null);
        String requestId = prefs.getString("pref_request_id", "");

        Call<String> call = service.registerOtpGen(request.getAction(), (TextUtils.isEmpty(requestId)) ? "" : requestId,
                request.getPrivateIp(), request.getCbUrl(), request.getEntName(),
                request.getUsername(), request.isLookForBest(), request.getOsType(), request.getOsVersion(),
                request.getClientVersion(), request.getLatitude(), request.getLongitude(), true, 2, GeneralUtils.getDeviceModel(), MdmConfig.getMdmDeviceId());

        ApiCallHelper.enqueue(call, 0, new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    processOtpResponse(response.body());
                } else {
                    AppLogger.error("LoginAPICall", "Response Code:" + response.code());
                    handleLoginFailure(null, response);
                }
                call.cancel();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                AppLogger.error("LoginAPICall", "onFailure: " + t.getMessage());
                callback.onFailure(t, 3000);
                call.cancel();
            }
        }, false);
    }

    /**
     * Builds the extras for OtpRegisterActivity on a one-shot executor. The activity opens only
     * when the reply has an OtpGen element, whose uid is passed on. Otherwise only an error is
     * logged and the listener is not called.
     */
    private void processOtpResponse(String response) {
        AppLogger.debug("LoginAPICall", "processOtpResponse: " + autoProfileSync);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(
                new TimerTask() {
                    @Override
                    public void run() {

                        GeneralResponse generalResponse = GeneralUtils.parseXml(response, GeneralResponse.class);
                        Map<String, String> actionMap = new HashMap<>();
                        actionMap.put("enterpriseName", enterpriseName);
                        actionMap.put("username", username);
                        actionMap.put("serverUrl", serverUrl);
                        actionMap.put("password", password);
                        actionMap.put("login_type", "OTP");
                        actionMap.put("type", "OTP");

                        if (autoProfileSync)
                            actionMap.put("is_auto_profile_sync", "is_auto_profile_sync");


                        if (generalResponse != null && generalResponse.getOtpGen() != null) {
                            actionMap.put("uid", generalResponse.getOtpGen().getUid());
                            new GeneralUtils(currentActivity.getBaseContext()).startActivity(currentActivity, OtpRegisterActivity.class, actionMap);
                            // Finishing the current screen after the launch takes it out of the
                            // back stack.
                            currentActivity.finish();
                        } else
                            AppLogger.error("LoginAPICall", "generalResponse or generalResponse.getOtpGen() is NULL");
                    }
                });
        executor.shutdown();
    }

    /**
     * Must be called before login or resumeLogin; the same listener serves every step of the flow.
     */
    public void setListener(ConnectionListener listener) {
        callback = listener;
    }
}
