/*
 * Collects a one-time code and submits it, with the enterprise, user and device details taken from
 * the launching intent, to the server, then moves the user to the next screen. onCreate copies the
 * intent extras into fields and wires the submit button, Enter key and text watcher, so it must
 * run before any other step reads that shared state. verifyOtp builds a RegisterRequest and sends
 * it through ConnectApi when the type is "connect_api", otherwise through RegisterApi. A
 * successful reply goes to processTunnelResponse or processResponse, which start MainActivity or
 * SettingsActivity; a failed reply shows an error dialog. Cancelling from the back-press
 * confirmation returns to MainActivity or RegisterActivity.
 */
package com.eltator.sase.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.verizon.trustedconnection.R;
import com.eltator.sase.apis.ConnectApi;
import com.eltator.sase.apis.RegisterApi;
import com.eltator.sase.enums.DialogType;
import com.eltator.sase.models.RegisterRequest;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.responses.GeneralResponse;
import com.eltator.sase.services.DisconnectHandlerService;
import com.eltator.sase.services.FailOverrideHandlerService;
import com.eltator.sase.utils.EnterpriseLogoLoader;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.MdmConfig;
import com.eltator.sase.utils.NetworkUtils;
import com.eltator.sase.utils.PreferenceStore;
import com.eltator.sase.utils.DialogHelper;
import com.eltator.sase.utils.EnterpriseResponseHandler;
import com.eltator.sase.utils.GeneralUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.databinding.RegisterOtpBinding;
import app.network.ApiCallHelper;
import app.network.ApiServiceFactory;
import callbacks.ApiCallback;
import app.connection.dao.ConnectionDao;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Every field below is filled in onCreate from intent extras, except privateIp, which verifyOtp
 * may fill later; the superclass supplies latitude, longitude, the preference store and the
 * enterprise DAO.
 */
public class OtpRegisterActivity extends BaseActivity {
    private Activity activity;
    private Context context;
    private RegisterOtpBinding binding;
    /**
     * privateIp comes from the "private_ip" extra when one is given; otherwise verifyOtp works it
     * out on the first submit and keeps it, so later retries send the same address.
     */
    private String enterpriseName, username, uid, gatewayName, password, vpnProfileUuid, privateIp;
    String serverUrl;
    Enterprise enterprise;
    /**
     * Any value other than "connect_api", including this default, sends the code through
     * RegisterApi and makes cancel return to RegisterActivity unless auto profile sync is on.
     */
    private String type = "None";
    /**
     * These three flags start false and onCreate sets them to true only from extras; nothing in
     * this class sets them back to false.
     */
    private boolean isEapIdFqdn = false;
    private boolean isGrouped = false;
    private boolean isAutoProfileSync = false;
    private boolean isReRegister;

    /**
     * Passes the raw reply body to MainActivity under "tunnel_response". The profile UUID is added
     * only when non-empty, so otherwise MainActivity gets no such key. finish() then closes this
     * screen.
     */
    private void processTunnelResponse(String response) {
        AppLogger.debug("OtpRegisterActivity", "processTunnelResponse");

        Map<String, String> data = new HashMap<>();
        data.put("tunnel_response", response);
        if (!TextUtils.isEmpty(vpnProfileUuid)) {
            data.put("vpn_profile_uuid", vpnProfileUuid);
        }
        GeneralUtils generalUtils = new GeneralUtils(activity.getBaseContext());
        generalUtils.startActivityWithFlags(activity, MainActivity.class, data, true);
        finish();
    }

    /**
     * Called once from onCreate to set the button's first state; after that the text watcher keeps
     * it in step. The text is not trimmed here, so input of only spaces enables the button, and
     * verifyOtp then rejects it with the empty-fields warning.
     */
    private void updateVerifyButton() {
        String otpInput = binding.otpInput.getText().toString();
        if (!TextUtils.isEmpty(otpInput)) {
            enableVerifyButton();
        } else {
            disableVerifyButton();
        }
    }

