/*
 * Runs the enrollment form that collects an enterprise name, server host and user ID, and
 * registers this device with that server. A submit validates the host and checks for a duplicate
 * enterprise. It then runs a captive portal check, followed by a discovery call that sets
 * eipSupported. Next, sendPreRegister sends either a POST with an EIP body or a GET. A reply that
 * carries a uuid loops through preRegisterWithUuid. Browser-based steps hand off to WebActivity
 * through shared preferences, which onResume reads back. Other replies go to
 * RegisterResponseHandler. The fields act as shared state across these asynchronous callbacks.
 */
package com.eltator.sase.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.verizon.trustedconnection.R;
import com.eltator.sase.apis.EipApi;
import com.eltator.sase.apis.RegisterApi;
import com.eltator.sase.enums.DialogType;
import com.eltator.sase.models.PreRegisterRequest;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.responses.GeneralResponse;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.CryptoManager;
import com.eltator.sase.utils.DialogHelper;
import com.eltator.sase.utils.EnterpriseLogoLoader;
import com.eltator.sase.utils.GeneralUtils;
import com.eltator.sase.utils.IntermediateCertHandler;
import com.eltator.sase.utils.MdmConfig;
import com.eltator.sase.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import app.databinding.RegisterBinding;
import app.network.ApiCallHelper;
import app.network.ApiServiceFactory;
import app.network.CaptivePortalDetector;
import app.network.EipHandler;
import app.network.RegisterResponseHandler;

import callbacks.ApiCallback;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

/**
 * Screen state lives in the fields below rather than in method arguments, because each network
 * step is an asynchronous callback that calls the next step.
 */
public class RegisterActivity extends BaseActivity {

    private RegisterBinding binding;
    /**
     * Set to this in onCreate. Anonymous listeners and Runnables below use it, because inside them
     * this refers to the inner object and not to the activity.
     */
    private Activity hostActivity;
    private Context hostContext;
    /**
     * Set from the "re-register" extra in onCreate, populateFormData's caller path, or onResume.
     * It lets startRegistration skip the duplicate-enterprise check, forces autoSyncFlag to false,
     * and is forwarded to WebActivity and RegisterResponseHandler.
     */
    private boolean reRegister = false;
    /**
     * Set only in onResume, from a non-empty "is_auto_profile_sync" extra. It switches the loader
     * text to the syncing message and is passed on with each browser hand-off.
     */
    private boolean autoProfileSync = false;
    /**
     * Reset to false on each button submit, and also by preRegisterWithUuid when it gets an empty
     * uuid. It becomes true once a pre-register reply is processed without another uuid round.
     * While it is true, every successful reply goes straight to processRegisterResponse.
     */
    private boolean preRegisterCalled;
    /**
     * Filled only from the "cookie" extra on the re-register path. When it is empty, an empty
     * string is sent in its place.
     */
    private String cookie;
    /**
     * Cleared by startRegistration, restored from preferences in onResume, and overwritten by
     * storeUuid. sendPreRegister sends null instead of an empty value.
     */
    private String uuid;
    /**
     * Read once in onCreate from GeneralUtils.getDeviceMac and sent unchanged with every
     * pre-register request.
     */
    private String deviceIdentifier;
    /**
     * Reset to false after a successful captive portal check and on any discovery failure. It is
     * true only when the discovery reply advertises the EIP capability. It selects the EipApi POST
     * variant over the RegisterApi GET variant.
     */
    private boolean eipSupported;
    /**
     * True only when the activity starts with the auto-logon action. With MDM values present, it
     * makes onCreate submit without waiting for a tap.
     */
    private boolean autoLogon = false;
    /**
     * Working copies of the form values. They are captured by startRegistration or restored by
     * onResume, and each request below reads them.
     */
    String serverUrl, username, enterpriseName;
    /**
     * Computed in sendPreRegister as autoProfileSync, except that it is false during
     * re-registration. preRegisterWithUuid reuses the value, so that method depends on
     * sendPreRegister having run first.
     */
    private boolean autoSyncFlag = false;
    /**
     * Holds the entity from the most recent lookup. Only the logo helpers read it, both here and
     * in showEnterpriseDetails.
     */
    Enterprise enterprise;

    // === LIFECYCLE METHODS ===

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view comes from the generated binding. Every view access below goes through
        // binding, so it must be set before anything else touches the layout.
        binding = RegisterBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        initLoaderView();

