/*
 * Turns the server's reply to a registration request into the next step. That step can be a login
 * screen, a web flow, a saved enterprise followed by the main or settings screen, a TOTP screen,
 * or an OTP request followed by the OTP screen. Each processing run first calls listener.onStart,
 * so setListener must be called before processResponse or processResponseDetailed. State shared
 * between steps lives in the PreferenceStore and in the enterprise and connection DAOs. Screens
 * are started with a string map of extras built for each branch.
 */
package app.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.verizon.trustedconnection.R;
import com.eltator.sase.SaseApplication;
import com.eltator.sase.activities.LoginActivity;
import com.eltator.sase.activities.MainActivity;
import com.eltator.sase.activities.OtpRegisterActivity;
import com.eltator.sase.activities.SettingsActivity;
import com.eltator.sase.activities.TotpAuthDetailActivity;
import com.eltator.sase.activities.TotpQROverEmailActivity;
import com.eltator.sase.activities.WebActivity;
import com.eltator.sase.apis.RegisterApi;
import com.eltator.sase.models.RegisterRequest;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.responses.GeneralResponse;
import com.eltator.sase.services.DisconnectHandlerService;
import com.eltator.sase.services.FailOverrideHandlerService;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.EnterpriseResponseHandler;
import com.eltator.sase.utils.GeneralUtils;
import com.eltator.sase.utils.MdmConfig;
import com.eltator.sase.utils.PreferenceStore;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import callbacks.ConnectionListener;
import app.connection.dao.ConnectionDao;
import app.connection.dao.EnterpriseDao;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterResponseHandler {
    Activity activity;
    Context context;
    RegisterListener listener;
    /**
     * Read from the application when the handler is created. requestOtp reads the stored request
     * id from it, and a 307 reply writes enterpriseName, serverUrl, username and uuid into it.
     */
    PreferenceStore prefs = SaseApplication.getPreferenceStore();

    /**
     * onStart fires when processing begins, and onSuccess or onFailure reports the outcome.
     * onPause is called when the flow hands off to WebActivity, and by default it does nothing.
     */
    public interface RegisterListener<T> {
        void onSuccess();

        void onFailure(Throwable throwable);

        void onStart();

        default void onPause() {
        }
    }

    /**
     * context is used for strings, services and DAOs. activity is the screen that starts the next
     * one, and some branches also finish it.
     */
    public RegisterResponseHandler(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * Must be set before any processing method runs, because every one of them calls the listener
     * directly.
     */
    public void setListener(RegisterListener listener) {
        this.listener = listener;
    }

    /**
     * Requests an OTP for the user and continues with the OTP registration screen.
     */
    private void requestOtp(boolean isAutoProfileSync, String serverUrl, String enterpriseName, String username) {
        // Only the action is set on the request. Its other getters supply the remaining request
        // arguments as they stand.
        RegisterRequest request = new RegisterRequest();
        request.setAction("register_otp_gen");
        // The service targets serverUrl after buildUrlWithScheme adds a scheme. The last two
        // factory arguments are null.
        RegisterApi registerOtpGenApi = ApiServiceFactory.createService(RegisterApi.class,
                GeneralUtils.buildUrlWithScheme(serverUrl, true), null, null);
        // Sends the request id saved under pref_request_id. If none is stored, an empty string is
        // sent instead.
        String requestId = prefs.getString("pref_request_id","");
        // Enqueued with 0 retries and with captive-portal triggering off. The literal true and 2
        // are passed to the API method unchanged.
        ApiCallHelper.enqueue(registerOtpGenApi.registerOtpGen(request.getAction(), TextUtils.isEmpty(requestId) ? "" : requestId, request.getPrivateIp(),request.getCbUrl(),
                enterpriseName, username,request.isLookForBest(),request.getOsType(),
                request.getOsVersion(), request.getClientVersion(),
                request.getLatitude(),request.getLongitude(), true, 2,
                        GeneralUtils.getDeviceModel(), MdmConfig.getMdmDeviceId()) ,0,
                new Callback<String>() {
                    @Override
                    public void onFailure(Call<String> call, Throwable throwable) {
                        // A transport failure reaches the listener as the original throwable.
                        AppLogger.error("ProcessRegisterResponse", "onFailure: " + throwable.getMessage());
                        listener.onFailure(throwable);
                        call.cancel();
                    }

                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // Only a 2xx reply continues. Its body is parsed on a background thread by
                        // processOtpResponse, with an empty password.
                        if (response.isSuccessful()) {
                            processOtpResponse(response.body(), isAutoProfileSync, enterpriseName, serverUrl, username,"");
                        } else {
                            AppLogger.error("ProcessRegisterResponse", "Response Code:" + response.code());
                            // Any non-2xx code becomes the generic something_went_wrong message.
                            // The code itself only appears in the log.
                            listener.onFailure(new Throwable(context.getString(R.string.something_went_wrong)));
                        }
                        // The call is cancelled after handling in both outcomes.
                        call.cancel();
                    }
                }, false);
    }

    /**
     * Returns the message element of an XML GeneralResponse if it is present and non-empty, and
     * otherwise returns fallback. For example, a null body, a body that fails to parse, or an
     * empty message element all give fallback.
     */
    public static String extractMessage(String fallback, String responseBody) {
        String message = fallback;
        if (responseBody != null) {
            GeneralResponse generalResponse = GeneralUtils.parseXml(responseBody, GeneralResponse.class);
            if (generalResponse != null && !TextUtils.isEmpty(generalResponse.getMessage()))
                message = generalResponse.getMessage();
        }
        return message;
    }

    /**
     * Logs in with stored credentials through LoginApiCall and maps its callbacks onto the
     * RegisterListener. onCompleted becomes onSuccess, and onError and throwable failures become
     * onFailure. serverUrl1 is the enterprise's saved server URL, passed alongside serverUrl.
     */
    private void loginWithCredentials(Activity activity, String username, String password, String serverUrl, String enterpriseName, boolean isReRegister, boolean isAutoProfileSync, String serverUrl1) {
        LoginApiCall loginApiCall = new LoginApiCall<>();
        loginApiCall.setListener(new ConnectionListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResponse(Response response, int statusCode) {
                // Only logs this event. Success is reported later, through onCompleted.
                AppLogger.debug("ProcessRegisterResponse", "onResponse: Register API Call");
            }

            @Override
            public void onFailure(Response response, int statusCode, String responseBody) {
                // Only 403 and 503 reach the listener from this callback. A 403 uses the server's
                // body as the message, and a 503 uses a fixed text. Any other status leads to no
                // listener call here.
                if (statusCode != 503) {
                    if (statusCode == 403) {
                        AppLogger.debug("ProcessRegisterResponse", "onFailure: 403 Login API Call," + responseBody);
                        listener.onFailure(new Throwable(responseBody));
                    }
                } else {
                    listener.onFailure(new Throwable("503 HTTP_UNAVAILABLE"));
                }

            }

            @Override
            public void onFailure(Throwable t, int statusCode) {
                AppLogger.debug("ProcessRegisterResponse", "onFailure: Register API Call: " + t.getMessage());
                listener.onFailure(t);
            }

            @Override
            public void onError() {
                AppLogger.debug("ProcessRegisterResponse", "onError: Login API Call");
                listener.onFailure(new Throwable("Login onError"));
            }

            @Override
            public void onCompleted() {
                AppLogger.debug("ProcessRegisterResponse", "onCompleted: Login API Call");
                listener.onSuccess();
            }

        });
        AppLogger.debug("ProcessRegisterResponse", "LoginAPIcall server url " + serverUrl);
        loginApiCall.login(activity, username, password, serverUrl, enterpriseName, isReRegister, isAutoProfileSync, serverUrl1);

    }

    /**
     * Parses the OTP generation reply on a separate thread. If the reply carries an OtpGen
     * element, it opens OtpRegisterActivity with that element's uid and finishes the current
     * activity. Otherwise it reports something_went_wrong.
     */
    private void processOtpResponse(String responseBody, boolean isAutoProfileSync, String enterpriseName, String serverUrl, String username, String password) {
        AppLogger.debug("ProcessRegisterResponse", "processOtpResponse: " + isAutoProfileSync);
        // A new single-thread executor is created on each call. Calling shutdown right after
        // submit still lets the queued task run to the end, and the thread is released afterwards.
        ExecutorService threadPool = Executors.newSingleThreadExecutor();
        // The TimerTask is only ever run here as a Runnable, through submit.
        threadPool.submit(new TimerTask() {
            @Override
            public void run() {
                GeneralResponse generalResponse = GeneralUtils.parseXml(responseBody, GeneralResponse.class);
                Map<String, String> map = new HashMap<>();
                map.put("enterpriseName", enterpriseName);
                map.put("username", username);
                map.put("serverUrl", serverUrl);
                // requestOtp passes an empty string as password, so this extra is empty on that
                // path.
                map.put("password", password);
                map.put("login_type", "OTP");
                map.put("type", "OTP");
                if (generalResponse != null && generalResponse.getOtpGen() != null)
                    map.put("uid", generalResponse.getOtpGen().getUid());
                // The auto-sync extra is added only when the flag is on. Its value repeats its
                // key.
                if (isAutoProfileSync) {
                    map.put("is_auto_profile_sync", "is_auto_profile_sync");
                }
                if (generalResponse == null || generalResponse.getOtpGen() == null) {
                    AppLogger.error("ProcessRegisterResponse", "generalResponse or generalResponse.getOtpGen() is NULL");
                    listener.onFailure(new Throwable(context.getString(R.string.something_went_wrong)));
                } else {
                    map.put("uid", generalResponse.getOtpGen().getUid());
                    new GeneralUtils(activity.getBaseContext()).startActivity(activity, OtpRegisterActivity.class, map);
                    activity.finish();
                }

            }
        });
        threadPool.shutdown();
    }

    /**
     * Stops each of the two handler services, but only if that service is running.
     */
    private void stopServices() {
        if (new GeneralUtils(context).isServiceRunning(DisconnectHandlerService.class)) {
            context.stopService(new Intent(context, DisconnectHandlerService.class));
        }
        if (new GeneralUtils(context).isServiceRunning(FailOverrideHandlerService.class)) {
            context.stopService(new Intent(context, FailOverrideHandlerService.class));
        }
    }

    /**
     * True only when always-on is set and neither handler service is running. The method itself
     * stops nothing.
     */
    private boolean shouldStopServices(boolean isAlwaysOn) {
        return isAlwaysOn && !new GeneralUtils(context).isServiceRunning(DisconnectHandlerService.class)
                && !new GeneralUtils(context).isServiceRunning(FailOverrideHandlerService.class);
    }

    /**
     * Process the API response and navigate to the appropriate screen.
     *
     * @param responseCode     HTTP response code
     * @param serverUrl        Server URL for the enterprise
     * @param responseBody     Response body/error string
     * @param enterpriseName   Enterprise name
     * @param username         Username
     * @param isAutoProfileSync Auto profile sync flag
     */
    public void processResponse(int responseCode, String serverUrl, String responseBody,
                                String enterpriseName, String username, boolean isReRegister, boolean isAutoProfileSync) {
        // Same as processResponseDetailed with fromAutoProfileSyncSuccess set to false. As a
        // result, a BASIC reply during auto sync only reports onSuccess and opens no screen.
        processResponseDetailed(responseCode, serverUrl, responseBody, enterpriseName, username, isReRegister, isAutoProfileSync, false);
    }

    /**
     * Detailed processing of the register response with options about sync success state.
     */
    public void processResponseDetailed(int responseCode, String serverUrl, String responseBody,
                                String enterpriseName, String username, boolean isReRegister, boolean isAutoProfileSync, boolean fromAutoProfileSyncSuccess) {
        AppLogger.debug("ProcessRegisterResponse", "ResponseCode: " + responseCode +
                ", isAutoProfileSync: " + isAutoProfileSync);
        try {
            // onStart fires before any branch runs, including branches that later return without
            // calling the listener again.
            listener.onStart();
            EnterpriseDao enterpriseDao = new EnterpriseDao(activity.getBaseContext());
            // On 401 or 403, a stored password with remember-credential set during auto sync leads
            // to a direct login. Every other case opens LoginActivity with the enterprise, user
            // and URL. For example, a 403 with remember-credential on but auto sync off goes to
            // LoginActivity.
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                Enterprise enterprise = enterpriseDao.getEnterprise(enterpriseName);
                if (enterprise != null && enterprise.getApplicationControl() != null && enterprise.getApplicationControl().isRememberCredential() && isAutoProfileSync) {
                    String password = enterprise.getUser().getPassword();
                    if (!TextUtils.isEmpty(password)) {
                        // The last argument is the server URL stored on the enterprise, which can
                        // differ from the serverUrl passed in.
                        loginWithCredentials(activity, username, password, serverUrl, enterpriseName, isReRegister, isAutoProfileSync, enterprise.getServerUrl());
                    } else {
                        // An enterprise that allows remembered credentials but has no stored
                        // password gets the same login-screen extras as the branch below.
                        Map<String, String> map = new HashMap<>();
                        map.put("enterpriseName", enterpriseName);
                        map.put("username", username);
                        map.put("serverUrl", serverUrl);
                        if (isReRegister)
                            map.put("re-register", "re-register");
                        if (isAutoProfileSync) {
                            map.put("is_auto_profile_sync", "is_auto_profile_sync");
                        }
                        new GeneralUtils(context).startActivity(activity, LoginActivity.class, map);
                    }
                } else {
                    Map<String, String> map = new HashMap<>();
                    map.put("enterpriseName", enterpriseName);
                    map.put("username", username);
                    map.put("serverUrl", serverUrl);
                    if (isReRegister)
                        map.put("re-register", "re-register");
                    if (isAutoProfileSync) {
                        map.put("is_auto_profile_sync", "is_auto_profile_sync");
                    }
                    new GeneralUtils(context).startActivity(activity, LoginActivity.class, map);
                }
                // In this branch the listener hears nothing more, apart from what
                // loginWithCredentials reports.
                return;
            }

            // On 307, processing continues only if the body parses and has a PreRegister element
            // with a location; any missing piece ends the run after onStart alone. When present,
            // the enterprise, URL, user and the server's uuid are saved to preferences.
            // WebActivity then opens at that location with the given method, and the listener is
            // paused.
            if (responseCode == 307) {
                if (responseBody == null) return;
                final GeneralResponse generalResponse = GeneralUtils.parseXml(responseBody, GeneralResponse.class);
                if (generalResponse == null) return;
                if (generalResponse.getPreRegister() == null) return;
                if (generalResponse.getPreRegister().getLocation() != null) {
                    prefs.put("enterpriseName", enterpriseName);
                    prefs.put("serverUrl", serverUrl);
                    prefs.put("username", username);
                    String uuid = generalResponse.getPreRegister().getUuid();
                    prefs.put("uuid", uuid);
                    Map<String, String> map = new HashMap<>();
                    map.put("url", generalResponse.getPreRegister().getLocation());
                    map.put("method", generalResponse.getPreRegister().getMethod());
                    if (isReRegister)
                        map.put("re-register", "re-register");
                    if (isAutoProfileSync) {
                        map.put("is_auto_profile_sync", "is_auto_profile_sync");
                    }
                    map.put("enterpriseName", enterpriseName);
                    new GeneralUtils(context).startActivity(activity, WebActivity.class, map);
                    listener.onPause();
                }
                return;
            }

            // On 200, the login type taken from the reply picks the branch. Any type other than
            // BASIC, TOTP or OTP matches no case, so nothing further happens after onStart. A null
            // type makes the string switch throw, which the catch below turns into onFailure.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                GeneralResponse generalResponse = GeneralUtils.parseXml(responseBody, GeneralResponse.class);
                if (generalResponse != null) {
                    Map<String, String> map = new HashMap<>();
                    // The enterprise names are read before a BASIC reply is saved. A first
                    // registration therefore still sees an empty list below.
                    List<?> enterpriseList = enterpriseDao.getEnterpriseNames();
                    switch (EnterpriseResponseHandler.getOtpType(generalResponse)) {
                        case "BASIC":
                            // Basic Register
                            AppLogger.debug("ProcessRegisterResponse", "Enterprise Login Type: BASIC");
                            // The same body is parsed a second time, now as an Enterprise. It is
                            // saved, with an empty string as the fourth argument, before any
                            // navigation.
                            Enterprise enterprise = GeneralUtils.parseXml(responseBody, Enterprise.class);
                            if (enterprise == null) {
                                AppLogger.error("ProcessRegisterResponse", "enterprise is NULL");
                                return;
                            }
                            EnterpriseResponseHandler.saveEnterprise(context, enterprise, enterpriseName, serverUrl, "", responseBody);
                            // During auto profile sync, unless navigation is requested, only report success
                            if (isAutoProfileSync && !fromAutoProfileSyncSuccess) {
                                listener.onSuccess();
                                break;
                            }
                            // Auto sync passes auto_profile_sync_callback with 1003. A manual run
                            // passes success_message with 1001. Both codes are passed unchanged.
                            if (isAutoProfileSync) {
                                map.put("auto_profile_sync_callback", "1003");
                            } else {
                                map.put("success_message", "1001");
                            }
                            map.put("enterpriseName", enterpriseName);
                            map.put("registered_enterpriseName", enterpriseName);
                            boolean isAlwaysOn = prefs.getBoolean("pref_always_on", false);
                            boolean isOnConnection = prefs.getBoolean("pref_on_connection", false);
                            // Both handler services are stopped only when re-registering the
                            // enterprise named in the current connection info. The names are
                            // matched case-insensitively.
                            if (isReRegister) {
                                ConnectionInfo connectionInfo = new ConnectionDao(context).getConnectionInfo("pref_current_connection_info");
                                if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getEnterpriseName()) &&
                                        connectionInfo.getEnterpriseName().equalsIgnoreCase(enterpriseName)) {
                                    AppLogger.debug("ProcessRegisterResponse", "Stop disconnect and fail mode service");
                                    stopServices();
                                } else {
                                    shouldStopServices(isAlwaysOn);
                                }
                            } else {
                                shouldStopServices(isAlwaysOn);
                            }
                            AppLogger.debug("ProcessRegisterResponse", "EnterpriseList Empty: " + enterpriseList.isEmpty() +
                                    " isAlwaysOn: " + isAlwaysOn + " isOnConnection: " + isOnConnection);
                            ConnectionInfo connectionInfo = new ConnectionDao(context).getConnectionInfo("pref_current_connection_info");
                            // Because && binds more tightly than ||, auto sync alone opens
                            // MainActivity. Without auto sync, the route needs an empty enterprise
                            // list or always-on, plus not on-connection and a network that is not
                            // trusted. For example, one saved enterprise with always-on off and no
                            // auto sync goes to SettingsActivity.
                            if ((enterpriseList.isEmpty() || isAlwaysOn) && !isOnConnection && !connectionInfo.isTrustedNetwork() || isAutoProfileSync) {
                                new GeneralUtils(activity.getBaseContext()).startActivityWithFlags(activity, MainActivity.class, map, true);
                                activity.finish();
                            } else {
                                // Settings opens on the current enterprise if one is known, and
                                // otherwise on the enterprise just registered. Unlike the
                                // MainActivity route, this route does not finish the activity.
                                String enterpriseName1 = EnterpriseResponseHandler.getCurrentEnterpriseName();
                                if (!TextUtils.isEmpty(enterpriseName1)) {
                                    map.put("enterpriseName", enterpriseName1);
                                }
                                new GeneralUtils(activity.getBaseContext()).startActivityWithFlags(activity, SettingsActivity.class, map, true);
                            }
                            break;
                        case "TOTP":
                            // TOTP Register
                            AppLogger.debug("ProcessRegisterResponse", "Enterprise Login Type: TOTP");
                            // The URI is looked up in this order: the top-level TimeBasedOtp, but
                            // only if its URI is non-empty, then the one under register, then the
                            // one under capabilities. The last two are taken even when empty, and
                            // an empty result counts as no URI.
                            String totpUri = "";
                            if (generalResponse.getTimeBasedOtp() != null && !TextUtils.isEmpty(generalResponse.getTimeBasedOtp().getUri())) {
                                totpUri = generalResponse.getTimeBasedOtp().getUri();
                            } else if (generalResponse.getRegister() != null && generalResponse.getRegister().getTimeBasedOtp() != null) {
                                totpUri = generalResponse.getRegister().getTimeBasedOtp().getUri();
                            } else if (generalResponse.getCapabilities() != null && generalResponse.getCapabilities().getTimeBasedOtp() != null) {
                                totpUri = generalResponse.getCapabilities().getTimeBasedOtp().getUri();
                            }
                            map.put("enterpriseName", enterpriseName);
                            map.put("username", username);
                            map.put("serverUrl", serverUrl);
                            map.put("password", "");
                            if (isReRegister)
                                map.put("re-register", "re-register");
                            // With a URI, TotpAuthDetailActivity receives it. Without one, auto
                            // sync goes to OtpRegisterActivity with type TOTP, and a manual run
                            // goes to TotpQROverEmailActivity.
                            if (!TextUtils.isEmpty(totpUri)) {
                                AppLogger.debug("ProcessRegisterResponse", "TOP Login: URI exist");
                                map.put("uri", totpUri);
                                map.put("enterpriseName", enterpriseName);
                                map.put("username", username);
                                map.put("serverUrl", serverUrl);
                                map.put("password", "");
                                if (isReRegister)
                                    map.put("re-register", "re-register");
                                if (isAutoProfileSync) {
                                    map.put("is_auto_profile_sync", "is_auto_profile_sync");
                                }
                                new GeneralUtils(activity.getBaseContext()).startActivity(activity, TotpAuthDetailActivity.class, map);
                            } else {
                                if (isAutoProfileSync) {
                                    AppLogger.debug("ProcessRegisterResponse", "Auto sync, OTP LOGIN");
                                    map.put("enterpriseName", enterpriseName);
                                    map.put("username", username);
                                    map.put("serverUrl", serverUrl);
                                    map.put("password", "");
                                    map.put("type", "TOTP");
                                    map.put("login_type", "TOTP");
                                    if (isReRegister)
                                        map.put("re-register", "re-register");
                                    if (isAutoProfileSync) {
                                        map.put("is_auto_profile_sync", "is_auto_profile_sync");
                                    }

                                    new GeneralUtils(context).startActivity(activity, OtpRegisterActivity.class, map);
                                } else {
                                    AppLogger.debug("ProcessRegisterResponse", "TOP Login: URI Empty");
                                    String email = "";
                                    // Takes the first non-empty email, searching in the same order
                                    // as the URI lookup. If none is found, the email is an empty
                                    // string.
                                    if (generalResponse.getTimeBasedOtp() != null && !TextUtils.isEmpty(generalResponse.getTimeBasedOtp().getEmail())) {
                                        email = generalResponse.getTimeBasedOtp().getEmail();
                                    } else if (generalResponse.getRegister() != null && generalResponse.getRegister().getTimeBasedOtp() != null && !TextUtils.isEmpty(generalResponse.getRegister().getTimeBasedOtp().getEmail())) {
                                        email = generalResponse.getRegister().getTimeBasedOtp().getEmail();
                                    } else if (generalResponse.getCapabilities() != null && generalResponse.getCapabilities().getTimeBasedOtp() != null && !TextUtils.isEmpty(generalResponse.getCapabilities().getTimeBasedOtp().getEmail())) {
                                        email = generalResponse.getCapabilities().getTimeBasedOtp().getEmail();
                                    }
                                    map.put("email", email);
                                    if (isReRegister)
                                        map.put("re-register", "re-register");
                                    if (isAutoProfileSync) {
                                        map.put("is_auto_profile_sync", "is_auto_profile_sync");
                                    }
                                    new GeneralUtils(activity.getBaseContext()).startActivity(activity, TotpQROverEmailActivity.class, map);
                                }
                            }
                            break;
                        case "OTP":
                            AppLogger.debug("ProcessRegisterResponse", "Enterprise Login Type: OTP, AutoProfileSync " + isAutoProfileSync);
                            // An OTP-type enterprise needs an OTP request first. The OTP screen
                            // follows from the reply to that request.
                            requestOtp(isAutoProfileSync, serverUrl, enterpriseName, username);
                            break;
                    }
                } else {
                    // A 200 body that fails to parse leaves the listener with only onStart.
                    AppLogger.error("ProcessRegisterResponse", "generalResponse is NULL");
                }
            } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                // A 404 uses the server's own message if it has one, and otherwise
                // failed_to_register_retry_later.
                String message = extractMessage(context.getString(R.string.failed_to_register_retry_later), responseBody);
                AppLogger.error("ProcessRegisterResponse", "Error: 404 - not found" + message);
                listener.onFailure(new Throwable(message));
            } else {
                // Any other code, for example 500, uses msg_install_cert unless the body carries
                // its own message.
                String message = extractMessage(context.getString(R.string.msg_install_cert), responseBody);
                AppLogger.error("ProcessRegisterResponse", "Error Response showError");
                listener.onFailure(new Throwable(message));
            }
        } catch (Exception e) {
            AppLogger.error("ProcessRegisterResponse", "Exception " + e.toString());
            // Any exception thrown above, whether from parsing, the DAOs or the screens, is passed
            // to onFailure as it is.
            listener.onFailure(e);
        }
    }

}