    private void addOtpTextWatcher(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Same rule as updateVerifyButton: any character at all, spaces included, enables
                // the button, and clearing the field disables it again.
                if (charSequence.length() > 0) {
                    enableVerifyButton();
                } else {
                    disableVerifyButton();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    private void disableVerifyButton() {
        binding.submitText.setEnabled(false);
    }

    private void enableVerifyButton() {
        binding.submitText.setEnabled(true);
    }

    private void onVerifyClick(View view) {
        GeneralUtils.hideKeyboard(activity);
        verifyOtp();
    }

    /**
     * Acts only on ACTION_UP, so one Enter press runs a single verification rather than one for
     * the key going down and one for it coming up. Returning true consumes the key, and every
     * other key returns false so the field handles it as usual. This path ignores whether the
     * button is enabled, so the empty check in verifyOtp is what guards it.
     */
    private boolean onEnterKey(View view, int i, KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_UP && i == KeyEvent.KEYCODE_ENTER) {
            GeneralUtils.hideKeyboard(activity);
            verifyOtp();
            return true;
        }
        return false;
    }

    /**
     * Every cancel sends the "operation_cancelled" marker. The connect and auto-sync flows go back
     * to MainActivity; the register flow sends the enterprise name, username, server URL and the
     * re-register marker back to RegisterActivity. finish() is called only in the register branch.
     */
    private void onCancel() {
        AppLogger.debug("OtpRegisterActivity", "onCancel");
        Map<String, String> data = new HashMap<>();

        data.put("operation_cancelled", "operation_cancelled");

        if (type.equalsIgnoreCase("connect_api") || isAutoProfileSync) {
            AppLogger.debug("OtpRegisterActivity", "To Main Page");
            GeneralUtils generalUtils = new GeneralUtils(activity.getBaseContext());
            generalUtils.startActivityWithFlags(activity, MainActivity.class, data, true);
        } else {
            data.put("enterpriseName", enterpriseName);
            data.put("username", username);
            data.put("serverUrl", serverUrl);
            if (isReRegister) {
                data.put("re-register", "re-register");
            }

            AppLogger.debug("OtpRegisterActivity", "To Register Page");
            GeneralUtils generalUtils = new GeneralUtils(activity.getBaseContext());
            generalUtils.startActivityWithFlags(activity, RegisterActivity.class, data, true);
            finish();
        }
    }

    /**
     * Trims the typed code, so " 123456 " is sent as "123456". An empty result only shows a
     * warning; otherwise the loader appears with the enterprise logo and the request is sent.
     */
    private void verifyOtp() {
        String otp = "";
        if (binding.otpInput.getText() != null) {
            otp = binding.otpInput.getText().toString().trim();
        }

        if (!otp.isEmpty()) {
            EnterpriseLogoLoader.showEnterpriseLogo(context, enterprise, binding.loader.logoImage);
            binding.loader.loaderLayout.setVisibility(View.VISIBLE);
            binding.loader.loaderText.setText(getString(R.string.verifying_otp));

            RegisterRequest registerRequest = new RegisterRequest();
            registerRequest.setEntName(enterpriseName);
            registerRequest.setUsername(username);

            registerRequest.setLatitude(latitude);
            registerRequest.setLongitude(longitude);

            registerRequest.setOtp(otp);
            registerRequest.setUid(uid);
            registerRequest.setLookForBest(isGrouped);

            // A missing or empty public IP is sent as "", so the request never carries null.
            String publicIp = enterprise.getPublicIp();
            registerRequest.setPublicIp(TextUtils.isEmpty(publicIp) ? "" : publicIp);
            // The local address is worked out only while privateIp is empty, using the current
            // network type, and the result is stored back in the field.
            privateIp = TextUtils.isEmpty(privateIp) ? GeneralUtils.getLocalIpAddress(NetworkUtils.getNetworkTypeId(context)) : privateIp;
            registerRequest.setPrivateIp(privateIp);


            Call<String> call;

            // The connect call uses serverUrl as given and also sends an EAP id built by
            // prepareEapId with the FQDN flag, and a fixed connection type of 2. The register call
            // first passes the URL through buildUrlWithScheme(..., true). Where the connect call
            // sends the public IP, the register call sends the stored request id.
            if (type.equalsIgnoreCase("connect_api")) {
                ConnectApi connectApi = ApiServiceFactory.createService(ConnectApi.class, serverUrl, null, null);

                int connectionType = 2;

                call = connectApi.otpVerify(
                        registerRequest.getPrivateIp(),
                        registerRequest.getPublicIp(),
                        registerRequest.getCbUrl(),
                        registerRequest.getEntName(),
                        registerRequest.getUsername(),
                        registerRequest.isLookForBest(),
                        registerRequest.getOsType(),
                        registerRequest.getOsVersion(),
                        registerRequest.getClientVersion(),
                        registerRequest.getLatitude(),
                        registerRequest.getLongitude(),
                        registerRequest.getOtp(),
                        registerRequest.getUid(),
                        GeneralUtils.prepareEapId(registerRequest.getUsername(), registerRequest.getEntName(), isEapIdFqdn),
                        true,
                        isAutoProfileSync,
                        connectionType,
                        GeneralUtils.getDeviceModel(),
                        MdmConfig.getMdmDeviceId()
                );
            } else {
                RegisterApi registerApi = ApiServiceFactory.createService(RegisterApi.class, GeneralUtils.buildUrlWithScheme(serverUrl, true), null, null);
                // The store's default and the ternary below both turn a missing request id into
                // "", never null.
                String requestId = sharedPreferencesManager.getString("pref_request_id", "");

                call = registerApi
                        .registerOtpVerify(
                                registerRequest.getPrivateIp(),
                                TextUtils.isEmpty(requestId) ? "" : requestId,
                                registerRequest.getCbUrl(),
                                registerRequest.getEntName(),
                                registerRequest.getUsername(),
                                registerRequest.isLookForBest(),
                                registerRequest.getOsType(),
                                registerRequest.getOsVersion(),
                                registerRequest.getClientVersion(),
                                registerRequest.getLatitude(),
                                registerRequest.getLongitude(),
                                registerRequest.getOtp(),
                                registerRequest.getUid(),
                                true,
                                isAutoProfileSync,
                                2,
                                GeneralUtils.getDeviceModel(),
                                MdmConfig.getMdmDeviceId()
                        );
            }

            ApiCallHelper.enqueueWithListener(call, 0,
                    new ApiCallback<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response, String errorBody) {
                            call.cancel();

                            // Branches on the same type check used to build the request, so each
                            // reply is handled by the code for the API that produced it.
                            if (response.isSuccessful()) {
                                if (type.equalsIgnoreCase("connect_api")) {
                                    processTunnelResponse(response.body());
                                } else {
                                    processResponse(response.body());
                                }
                            } else {
                                // Getting popup messages from the response body
                                String msg = getString(R.string.invalid_otp);
                                // The message stays at the invalid-code text unless the error body
                                // parses as a GeneralResponse with a non-empty message.
                                if (errorBody != null) {
                                    GeneralResponse msgObj = GeneralUtils.parseXml(errorBody, GeneralResponse.class);
                                    if (msgObj != null && !TextUtils.isEmpty(msgObj.getMessage())) {
                                        msg = msgObj.getMessage();
                                    }
                                }
                                AppLogger.debug("OtpRegisterActivity", "onResponse: " + response.code() + ", Message - " + msg);
                                // The loader is hidden before the dialog appears, so the user can
                                // correct the code and submit again.
                                binding.loader.loaderLayout.setVisibility(View.GONE);
                                // The isFinishing check keeps the dialog from being shown on an
                                // activity that is already closing.
                                if (!isFinishing())
                                    new DialogHelper(OtpRegisterActivity.this).showDialog(activity, binding.getRoot().getContext(), msg, null, null, DialogType.ERROR);
                            }
                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
                            AppLogger.debug("OtpRegisterActivity", "onFailure: " + t.getMessage());
                            call.cancel();
                            // The throwable's own message is shown when it is non-empty; otherwise
                            // the generic error text is used.
                            String msg = context.getString(R.string.something_went_wrong);
                            String e = t.getMessage();
                            if (!TextUtils.isEmpty(e)) {
                                msg = t.getMessage();
                            }
                            binding.loader.loaderLayout.setVisibility(View.GONE);
                            if (!isFinishing()) {
                                new DialogHelper(OtpRegisterActivity.this).showDialog(activity, binding.getRoot().getContext(), msg, null, null, DialogType.ERROR);
                            }
                        }
                    }, false
            );
        } else {
            // Reached when the trimmed code is empty, for example when only spaces were typed, or
            // when Enter was pressed with nothing typed.
            if (!isFinishing()) {
                new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), getString(R.string.fields_cannot_be_empty), null, null, DialogType.WARNING);
            }
        }
    }

    /**
     * The enterprise names are read on the calling thread before the new enterprise is saved, so
     * the list shows the state from before this registration. Parsing, saving and navigation run
     * on a single-thread executor. shutdown() lets the task already submitted finish but accepts
     * no more tasks. TimerTask is used here only as a Runnable.
     */
    private void processResponse(String response) {
        AppLogger.debug("OtpRegisterActivity", "processResponse");

        List enterpriseList = enterpriseDao.getEnterpriseNames();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new TimerTask() {
            @Override
            public void run() {
                Enterprise enterprise = GeneralUtils.parseXml(response, Enterprise.class);
                EnterpriseResponseHandler.saveEnterprise(context, enterprise, enterpriseName, serverUrl, password, response);
                Map<String, String> data = new HashMap<>();
                data.put("enterpriseName", enterpriseName);

                // An auto-sync passes the callback code; a normal registration passes the success
                // code and the registered name. The codes are forwarded exactly as written.
                if (isAutoProfileSync) {
                    data.put("auto_profile_sync_callback", "1003");
                } else {
                    data.put("success_message", "1001");
                    data.put("registered_enterpriseName", enterpriseName);
                }

                // Always-on is treated as off when either the disconnect handler service or the
                // fail-override handler service is already running.
                boolean isAlwaysOn = sharedPreferencesManager.getBoolean("pref_always_on", false);
                boolean isOnConnection = sharedPreferencesManager.getBoolean("pref_on_connection", false);
                if (isAlwaysOn) {
                    if (new GeneralUtils(context).isServiceRunning(DisconnectHandlerService.class) ||
                            new GeneralUtils(context).isServiceRunning(FailOverrideHandlerService.class)) {
                        isAlwaysOn = false;
                    }
                }

                AppLogger.debug("OtpRegisterActivity", "EnterpriseList Empty: " + enterpriseList.isEmpty() + " isAlwaysOn: " + isAlwaysOn + " isOnConnection: " + isOnConnection + "isAutoProfileSync: " + isAutoProfileSync);

                ConnectionDao connectionDao = new ConnectionDao(context);
                ConnectionInfo connectionInfo = connectionDao.getConnectionInfo("pref_current_connection_info");

                // Because && binds tighter than ||, this reads ((names existed and not always-on)
                // or on-connection or trusted network) and not auto-sync. Example: one earlier
                // enterprise, always-on off, no sync leads to Settings. First enterprise,
                // always-on on, on-connection off, untrusted network leads to Main. Any auto-sync
                // leads to Main.
                if ((!enterpriseList.isEmpty() && !isAlwaysOn || isOnConnection || connectionInfo.isTrustedNetwork()) && !isAutoProfileSync) {
                    AppLogger.debugAtLevel2("OtpRegisterActivity", "Open Settings Activity");
                    data.put("enterpriseName", enterpriseName);
                    GeneralUtils generalUtils = new GeneralUtils(activity.getBaseContext());
                    generalUtils.startActivityWithFlags(activity, SettingsActivity.class, data, true);
                } else {
                    AppLogger.debugAtLevel2("OtpRegisterActivity", "Open Main Activity");
                    GeneralUtils generalUtils = new GeneralUtils(activity.getBaseContext());
                    generalUtils.startActivityWithFlags(activity, MainActivity.class, data, true);
                }

                finish();
            }
        });
        executor.shutdown();
    }

    /**
     * Back is not passed to super, so it never closes the screen directly; the cancel link also
     * calls this method. Only the confirm button (btn_done) runs onCancel, and any other button
     * just closes the dialog.
     */
    @Override
    public void onBackPressed() {
        DialogHelper dialogHelper = new DialogHelper(this);
        Dialog dialog = dialogHelper.createGeneralDialog(binding.getRoot().getContext(), getString(R.string.dialog_cancel), getString(R.string.all_yes_confirmation), getString(R.string.all_no));
        dialogHelper.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                if (R.id.btn_done == id) {
                    dialog.dismiss();
                    onCancel();
                }
                if (!isFinishing()) dialog.dismiss();
            }
        });
        if (!isFinishing()) dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding must be inflated and set as the content view before initLoaderView and every
        // later binding access.
        binding = RegisterOtpBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        initLoaderView();

        activity = this;
        context = this;

        Intent intent = getIntent();
        enterpriseName = intent.getStringExtra("enterpriseName");
        serverUrl = intent.getStringExtra("serverUrl");
        username = intent.getStringExtra("username");
        uid = intent.getStringExtra("uid");
        password = intent.getStringExtra("password");
        // The enterprise is looked up by name and used for both logos and for the public IP that
        // verifyOtp sends.
        enterprise = getEnterprise(enterpriseName);
        EnterpriseLogoLoader.showEnterpriseLogo(context, enterprise, binding.header.logo);

        // The optional flags are read only when a "type" extra is present; without one every flag
        // stays false. "login_type" must be present alongside "type", because equalsIgnoreCase is
        // called on it directly.
        if (intent.hasExtra("type")) {
            type = intent.getStringExtra("type");

            String loginType = intent.getStringExtra("login_type");
            if (loginType.equalsIgnoreCase("TOTP")) {
                binding.instructionText.setVisibility(View.VISIBLE);
            } else {
                binding.instructionText.setVisibility(View.GONE);
            }

            // Any non-empty value switches these flags on; the text of the value is not parsed.
            if (intent.hasExtra("eap_id_is_fqdn") && !TextUtils.isEmpty(intent.getStringExtra("eap_id_is_fqdn"))) {
                isEapIdFqdn = true;
            }

            if (intent.hasExtra("is_grouped") && !TextUtils.isEmpty(intent.getStringExtra("is_grouped"))) {
                isGrouped = true;
            }

            // This needs the extra's value to contain the text "is_auto_profile_sync", unlike the
            // flags above, which accept any non-empty value.
            if (intent.hasExtra("is_auto_profile_sync")
                    && intent.getStringExtra("is_auto_profile_sync").contains(
                    "is_auto_profile_sync")) {
                AppLogger.debug("OtpRegisterActivity", "KEY_IS_CONNECT");
                isAutoProfileSync = true;
            }

            // The auto-sync text replaces the connecting text; when both are empty, the layout's
            // own message text stays.
            String message = "";
            if (type.equalsIgnoreCase("connect_api")) {
                gatewayName = intent.getStringExtra("gateway_name");

                message = getString(R.string.connecting_to) + " " + gatewayName;
            }

            if (isAutoProfileSync) {
                message = getString(R.string.syncing_profile);
            }

            if (!TextUtils.isEmpty(message)) {
                binding.message.setText(message);
            }

            if (intent.hasExtra("vpn_profile_uuid")
                    && !TextUtils.isEmpty(intent.getStringExtra("vpn_profile_uuid"))) {
                vpnProfileUuid = intent.getStringExtra("vpn_profile_uuid");
            }

            if (intent.hasExtra("re-register") && intent.getStringExtra("re-register").contains("re-register")) {
                isReRegister = true;
            }

            if (intent.hasExtra("private_ip") && !TextUtils.isEmpty(intent.getStringExtra("private_ip"))) {
                privateIp = intent.getStringExtra("private_ip");
            }
        }

        binding.tvEnterpriseName.setText(enterpriseName);
        String url = GeneralUtils.replaceHostInUrl(null, serverUrl, true);
        binding.tvServerUrl.setText(url);

        binding.submitText.setOnClickListener(view -> onVerifyClick(view));
        binding.tvCancel.setOnClickListener(view -> onBackPressed());

        // Settings are hidden and disabled for as long as this screen is shown.
        binding.header.settings.setVisibility(View.GONE);
        binding.header.settingsButton.setEnabled(false);

        // The first button state is set from the current field text before the key listener and
        // text watcher are added.
        updateVerifyButton();
        binding.otpInput.setOnKeyListener((view, i, keyEvent) -> onEnterKey(view, i, keyEvent));
        addOtpTextWatcher(binding.otpInput);
    }

    @Override
    protected void onDestroy() {
        // The shared dialog helper is released before the superclass teardown runs.
        DialogHelper.getInstance(this).releaseInstance();
        super.onDestroy();
    }
}