        hostActivity = this;
        hostContext = this;

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // Auto-logon start: the loader shows the MDM enterprise name right away. The action is
            // then swapped for "do_nothing" and stored back, so later getIntent reads in this
            // instance no longer see the auto-logon action.
            if (startIntent.getAction() != null && startIntent.getAction().equalsIgnoreCase(getPackageName() + ".action.START_AUTO_LOGON")) {
                showProgress(MdmConfig.getMdmEnterpriseName());
                autoLogon = true;
                startIntent.setAction("do_nothing");
                setIntent(startIntent);
            } else {
                // Checked only when this is not an auto-logon start. The extra only has to be
                // present; its value is not examined here.
                reRegister = startIntent.hasExtra("re-register");
            }
        }
        // Loaded before any request can be built, because both pre-register methods send it.
        deviceIdentifier = GeneralUtils.getDeviceMac();
        // Re-registration fills the form from intent extras and skips the MDM prefill and the
        // submit-disable below.
        if (reRegister) {
            populateFormData();
        } else {
            binding.header.logo.setImageResource(R.drawable.main_logo);
            // Submit starts disabled. The text watchers enable it once all three fields hold
            // non-blank text.
            disableSubmit();

            // MDM prefill applies only when all three MDM values are non-empty and the enterprise
            // is not already stored. The fields are then locked through setPartialFieldsState.
            if (!TextUtils.isEmpty(MdmConfig.getMdmEnterpriseName()) && !TextUtils.isEmpty(MdmConfig.getMdmFqdn())
                    && !TextUtils.isEmpty(MdmConfig.getMdmUser())
                    && !enterpriseDao.isEnterpriseName(MdmConfig.getMdmEnterpriseName())) {
                binding.enterpriseNameInput.setText(MdmConfig.getMdmEnterpriseName());
                binding.fqdnInput.setText(MdmConfig.getMdmFqdn());
                binding.userIdInput.setText(MdmConfig.getMdmUser());
                setPartialFieldsState();
                // Called explicitly because the text watchers are not attached until
                // setupListeners runs at the end of onCreate. The setText calls above therefore do
                // not update the submit state on their own.
                enableSubmit();
                if (autoLogon) {
                    // With auto logon, the prefilled form is submitted straight away, with no user
                    // tap.
                    startRegistration();
                }
            } else {
                // No usable MDM prefill exists, so the auto-logon loader shown earlier is hidden,
                // since nothing will be submitted.
                binding.closeFqdnIcon.setVisibility(View.GONE);
                if (autoLogon)
                    hideProgressOnUi();
            }
            if (TextUtils.isEmpty(binding.fqdnInput.getText().toString())) {
                binding.fqdnInput.requestFocus();
            }
        }

        // The "enterpriseName" extra chooses the branded header logo. This runs after the default
        // main_logo is set, so a found enterprise replaces the default.
        String setBrandImageName = getIntent().getStringExtra("enterpriseName");
        enterprise = enterpriseDao.getEnterprise(setBrandImageName);
        EnterpriseLogoLoader.showEnterpriseLogo(hostContext, enterprise, binding.header.logo);

        // Attached last, so that the programmatic setText calls above do not trigger the watchers.
        setupListeners();
    }

    @Override
    protected void onDestroy() {
        // The shared DialogHelper instance is released before the superclass teardown, so it does
        // not keep a reference to this destroyed activity.
        DialogHelper.getInstance(this).releaseInstance();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Intent resumeIntent = getIntent();
        Uri webCallbackUri = resumeIntent.getData();
        // Return from the browser step. It runs only when the data URI starts with the app's
        // secure-access callback prefix and a saved "serverUrl" exists. preRegisterWithUuid's 307
        // branch and openAuthLocation write those preferences before they launch WebActivity.
        if (webCallbackUri != null && webCallbackUri.toString().startsWith("com.example.trustedconnection://secureAccessClient")
                && sharedPreferencesManager.contains("serverUrl")) {
            enterpriseName = sharedPreferencesManager.getString("enterpriseName", "");
            showProgress(enterpriseName);
            AppLogger.debug("RegisterActivity", "Webview Callback: com.example.trustedconnection://secureAccessClient,Intent: " + resumeIntent.getExtras());
            // Both flags come from string extras and are turned on only when the extra is
            // non-empty. A present but empty extra leaves the flag unchanged.
            if (resumeIntent.hasExtra("is_auto_profile_sync")) {
                if (!TextUtils.isEmpty(resumeIntent.getStringExtra("is_auto_profile_sync"))) {
                    autoProfileSync = true;
                }
            }
            if (resumeIntent.hasExtra("re-register")) {
                String value = resumeIntent.getStringExtra("re-register");
                if (!TextUtils.isEmpty(value)) {
                    reRegister = true;
                }
            }
            // The saved form values and uuid are restored into the fields, then removed from
            // preferences. Because "serverUrl" is gone afterwards, a later resume with the same
            // URI does not pass the guard above and repeat the request.
            serverUrl = sharedPreferencesManager.getString("serverUrl", "");
            username = sharedPreferencesManager.getString("username", "");
            uuid = sharedPreferencesManager.getString("uuid", "");
            binding.enterpriseNameInput.setText(enterpriseName);
            binding.fqdnInput.setText(serverUrl);
            binding.userIdInput.setText(username);
            sharedPreferencesManager.remove("enterpriseName");
            sharedPreferencesManager.remove("serverUrl");
            sharedPreferencesManager.remove("username");
            sharedPreferencesManager.remove("uuid");
            sharedPreferencesManager.remove("pref_reauth");

            // Certificate failure reported by the browser: the pending request id is dropped and
            // the install-certificate message is shown, instead of the exchange continuing.
            boolean isCertAuthFailure = resumeIntent.hasExtra("cert_auth_failure") && !TextUtils.isEmpty(resumeIntent.getStringExtra("cert_auth_failure"));
            if (isCertAuthFailure) {
                sharedPreferencesManager.remove("pref_request_id");
                hideProgressOnUi();
                String errorMessage = getString(R.string.msg_install_cert);
                showError(errorMessage);
            } else {
                // showProgress already ran above. This check keeps the loader from being set up a
                // second time when it is still visible.
                if (binding.loader.loaderView.getVisibility() != View.VISIBLE)
                    showProgress(enterpriseName);
                // The exchange continues with the request id saved from an earlier reply. The
                // argument is read before the id is removed, so the removal affects only later
                // calls.
                sendPreRegister(sharedPreferencesManager.getString("pref_request_id", ""));
                sharedPreferencesManager.remove("pref_request_id");
            }
        }

        // Independent of the callback branch above. A cancelled browser step restores the form and
        // shows a dialog instead of sending a request.
        boolean operationCancelled = resumeIntent.hasExtra("operation_cancelled") && !TextUtils.isEmpty(resumeIntent.getStringExtra("operation_cancelled"));
        if (operationCancelled) {
            hideProgressOnUi();
            // The form is refilled from extras only when all three extras are present. Otherwise
            // it is refilled from the saved preferences, which are then cleared, uuid included.
            if (resumeIntent.hasExtra("enterpriseName") && resumeIntent.hasExtra("serverUrl") && resumeIntent.hasExtra("username")) {
                binding.enterpriseNameInput.setText(resumeIntent.getStringExtra("enterpriseName"));
                binding.fqdnInput.setText(resumeIntent.getStringExtra("serverUrl"));
                binding.userIdInput.setText(resumeIntent.getStringExtra("username"));
            } else {
                enterpriseName = sharedPreferencesManager.getString("enterpriseName", "");
                serverUrl = sharedPreferencesManager.getString("serverUrl", "");
                username = sharedPreferencesManager.getString("username", "");
                binding.enterpriseNameInput.setText(enterpriseName);
                binding.fqdnInput.setText(serverUrl);
                binding.userIdInput.setText(username);
                sharedPreferencesManager.remove("enterpriseName");
                sharedPreferencesManager.remove("serverUrl");
                sharedPreferencesManager.remove("username");
                sharedPreferencesManager.remove("uuid");
            }

            if (resumeIntent.hasExtra("re-register")) {
                String value = resumeIntent.getStringExtra("re-register");
                // The value must contain "re-register", matching what the browser hand-off stores
                // under that key. The form is then locked: all three fields when they match the
                // MDM config, otherwise only enterprise and server. Any exception from the match
                // check is logged and the form stays as it is.
                if (value.contains("re-register")) {
                    reRegister = true;
                    try {
                        if (MdmConfig.matchesMdmConfig(Objects.requireNonNull(binding.enterpriseNameInput.getText()).toString(),
                                Objects.requireNonNull(binding.userIdInput.getText()).toString(),
                                Objects.requireNonNull(binding.fqdnInput.getText()).toString())) {
                            setPartialFieldsState();
                        } else {
                            disableFields();
                        }
                    } catch (Exception e) {
                        AppLogger.error("RegisterActivity", "Exception: " + e);
                    }

                }
            }

            // Requiring a null callback URI keeps this from repeating the certificate error that
            // the callback branch already handles. Without it, the generic cancelled dialog is
            // shown.
            boolean isCertAuthFailure = webCallbackUri == null && resumeIntent.hasExtra("cert_auth_failure") && !TextUtils.isEmpty(resumeIntent.getStringExtra("cert_auth_failure"));
            if (isCertAuthFailure) {
                sharedPreferencesManager.remove("pref_request_id");
                showError(getString(R.string.msg_cert_auth_failure));
            } else
                new DialogHelper(this).showDialog(hostActivity, binding.getRoot().getContext(), getString(R.string.operation_cancelled), null, null, DialogType.ERROR);
        }
        // These one-shot extras are removed so that the next onResume of this intent does not show
        // the same dialogs again.
        resumeIntent.removeExtra("operation_cancelled");
        resumeIntent.removeExtra("com.example.trustedconnection://secureAccessClient");
        resumeIntent.removeExtra("cert_auth_failure");
        super.onResume();
    }


    private void setupListeners() {
        // Each button submit goes through onRegisterClick, which also resets preRegisterCalled.
        binding.submitButton.setOnClickListener(v -> onRegisterClick(v));
        binding.tvCancel.setOnClickListener(v -> {
            GeneralUtils.hideKeyboard(hostActivity);
            onBackPressed();
        });
        binding.header.backButton.setOnClickListener(this::onBackClick);
        // Tapping this view only hides the keyboard.
        binding.rootView2.setOnClickListener(this::onHelpClick);
        binding.closeFqdnIcon.setOnClickListener(this::clearServerUrl);
        binding.closeEnterpriseIcon.setOnClickListener(this::clearEnterpriseName);
        binding.closeUserIdIcon.setOnClickListener(this::clearUsername);
        // The Enter key on the user ID field acts as a submit; see onEnterKey.
        binding.userIdInput.setOnKeyListener(this::onEnterKey);
        // Each watcher shows its own clear icon and recomputes the shared submit button state.
        addTextWatcher(binding.fqdnInput, binding.closeFqdnIcon);
        addTextWatcher(binding.enterpriseNameInput, binding.closeEnterpriseIcon);
        addTextWatcher(binding.userIdInput, binding.closeUserIdIcon);

        binding.header.settingsButton.setOnClickListener(this::onSettingsClick);

    }

    // === REGISTRATION FLOW ===

    private void checkCaptivePortal() {
        // First network step of a submit. Internet access is required before discovery. When a
        // captive portal is detected, the flow stops with a dialog.
        AppLogger.debug("RegisterActivity", "captivePortalDetection()");
        CaptivePortalDetector cpd = new CaptivePortalDetector();
        cpd.setListener(new CaptivePortalDetector.DetectionListener() {

            @Override
            public void onStart() {
                // The loader shows the enterprise name while the detector polls.
                showProgress(enterpriseName);
            }

            @Override
            public void onResult(boolean isInternetAvailable) {
                // With internet access, eipSupported is reset so that a stale value from an
                // earlier attempt cannot pick the POST variant. The flow then continues to
                // discovery.
                if (isInternetAvailable) {
                    AppLogger.debug("RegisterActivity", "Internet Available. Captive portal not available , sendRequest");
                    eipSupported = false;
                    checkEipAgent();

                } else {
                    AppLogger.debug("RegisterActivity", "Captive portal detected");
                    // Dialogs are posted with runOnUiThread and the loader goes through the
                    // posting helpers, so this works on whichever thread the detector calls back.
                    // Nothing is shown once the activity is finishing.
                    hideProgressOnUi();
                    if (!isFinishing())
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new DialogHelper(this).showDialog(hostActivity, binding.getRoot().getContext(), getString(R.string.captive_portal_attention_required), null, null, DialogType.ERROR);
                            }
                        });
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // A detection error ends the flow, showing the throwable's message in an error
                // dialog.
                hideProgressOnUi();
                if (!isFinishing())
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new DialogHelper(this).showDialog(hostActivity, binding.getRoot().getContext(), t.getMessage(), null, null, DialogType.ERROR);
                        }
                    });
            }
        });
        // Polling uses the activity context. Results arrive through the listener set above.
        cpd.startPolling(hostContext);
    }


    /**
     * Asks the server what it supports before pre-registration. Both the success path and most
     * failures lead to sendPreRegister with the stored request id. On a fresh submit that id is
     * empty, because startRegistration clears it.
     */
    public void checkEipAgent() {
        EipHandler eipHandler = new EipHandler(hostContext);
        eipHandler.setCallback(new EipHandler.EipCallback() {
            @Override
            public void onDiscoverResponse(String body) {
                // The body is parsed as XML. A null parse result or missing capabilities counts as
                // no EIP support, so the GET variant is used.
                GeneralResponse generalResponse = GeneralUtils.parseXml(body, GeneralResponse.class);
                if (generalResponse != null && generalResponse.getCapabilities() != null) {
                    eipSupported = generalResponse.getCapabilities().isEipSupport();
                } else {
                    eipSupported = false;
                }
                //Send pre registration request
                sendPreRegister(sharedPreferencesManager.getString("pref_request_id", ""));
            }

            @Override
            public void onFailure(Throwable t) {
                AppLogger.error("RegisterActivity", "Exception: " + t.getMessage() + ", EIP Agent Request failed, Call GET API call");
                eipSupported = false;
                // Only a failure whose message exactly equals one of these two exception names,
                // ignoring case, takes the intermediate certificate path. certHandlerListener
                // later re-enters sendPreRegister from there.
                if ("SSLHandshakeException".equalsIgnoreCase(t.getMessage()) || "CertPathValidatorException".equalsIgnoreCase(t.getMessage())) {
                    AppLogger.debug("RegisterActivity", "Call intermediate cert request");
                    requestIntermediateCert();
                } else {
                    //If error, send the pre register request with get method
                    sendPreRegister(sharedPreferencesManager.getString("pref_request_id", ""));
                }
            }
        });
        eipHandler.requestDiscovery(enterpriseName, username, serverUrl);
    }


    /**
     * Given to IntermediateCertHandler in requestIntermediateCert. The certificate step can only
     * resume or stop the flow through this listener, based on the reported status.
     */
    IntermediateCertHandler.CertHandlerListener certHandlerListener = new IntermediateCertHandler.CertHandlerListener() {
        @Override
        public void onStatusChanged(IntermediateCertHandler.ResponseType status) {
            AppLogger.debug("RegisterActivity", "onResponse IntermediateCertHandler: " + status);
            switch (status) {
                // Once the certificate is available, either already stored or just downloaded, the
                // pre-register request is retried with the stored request id.
                case CERT_IN_LOCAL_STORE:
                case CERT_DOWNLOADED:
                    String requestId = sharedPreferencesManager.getString("pref_request_id", "");
                    sendPreRegister(requestId);
                    break;
                // Unrecoverable certificate states end the flow with a dialog posted to the UI
                // thread. Statuses not listed here are ignored.
                case SSL_PEER_UNVERIFIED:
                case DOWNLOAD_FAILED:
                    runOnUiThread(() -> showCertIssueDialog());
                    break;
            }
        }

        // Hides the loader and shows a non-cancelable dialog naming serverUrl. Either button only
        // dismisses it; the flow does not continue from here.
        private void showCertIssueDialog() {
            binding.loader.loaderView.setVisibility(View.GONE);
            DialogHelper dialogHelper = new DialogHelper(this);
            String errorMessage = String.format(getString(R.string.failed_to_register_cert_issue), serverUrl);
            Dialog dialog = dialogHelper.createDialog(
                    binding.getRoot().getContext(),
                    errorMessage,
                    getString(R.string.all_ok),
                    getString(R.string.cancel),
                    DialogType.GENERAL,
                    false,
                    null
            );
            dialogHelper.setButtonClickListener(view -> dismissIfActive(dialog));
            if (!isFinishing()) {
                dialog.show();
            }
        }

        // Skips dismissal while the activity is finishing, matching the guard before show.
        private void dismissIfActive(Dialog dialog) {
            if (!isFinishing()) {
                dialog.dismiss();
            }
        }
    };

    private void requestIntermediateCert() {
        AppLogger.debug("RegisterActivity", "sendIntermediateCertRequest");
        showProgress(enterpriseName);
        // The context and listener are set before the service is created, because this call's
        // outcome reaches the flow through certHandlerListener's status changes.
        IntermediateCertHandler.setContext(hostContext);
        IntermediateCertHandler.setListener(certHandlerListener);

        // Uses the saved private IP when there is one. Otherwise the IP is derived from the
        // current network type.
        String localIp = sharedPreferencesManager.getString("private_ip", "");
        if (TextUtils.isEmpty(localIp)) {
            int networkId = NetworkUtils.getNetworkTypeId(hostContext);
            localIp = GeneralUtils.getLocalIpAddress(networkId);
        }

        // Repeats discovery against the scheme-prefixed server URL through the handler's own
        // service, so the certificate handling can take place on this connection.
        Call<String> call = IntermediateCertHandler.createService(
                        EipApi.class,
                        GeneralUtils.buildUrlWithScheme(serverUrl, true),
                        false)
                .discover(enterpriseName, username, "Android", Build.VERSION.RELEASE,
                        "7.5.16", localIp, 2, MdmConfig.getMdmDeviceId());

        ApiCallHelper.enqueue(call, 0, new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Only logs. This callback does not advance the flow itself; certHandlerListener
                // does.
                AppLogger.debugAtLevel2("RegisterActivity", "Is the Response Success " + response.isSuccessful() + ", Code " + response.code());
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                AppLogger.debug("RegisterActivity", "onFailure: Throwable: " + t.getMessage());
                call.cancel();
                String errorMessage = getString(R.string.something_went_wrong);
                if (t.getMessage() != null)
                    errorMessage = t.getMessage();
                // A failure whose message equals SSLPeerUnverifiedException shows no dialog here
                // and leaves the loader as it is. The listener's SSL_PEER_UNVERIFIED case shows
                // its own dialog. Any other failure hides the loader and shows the message, or the
                // generic text when the message is null.
                if (!errorMessage.equalsIgnoreCase("SSLPeerUnverifiedException")) {
                    binding.loader.loaderView.setVisibility(View.GONE);
                    new DialogHelper(this).showDialog(hostActivity, binding.getRoot().getContext(), errorMessage, null, null, DialogType.ERROR);
                }
            }
        }, false);
    }

    /**
     * Main pre-register request. It needs all three form values. If any is empty, for example
     * after onResume restored empty preferences, it only hides a visible loader and returns.
     */
    private void sendPreRegister(String requestId) {
        if (TextUtils.isEmpty(enterpriseName) || TextUtils.isEmpty(serverUrl) || TextUtils.isEmpty(username)) {
            if (binding.loader.loaderView.getVisibility() == View.VISIBLE) {
                AppLogger.debugAtLevel3("RegisterActivity", "Progressing, and enterprise, server url and username empty");
                binding.loader.loaderView.setVisibility(View.GONE);
            }
            return;
        }
        showProgress(enterpriseName);
        PreRegisterRequest request = new PreRegisterRequest();
        // Same private IP rule as the certificate request: the saved value first, otherwise one
        // derived from the network type.
        String privateIp = sharedPreferencesManager.getString("private_ip", "");
        if (TextUtils.isEmpty(privateIp)) {
            int networkId = NetworkUtils.getNetworkTypeId(hostContext);
            privateIp = GeneralUtils.getLocalIpAddress(networkId);
        }
        request.setPrivateIp(privateIp);
        // Fixed here for the whole exchange. preRegisterWithUuid reuses it without recomputing.
        autoSyncFlag = autoProfileSync;
        if (reRegister)
            autoSyncFlag = false;
        Call<String> call;
        // Four variants. EIP support means EipApi is called with the raw server URL and an EIP
        // request body; otherwise RegisterApi is called with the scheme-prefixed URL. When MDM is
        // enabled, a basic auth header built from the enterprise name and username is added. An
        // empty request id or cookie is sent as "", and an empty uuid as null.
        if (eipSupported) {
            AppLogger.debugAtLevel1("RegisterActivity", "EIP is supported, send the EIP data as part of Pre register API POST request");
            RequestBody eipBody = EipHandler.buildEipRequestBody(hostContext);
            if (MdmConfig.isMdmEnabled()) {
                CryptoManager cryptoManager = new CryptoManager();
                String encodedAuthHeader = cryptoManager.buildBasicAuthHeader(enterpriseName, username);
                call = ApiServiceFactory.buildService(EipApi.class, serverUrl, encodedAuthHeader, false, false).
                        preRegister(request.getAction(), TextUtils.isEmpty(requestId) ? "" : requestId, request.getPrivateIp(),
                                request.getCbUrl(), enterpriseName, username, request.isLookForBest(), request.getOsType(),
                                request.getOsVersion(), request.getClientVersion(), latitude, longitude, TextUtils.isEmpty(cookie) ? "" : cookie, TextUtils.isEmpty(uuid) ? null : uuid,
                                true, true, autoSyncFlag, deviceIdentifier, true, 2, GeneralUtils.getDeviceModel(), MdmConfig.getMdmDeviceId(), MdmConfig.isMdmEnabled(), eipBody);
            } else {
                call = ApiServiceFactory.buildService(EipApi.class, serverUrl, null, false, false).
                        preRegister(request.getAction(), TextUtils.isEmpty(requestId) ? "" : requestId, request.getPrivateIp(),
                                request.getCbUrl(), enterpriseName, username, request.isLookForBest(), request.getOsType(),
                                request.getOsVersion(), request.getClientVersion(), latitude, longitude, TextUtils.isEmpty(cookie) ? "" : cookie, TextUtils.isEmpty(uuid) ? null : uuid,
                                true, true, autoSyncFlag, deviceIdentifier, true, 2, GeneralUtils.getDeviceModel(), MdmConfig.getMdmDeviceId(), MdmConfig.isMdmEnabled(), eipBody);
            }

        } else {
            AppLogger.debugAtLevel1("RegisterActivity", "EIP is not supported, Call GET pre register API");
            if (MdmConfig.isMdmEnabled()) {
                CryptoManager cryptoManager = new CryptoManager();
                String encodedAuthHeader = cryptoManager.buildBasicAuthHeader(enterpriseName, username);
                call = ApiServiceFactory.buildService(RegisterApi.class, GeneralUtils.buildUrlWithScheme(serverUrl, true), encodedAuthHeader, false, false)
                        .preRegister(request.getAction(), TextUtils.isEmpty(requestId) ? "" : requestId, request.getPrivateIp(),
                                request.getCbUrl(), enterpriseName, username, request.isLookForBest(), request.getOsType(),
                                request.getOsVersion(), request.getClientVersion(), latitude, longitude, TextUtils.isEmpty(cookie) ? "" : cookie, TextUtils.isEmpty(uuid) ? null : uuid,
                                true, true, autoSyncFlag, deviceIdentifier, true, 2, GeneralUtils.getDeviceModel(), MdmConfig.getMdmDeviceId(), MdmConfig.isMdmEnabled());
            } else {
                call = ApiServiceFactory.buildService(RegisterApi.class, GeneralUtils.buildUrlWithScheme(serverUrl, true), null, false, false)
                        .preRegister(request.getAction(), TextUtils.isEmpty(requestId) ? "" : requestId, request.getPrivateIp(),
                                request.getCbUrl(), enterpriseName, username, request.isLookForBest(), request.getOsType(),
                                request.getOsVersion(), request.getClientVersion(), latitude, longitude, TextUtils.isEmpty(cookie) ? "" : cookie, TextUtils.isEmpty(uuid) ? null : uuid,
                                true, true, autoSyncFlag, deviceIdentifier, true, 2, GeneralUtils.getDeviceModel(), MdmConfig.getMdmDeviceId(), MdmConfig.isMdmEnabled());
            }
        }

        // Sends the request. The reply either starts another uuid round or is handed to
        // processRegisterResponse.
        ApiCallHelper.enqueueWithListener(call, 0, new ApiCallback<String>() {

            @Override
            @EverythingIsNonNull
            public void onResponse(Call<String> call, Response<String> response, String errorBody) {
                // Cancelled as soon as the reply arrives, before the body is processed.
                call.cancel();
                if (response.isSuccessful()) {
                    AppLogger.debug("RegisterActivity", "Response Success");
                    if (response.body() != null) {
                        AppLogger.debug("RegisterActivity", "Preregister Call Status - " + preRegisterCalled);
                        GeneralResponse generalResponse = GeneralUtils.parseXml(response.body(), GeneralResponse.class);
                        // Enters a uuid round only before any reply has been processed. If the
                        // reply already carries a preRegister uuid, a deviceIDRequest uuid, or a
                        // request id marked for reauth, the request id and reauth flag are saved
                        // and the request is sent again with the uuid. Example: preRegister uuid
                        // "U1" with requestID "R1" stores "R1" and calls preRegisterWithUuid("R1",
                        // "U1").
                        if (generalResponse != null && generalResponse.getPreRegister() != null && !preRegisterCalled) {
                            if (!TextUtils.isEmpty(generalResponse.getPreRegister().getUuid())
                                    || (generalResponse.getDeviceIDRequest() != null && !TextUtils.isEmpty(generalResponse.getDeviceIDRequest().getUuid()))
                                    || (!TextUtils.isEmpty(generalResponse.getRequestID()) && generalResponse.isReauth())) {
                                sharedPreferencesManager.put("pref_request_id", generalResponse.getRequestID());
                                sharedPreferencesManager.put("pref_reauth", generalResponse.isReauth());
                                preRegisterWithUuid(generalResponse.getRequestID(), storeUuid(generalResponse));
                            } else {
                                AppLogger.debug("RegisterActivity", "Process the success response");
                                processRegisterResponse(response.code(), serverUrl, response.body());
                            }
                        } else {
                            AppLogger.debug("RegisterActivity", "Process Success Response");
                            processRegisterResponse(response.code(), serverUrl, response.body());
                        }
                    }
                } else {
                    // 403 uses the server's XML message when the error body has one. Otherwise it
                    // uses the certificate-failure string.
                    if (response.code() == 403) {
                        String error = hostContext.getString(R.string.cert_authentication_failure);
                        if (errorBody != null) {
                            GeneralResponse generalResponse = GeneralUtils.parseXml(errorBody, GeneralResponse.class);
                            if (generalResponse != null && !TextUtils.isEmpty(generalResponse.getMessage())) {
                                error = generalResponse.getMessage();
                            }
                        }
                        AppLogger.debug("RegisterActivity", error);
                        binding.loader.loaderView.setVisibility(View.GONE);
                        new DialogHelper(this).showDialog(hostActivity, binding.getRoot().getContext(), error, null, null, DialogType.ERROR);
                    } else if (response.code() == 503) {
                        AppLogger.debug("RegisterActivity", "503, Gateway under maintenance");
                        binding.loader.loaderView.setVisibility(View.GONE);
                        new DialogHelper(this).showDialog(hostActivity, binding.getRoot().getContext(), hostContext.getString(R.string.maintenance_title), null, null, DialogType.ERROR);
                    } else if (response.errorBody() != null) {
                        AppLogger.debugAtLevel2("RegisterActivity", "Response Error Body: " + errorBody);
                        processRegisterResponse(response.code(), serverUrl, errorBody);
                    }
                }
            }


            @Override
            @EverythingIsNonNull
            public void onFailure(Call<String> call, Throwable t) {
                // Transport failure: the loader is hidden and the message is shown. When the
                // message is SSLPeerUnverifiedException, it is replaced by the certificate-issue
                // text with serverUrl filled in.
                AppLogger.debug("RegisterActivity", "onFailure:Throwable: " + t.getMessage());
                binding.loader.loaderView.setVisibility(View.GONE);
                call.cancel();
                String errorMessage = getString(R.string.something_went_wrong);
                if (t.getMessage() != null)
                    errorMessage = t.getMessage();
                if (errorMessage.equalsIgnoreCase("SSLPeerUnverifiedException")) {
                    errorMessage = String.format(getString(R.string.failed_to_register_cert_issue), serverUrl);
                }
                new DialogHelper(this).showDialog(hostActivity, binding.getRoot().getContext(), errorMessage, null, null, DialogType.ERROR);

            }

        }, false);
    }

    /**
     * Repeats pre-register with the uuid from the previous reply. It calls itself while each
     * successful reply still carries a uuid and preRegisterCalled stays false.
     */
    private void preRegisterWithUuid(String requestId, String storeUuid) {
        showProgress(enterpriseName);
        // An empty uuid re-opens the round. The next successful reply with a uuid can then loop
        // again.
        if (TextUtils.isEmpty(storeUuid))
            preRegisterCalled = false;
        Call<String> call;
        PreRegisterRequest request = new PreRegisterRequest();
        // A stored request id takes precedence over the argument. The argument is used only when
        // no id was saved.
        String storedRequestId = sharedPreferencesManager.getString("pref_request_id", "");
        if (TextUtils.isEmpty(storedRequestId))
            storedRequestId = requestId;
        // EipApi with the raw URL and EIP body, or RegisterApi with the scheme-prefixed URL,
        // chosen by the same flag as in sendPreRegister.
        if (eipSupported) {
            RequestBody eipBody = EipHandler.buildEipRequestBody(hostContext);
            call = ApiServiceFactory.createService(EipApi.class, serverUrl, null, null).
                    preRegister(request.getAction(), TextUtils.isEmpty(storedRequestId) ? "" : storedRequestId, request.getPrivateIp(),
                            request.getCbUrl(), enterpriseName, username, request.isLookForBest(), request.getOsType(),
                            request.getOsVersion(), request.getClientVersion(), latitude, longitude, TextUtils.isEmpty(cookie) ? "" : cookie, TextUtils.isEmpty(storeUuid) ? null : storeUuid,
                            true, true, autoSyncFlag, deviceIdentifier, true, 2, GeneralUtils.getDeviceModel(), MdmConfig.getMdmDeviceId(), MdmConfig.isMdmEnabled(), eipBody);
        } else {
            call = ApiServiceFactory.createService(RegisterApi.class, GeneralUtils.buildUrlWithScheme(serverUrl, true), "", "")
                    .preRegister(request.getAction(), TextUtils.isEmpty(storedRequestId) ? "" : storedRequestId, request.getPrivateIp(),
                            request.getCbUrl(), enterpriseName, username, request.isLookForBest(), request.getOsType(),
                            request.getOsVersion(), request.getClientVersion(), latitude, longitude, TextUtils.isEmpty(cookie) ? "" : cookie, TextUtils.isEmpty(storeUuid) ? null : storeUuid,
                            true, true, autoSyncFlag, deviceIdentifier, true, 2, GeneralUtils.getDeviceModel(), MdmConfig.getMdmDeviceId(), MdmConfig.isMdmEnabled());
        }

        ApiCallHelper.enqueueWithListener(call, 0, new ApiCallback<String>() {

            @Override
            public void onResponse(Call<String> call, Response<String> response, String errorBody) {
                if (response.isSuccessful()) {
                    AppLogger.debug("RegisterActivity", "Preregister response Successful, Preregister Call Status - " + preRegisterCalled);
                    GeneralResponse generalResponse = GeneralUtils.parseXml(response.body(), GeneralResponse.class);
                    // Unlike sendPreRegister, a uuid in the reply is enough to loop here; the
                    // reauth case is not checked. A reply without a uuid marks the exchange as
                    // processed.
                    if (generalResponse != null && generalResponse.getPreRegister() != null && !preRegisterCalled) {
                        if (!TextUtils.isEmpty(generalResponse.getPreRegister().getUuid())
                                || (generalResponse.getDeviceIDRequest() != null && !TextUtils.isEmpty(generalResponse.getDeviceIDRequest().getUuid()))) {
                            preRegisterWithUuid(requestId, storeUuid(generalResponse));
                        } else {
                            preRegisterCalled = true;
                            AppLogger.debug("RegisterActivity", "UUID is not available, process the response");
                            processRegisterResponse(response.code(), serverUrl, response.body());
                        }
                    } else {
                        preRegisterCalled = true;
                        AppLogger.debug("RegisterActivity", "200 response, process the success response");
                        processRegisterResponse(response.code(), serverUrl, response.body());
                    }
                } else {
                    AppLogger.debug("RegisterActivity", "onResponse: not successful: Check error response is not null then Call preregister with UUID, if not set 403 error ");
                    // 307 with a location means the server wants a browser step. The form values
                    // and uuid are saved for onResume, WebActivity opens the location with the
                    // method and flags, and this activity finishes.
                    if (response.code() == 307) {
                        if (errorBody != null) {
                            GeneralResponse generalResponse = GeneralUtils.parseXml(errorBody, GeneralResponse.class);
                            if (generalResponse != null && generalResponse.getPreRegister() != null && generalResponse.getPreRegister().getLocation() != null) {
                                sharedPreferencesManager.put("enterpriseName", enterpriseName);
                                sharedPreferencesManager.put("serverUrl", serverUrl);
                                sharedPreferencesManager.put("username", username);
                                String deviceRegisterUuid = "";
                                // The preRegister uuid takes precedence over the deviceIDRequest
                                // uuid. When neither is present, an empty string is saved.
                                if (!TextUtils.isEmpty(generalResponse.getPreRegister().getUuid())) {
                                    deviceRegisterUuid = generalResponse.getPreRegister().getUuid();
                                } else if (generalResponse.getDeviceIDRequest() != null && !TextUtils.isEmpty(generalResponse.getDeviceIDRequest().getUuid())) {
                                    deviceRegisterUuid = generalResponse.getDeviceIDRequest().getUuid();
                                    AppLogger.debug("RegisterActivity", "Call Preregister request with uuid from device ID request: " + deviceRegisterUuid);
                                }
                                sharedPreferencesManager.put("uuid", deviceRegisterUuid);
                                Map<String, String> logonParams = new HashMap<>();
                                logonParams.put("url", generalResponse.getPreRegister().getLocation());
                                logonParams.put("method", generalResponse.getPreRegister().getMethod());
                                if (reRegister) logonParams.put("re-register", "re-register");
                                if (autoProfileSync) logonParams.put("is_auto_profile_sync", "is_auto_profile_sync");
                                new GeneralUtils(hostContext).startActivity(hostActivity, WebActivity.class, logonParams);
                                finish();
                            }
                        }
                    } else if (response.code() == 403) {
                        // 403 here defaults to the login-failed text rather than the
                        // certificate-failure text used in sendPreRegister. A server XML message
                        // still takes precedence.
                        String error = hostContext.getString(R.string.login_failed_message);
                        if (errorBody != null) {
                            GeneralResponse generalResponse = GeneralUtils.parseXml(errorBody, GeneralResponse.class);
                            if (generalResponse != null && !TextUtils.isEmpty(generalResponse.getMessage())) {
                                error = generalResponse.getMessage();
                            }
                        }
                        AppLogger.debug("RegisterActivity", "OnFailure : " + error);
                        binding.loader.loaderView.setVisibility(View.GONE);
                        new DialogHelper(this).showDialog(hostActivity, binding.getRoot().getContext(), error, null, null, DialogType.ERROR);
                    } else if (response.code() == 503) {
                        AppLogger.debug("RegisterActivity", "503, Gateway under maintenance");
                        binding.loader.loaderView.setVisibility(View.GONE);
                        new DialogHelper(this).showDialog(hostActivity, binding.getRoot().getContext(), hostContext.getString(R.string.maintenance_title), null, null, DialogType.ERROR);
                    } else if (errorBody != null) {
                        handlePreRegisterWithUuid(errorBody);
                    } else {
                        AppLogger.error("RegisterActivity", "onFailure: wrong: ");
                        binding.loader.loaderView.setVisibility(View.GONE);
                        new DialogHelper(this).showDialog(hostActivity, binding.getRoot().getContext(), getString(R.string.something_went_wrong), null, null, DialogType.ERROR);
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Same transport-failure handling as in sendPreRegister, including the
                // SSLPeerUnverifiedException rewrite.
                AppLogger.error("RegisterActivity", "onFailure: Throwable: " + t.getMessage());
                call.cancel();
                binding.loader.loaderView.setVisibility(View.GONE);
                String errorMessage = getString(R.string.something_went_wrong);
                if (t.getMessage() != null)
                    errorMessage = t.getMessage();
                if (errorMessage.equalsIgnoreCase("SSLPeerUnverifiedException"))
                    errorMessage = String.format(getString(R.string.failed_to_register_cert_issue), serverUrl);
                AppLogger.error("RegisterActivity", "onFailure:callPreRequestAPI");
                new DialogHelper(this).showDialog(hostActivity, binding.getRoot().getContext(), errorMessage, null, null, DialogType.ERROR);
            }
        }, false);

    }

    // Certificate based auth methods continue in the in-app browser; anything else is an error.
    private void handlePreRegisterWithUuid(String errorBody) {
        AppLogger.debug("RegisterActivity", "Process preregister with UUID, check auth method");
        GeneralResponse generalResponse = GeneralUtils.parseXml(errorBody, GeneralResponse.class);
        // The reply must contain both a method and a uuid. The method is compared ignoring case.
        // Any other combination ends the flow with the generic error.
        if (generalResponse != null && generalResponse.getPreRegister() != null
                && !TextUtils.isEmpty(generalResponse.getPreRegister().getMethod())
                && !TextUtils.isEmpty(generalResponse.getPreRegister().getUuid())) {
            String authMethod = generalResponse.getPreRegister().getMethod();
            if (authMethod.equalsIgnoreCase("certificate") || authMethod.equalsIgnoreCase("device-cert-auth")) {
                AppLogger.debug("RegisterActivity", "Preregister response uuid: " + generalResponse.getPreRegister().getUuid()
                        + ", Auth method " + authMethod
                        + " , Open the location URL in app browser Call then check with callback URL and then make preregister request with uuid");
                openAuthLocation(generalResponse);
            } else {
                binding.loader.loaderView.setVisibility(View.GONE);
                new DialogHelper(this).showDialog(hostActivity, binding.getRoot().getContext(), getString(R.string.something_went_wrong), null, null, DialogType.ERROR);
            }
        } else {
            binding.loader.loaderView.setVisibility(View.GONE);
            new DialogHelper(this).showDialog(hostActivity, binding.getRoot().getContext(), getString(R.string.something_went_wrong), null, null, DialogType.ERROR);
        }
    }

    /**
     * Launches the browser step for certificate-based auth. It saves the same preferences as the
     * 307 branch, then adds the uuid and a pre-register action marker to the parameters. Unlike
     * the 307 branch, it does not finish this activity. Nothing happens when the location is null.
     */
    private void openAuthLocation(GeneralResponse generalResponse) {
        if (generalResponse.getPreRegister().getLocation() != null) {
            sharedPreferencesManager.put("enterpriseName", enterpriseName);
            sharedPreferencesManager.put("serverUrl", serverUrl);
            sharedPreferencesManager.put("username", username);
            String preRegisterUuid = generalResponse.getPreRegister().getUuid();
            sharedPreferencesManager.put("uuid", preRegisterUuid);
            Map<String, String> logonParams = new HashMap<>();
            logonParams.put("url", generalResponse.getPreRegister().getLocation());
            logonParams.put("method", generalResponse.getPreRegister().getMethod());
            if (reRegister) logonParams.put("re-register", "re-register");
            if (autoProfileSync) logonParams.put("is_auto_profile_sync", "is_auto_profile_sync");
            logonParams.put("vpn_profile_uuid", preRegisterUuid);
            logonParams.put("action_pre_register_uuid", "action_pre_register_uuid");
            AppLogger.debug("RegisterActivity", "Open Web Activity");
            new GeneralUtils(hostContext).startActivity(hostActivity, WebActivity.class, logonParams);
        }
    }

    /**
     * Callers ensure getPreRegister is non-null before calling. The preRegister uuid wins over the
     * deviceIDRequest uuid, and when neither exists the result is "". The value goes into both the
     * field and preferences, so onResume can restore it after the browser step.
     */
    private String storeUuid(GeneralResponse generalResponse) {
        String deviceUid = "";
        if (!TextUtils.isEmpty(generalResponse.getPreRegister().getUuid())) {
            deviceUid = generalResponse.getPreRegister().getUuid();
            AppLogger.debug("RegisterActivity", "Call Preregister request with uuid: " + deviceUid);
        } else if (generalResponse.getDeviceIDRequest() != null && !TextUtils.isEmpty(generalResponse.getDeviceIDRequest().getUuid())) {
            deviceUid = generalResponse.getDeviceIDRequest().getUuid();
            AppLogger.debug("RegisterActivity", "Call Preregister request with uuid from device ID request: " + deviceUid);
        }
        uuid = deviceUid;
        sharedPreferencesManager.put("uuid", deviceUid);
        return deviceUid;
    }

    private void processRegisterResponse(int code, String serverUrl, String body) {
        // Shadows the field with the trimmed text currently in the input. The serverUrl parameter
        // likewise shadows the field.
        String enterpriseName = binding.enterpriseNameInput.getText().toString().trim();
        RegisterResponseHandler registerResponseHandler = new RegisterResponseHandler(hostContext, hostActivity);
        // Only failure and pause have behavior. Failure shows the throwable's message, falling
        // back to the generic error when the message is null. Pause finishes this activity. Start
        // and success are left to the handler.
        registerResponseHandler.setListener(new RegisterResponseHandler.RegisterListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(Throwable t) {
                showError(t.getMessage());
            }

            @Override
            public void onPause() {
                AppLogger.info("RegisterActivity", "processRegisterResponse onPause");
                finish();
            }
        });
        registerResponseHandler.processResponseDetailed(code, serverUrl, body, enterpriseName, username, reRegister, autoProfileSync, true);
    }


    // === UI HELPERS ===

    private void hideProgressOnUi() {
        // Posted to the UI thread so that callbacks from any thread can call it. It does nothing
        // once the activity is finishing.
        if (!isFinishing())
            runOnUiThread(() -> hideProgress());
    }

    private void hideProgress() {
        binding.loader.loaderView.setVisibility(View.GONE);
    }


    /**
     * Posted like hideProgressOnUi. Each call also reloads the enterprise logo for the given name.
     */
    private void showProgress(String name) {
        if (!isFinishing())
            runOnUiThread(() -> showEnterpriseDetails(name));
    }

    /**
     * The loader text depends on autoProfileSync. Example: name "Sales" without sync gives the
     * registering_with string followed by " Sales...".
     */
    private void showEnterpriseDetails(String name) {
        enterprise = enterpriseDao.getEnterprise(name);
        EnterpriseLogoLoader.showEnterpriseLogo(hostContext, enterprise, binding.loader.logoImage);
        binding.loader.loaderView.setVisibility(View.VISIBLE);
        if (autoProfileSync)
            binding.loader.loaderText.setText(getString(R.string.syncing_profile));
        else
            binding.loader.loaderText.setText(getString(R.string.registering_with) + " " + name + "...");
    }

    /**
     * The dialog is shown from the calling thread. Only the loader change is posted to the UI
     * thread.
     */
    private void showGenericError() {
        new DialogHelper(this).showDialog(hostActivity, binding.getRoot().getContext(), getString(R.string.something_went_wrong), null, null, DialogType.ERROR);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                binding.loader.loaderView.setVisibility(View.GONE);
            }
        });
    }

    private void showError(String error) {
        // A null message falls back to the generic error. Otherwise the dialog and the loader
        // change both run on the UI thread.
        if (error == null) {
            showGenericError();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new DialogHelper(this).showDialog(hostActivity, binding.getRoot().getContext(), error, null, null, DialogType.ERROR);
                    binding.loader.loaderView.setVisibility(View.GONE);
                }
            });
        }
    }

    // === FORM HANDLING ===

    private void startRegistration() {
        // Reads the trimmed inputs into the working fields. It clears uuid, the stored reauth flag
        // and the request id, so each attempt starts a fresh exchange.
        enterpriseName = binding.enterpriseNameInput.getText().toString().trim();
        serverUrl = binding.fqdnInput.getText().toString().trim();
        username = binding.userIdInput.getText().toString().trim();
        uuid = "";
        sharedPreferencesManager.remove("pref_reauth");
        sharedPreferencesManager.remove("pref_request_id");
        // An invalid host only marks the server field; no request is sent.
        if (!GeneralUtils.isValidHostOrIp(serverUrl)) {
            binding.fqdnInput.setError(getString(R.string.invalid_fqdn));
        } else {
            AppLogger.debug("RegisterActivity", "Re-register flag: " + reRegister);
            // A new enterprise, or any re-registration, proceeds to the captive portal check. An
            // already stored enterprise is rejected with a formatted message.
            if (reRegister || !enterpriseDao.isEnterpriseName(enterpriseName)) {
                showProgress(enterpriseName);
                checkCaptivePortal();
            } else {
                AppLogger.debug("RegisterActivity", "Enterprise Exist");
                binding.loader.loaderView.setVisibility(View.GONE);
                String errorMessage = String.format(getString(R.string.enterprise_already_registered), enterpriseName);
                new DialogHelper(this).showDialog(hostActivity, binding.getRoot().getContext(), errorMessage, null, null, DialogType.ERROR);
            }
        }
    }

    private void populateFormData() {
        // Re-registration values come from intent extras. The username is written only when
        // non-empty, so otherwise the field keeps its current text.
        String origin_enterpriseName = getIntent().getStringExtra("enterpriseName");
        String origin_username = getIntent().getStringExtra("username");
        String origin_serverUrl = getIntent().getStringExtra("serverUrl");


        binding.enterpriseNameInput.setText(origin_enterpriseName);
        binding.fqdnInput.setText(origin_serverUrl);
        if (!TextUtils.isEmpty(origin_username))
            binding.userIdInput.setText(origin_username);

        // When the values match the MDM config, all three fields are locked. Otherwise only
        // enterprise and server are locked, and the user ID stays editable.
        if (MdmConfig.matchesMdmConfig(origin_enterpriseName, origin_username, origin_serverUrl))
            setPartialFieldsState();
        else {
            binding.enterpriseNameInput.setEnabled(false);
            binding.fqdnInput.setEnabled(false);
            binding.closeFqdnIcon.setVisibility(View.GONE);
            binding.closeEnterpriseIcon.setVisibility(View.GONE);
        }

        // Kept for the pre-register requests, which send it as "" when empty.
        cookie = getIntent().getStringExtra("cookie");
    }


    // === UI LISTENERS ===

    private void onRegisterClick(View v) {
        GeneralUtils.hideKeyboard(hostActivity);
        // Cleared so that the first reply of this attempt can start a uuid round again.
        preRegisterCalled = false;
        startRegistration();
    }

    private void onBackClick(View v) {
        GeneralUtils.hideKeyboard(hostActivity);
        onBackPressed();
    }

    private void onHelpClick(View v) {
        GeneralUtils.hideKeyboard(hostActivity);
    }

    private void clearServerUrl(View v) {
        binding.fqdnInput.setText("");
        binding.fqdnInput.setError(null);
        disableSubmit();
    }

    private void clearEnterpriseName(View v) {
        binding.enterpriseNameInput.setText("");
        binding.enterpriseNameInput.setError(null);
        disableSubmit();
    }

    private void clearUsername(View v) {
        binding.userIdInput.setText("");
        binding.userIdInput.setError(null);
        disableSubmit();
    }

    private boolean onEnterKey(View v, int keyCode, KeyEvent event) {
        // Only the key-up of Enter submits, so one key press produces one submit. Returning true
        // consumes the event.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
            GeneralUtils.hideKeyboard(hostActivity);
            startRegistration();
            return true;
        }
        return false;
    }

    private void onSettingsClick(View v) {
        Map<String, String> map = new HashMap<>();
        // Passes the current enterpriseName field, which is null until a submit or resume has set
        // it. This activity then finishes.
        map.put("enterpriseName", this.enterpriseName);
        new GeneralUtils(hostActivity.getBaseContext()).startActivityWithFlags(hostActivity, SettingsActivity.class, map, true);
        finish();
    }

    // === FORM VALIDATION ===

    private void updateSubmitState() {
        // All three trimmed values must be non-empty. Example: a user ID of only spaces keeps
        // submit disabled.
        boolean isFormValid = !TextUtils.isEmpty(binding.fqdnInput.getText().toString().trim()) &&
                !TextUtils.isEmpty(binding.enterpriseNameInput.getText().toString().trim()) &&
                !TextUtils.isEmpty(binding.userIdInput.getText().toString().trim());
        if (isFormValid) {
            enableSubmit();
        } else {
            disableSubmit();
        }
    }

    private void addTextWatcher(EditText editText, ImageView clearButton) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Uses the untrimmed length. Whitespace-only text shows the clear icon and clears
                // the field error, while updateSubmitState still keeps submit disabled. Locked
                // fields never show the icon.
                if (s.length() > 0) {
                    if (editText.isEnabled())
                        clearButton.setVisibility(View.VISIBLE);
                    else
                        clearButton.setVisibility(View.GONE);
                    editText.setError(null);
                    updateSubmitState();
                } else {
                    // An empty field always disables submit, without checking the other two
                    // fields.
                    clearButton.setVisibility(View.GONE);
                    disableSubmit();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Locks all three fields and hides their clear icons: disableFields covers enterprise and
     * server, and the user ID is handled here.
     */
    private void setPartialFieldsState() {
        disableFields();
        binding.userIdInput.setEnabled(false);
        binding.closeUserIdIcon.setVisibility(View.GONE);
    }

    /**
     * Locks only the enterprise and server fields and hides their clear icons. The user ID stays
     * editable.
     */
    private void disableFields() {
        binding.enterpriseNameInput.setEnabled(false);
        binding.fqdnInput.setEnabled(false);
        binding.closeFqdnIcon.setVisibility(View.GONE);
        binding.closeEnterpriseIcon.setVisibility(View.GONE);
    }

    private void disableSubmit() {
        binding.submitButton.setEnabled(false);
    }

    private void enableSubmit() {
        binding.submitButton.setEnabled(true);
    }

}
