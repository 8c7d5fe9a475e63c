/*
 * Collects a username and password, then either hands the password back to MainActivity or sends a
 * login request, showing a loader and error dialogs. onCreate reads the enterprise name, server
 * URL and mode flags from the launching intent, looks up the stored enterprise and works out
 * whether its password has expired. submitLogin is reached from the submit button or the Enter key
 * and takes one of two paths depending on those flags. If the loader is still visible on resume,
 * resumeLogin continues the login with the same fields. Cancelling asks for confirmation, then
 * returns to MainActivity or RegisterActivity depending on the mode.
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
import android.widget.ImageView;

import com.verizon.trustedconnection.R;
import com.eltator.sase.enums.DialogType;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.DialogHelper;
import com.eltator.sase.utils.DotPasswordTransformation;
import com.eltator.sase.utils.EnterpriseLogoLoader;
import com.eltator.sase.utils.GeneralUtils;
import com.eltator.sase.utils.PasswordExpiryUtils;

import app.connection.dao.ConnectionDao;
import app.databinding.LoginBinding;
import callbacks.ConnectionListener;
import app.network.LoginApiCall;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

public class LoginActivity extends BaseActivity {

    private static final String TAG = "LoginActivity";

    private Activity activity;
    private LoginBinding binding;
    String username, password;
    private String enterpriseName;
    private String serverUrl;
    private boolean reRegister;
    /**
     * Stays "None" unless the intent's type extra contains connect_api; navigateAfterLogin
     * compares it case-insensitively.
     */
    private String type = "None";
    private boolean isAutoProfileSync = false;
    private Context context;
    Intent intent;
    Enterprise enterprise;
    /**
     * Set from the is_forbidden extra; when true, the password sent back to MainActivity carries
     * an is_forbidden marker.
     */
    private boolean isForbidden;
    /**
     * True only when onCreate's expiry check finds a negative day count; it switches the 403 and
     * forbidden dialogs to the password-expired text.
     */
    private boolean passwordExpired;

    /**
     * Key listener for the password field: only the release of Enter submits, so the press of the
     * same key does not submit a second time; returning true consumes the event, and other keys
     * fall through.
     */
    private boolean handleEnterKey(View v, int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            GeneralUtils.hideKeyboard(activity);
            AppLogger.debug(TAG, "Enter Pressed");
            submitLogin();
            return true;
        }
        return false;
    }

    // Leaves the screen after the user confirmed cancelling
    private void navigateAfterLogin() {
        // Every target receives the operation_cancelled extra. Connect-API and auto-profile-sync
        // modes return to MainActivity; otherwise RegisterActivity is started with the enterprise
        // name, username and server URL, plus re-register when that flag is set.
        Map<String, String> intentExtras = new HashMap<>();
        intentExtras.put("operation_cancelled", "operation_cancelled");

        if (type.equalsIgnoreCase("connect_api") ||
                isAutoProfileSync) {
            new GeneralUtils(activity.getBaseContext()).startActivityWithFlags(activity, MainActivity.class, intentExtras, true);
        } else {
            intentExtras.put("enterpriseName", enterpriseName);
            intentExtras.put("username", username);
            intentExtras.put("serverUrl", serverUrl);
            if (reRegister) {
                intentExtras.put("re-register", "re-register");
            }
            new GeneralUtils(activity.getBaseContext()).startActivityWithFlags(activity, RegisterActivity.class, intentExtras, true);
        }
    }

    private void submitLogin() {
        AppLogger.debug(TAG, "onSubmit");
        // Fields are read and trimmed at submit time, so a password of only spaces counts as
        // empty; a null getText keeps the value from onCreate or an earlier submit.
        if (binding.etUserId.getText() != null) {
            username = binding.etUserId.getText().toString().trim();
        }
        if (binding.etPassword.getText() != null) {
            password = binding.etPassword.getText().toString().trim();
        }
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            // This tests the intent extra directly with the same contains check that sets the type
            // field. In these modes no request is sent: the password goes back to MainActivity
            // with either auto_profile_sync_callback set to 1003 or connect_get_password_callback,
            // and the method returns.
            if ((getIntent().hasExtra("type") && getIntent().getStringExtra("type").contains("connect_api")) || isAutoProfileSync) {
                Map<String, String> intentExtras = new HashMap<>();
                intentExtras.put("password", password);
                intentExtras.put("vpn_profile_uuid", getIntent().getStringExtra("vpn_profile_uuid"));
                if (isForbidden) {
                    intentExtras.put("is_forbidden", "is_forbidden");
                }
                if (isAutoProfileSync) {
                    intentExtras.put("auto_profile_sync_callback", "1003");
                } else {
                    intentExtras.put("connect_get_password_callback", "connect_get_password_callback");
                }
                AppLogger.debug(TAG, "Callback: Send password back to Main Activity");
                new GeneralUtils(activity.getBaseContext()).startActivityWithFlags(activity, MainActivity.class, intentExtras, true);
                return;
            }

            // Null selects the default "registering with" text built from enterpriseName in
            // showRegistering.
            showRegistering(null);

            LoginApiCall loginApiCall = new LoginApiCall<>();
            // Failure callbacks hide the loader before showing their dialog; onStart loads the
            // enterprise logo into the loader's image.
            loginApiCall.setListener(new ConnectionListener() {
                @Override
                public void onCompleted() {
                    AppLogger.debug(TAG, "onCompleted: Login API Call");
                }

                @Override
                public void onStart() {
                    EnterpriseLogoLoader.showEnterpriseLogo(context, enterprise, binding.loader.logoImage);
                }

                @Override
                public void onResponse(Response response, int registrationId) {
                    AppLogger.debug(TAG, "onResponse: Register API Call");
                }

                @Override
                public void onFailure(Response response, int registrationId, String message) {
                    // registrationId is switched on as an HTTP status; only 403 and 503 have
                    // cases, so other codes do nothing in this callback.
                    switch (registrationId) {
                        case 403:
                            AppLogger.debug(TAG, "onFailure: 403 Login API Call, " + message);//General error message for 403.
                            // An empty server message falls back to the generic login-failed
                            // string, but an expired password replaces either with the expired
                            // text.
                            String displayMessage = TextUtils.isEmpty(message)
                                    ? getString(R.string.login_failed_message) : message;
                            binding.loader.loaderView.setVisibility(View.GONE);
                            AppLogger.debug(TAG, "Is password expired: " + passwordExpired);
                            if (passwordExpired) {
                                new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), context.getString(R.string.password_expired), null, null, DialogType.ERROR);
                            } else {
                                new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), displayMessage, null, null, DialogType.ERROR);
                            }
                            break;
                        case 503:
                            // The maintenance dialog gets the current connection info read from
                            // the connection store.
                            ConnectionDao connectionDao = new ConnectionDao(context);
                            ConnectionInfo connectionInfo = connectionDao.getConnectionInfo("pref_current_connection_info");
                            binding.loader.loaderView.setVisibility(View.GONE);
                            GeneralUtils.showMaintenanceDialog(activity,context,connectionInfo,false);
                            break;
                    }
                }

                @Override
                public void onFailure(Throwable call, int registrationId) {
                    AppLogger.debug(TAG, "onFailure: Register API Call: " + call.getMessage());
                    binding.loader.loaderView.setVisibility(View.GONE);
                    String errorMessage = getString(R.string.something_went_wrong);
                    // The throwable's message is shown as is when present, otherwise the generic
                    // something-went-wrong text.
                    String displayMessage = call.getMessage() != null ? call.getMessage() : errorMessage;
                    new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), displayMessage, null, null, DialogType.ERROR);
                }

                @Override
                public void onError() {
                    AppLogger.debug(TAG, "onError: Login API Call");
                    // The loader is hidden on this path too.
                    binding.loader.loaderView.setVisibility(View.GONE);
                    DialogHelper dialogHelper = new DialogHelper(this);
                    dialogHelper.showDialog(activity, binding.getRoot().getContext(), context.getString(R.string.fields_cannot_be_empty), null, null, DialogType.WARNING);
                }

            });
            AppLogger.debug(TAG, "LoginAPIcall server url " + serverUrl);
            // Both the serverUrl extra and the enterprise's own server URL are passed. Without a
            // stored enterprise, the serverUrl extra is passed in its place.
            loginApiCall.login(activity, username, password, serverUrl, enterpriseName, reRegister, isAutoProfileSync, enterprise != null ? enterprise.getServerUrl() : serverUrl);
        } else {
            // Only an empty password gets an inline error; when only the username is empty, this
            // branch shows nothing.
            if (TextUtils.isEmpty(password)) {
                binding.etPassword.setError(getString(R.string.fields_cannot_be_empty));
            }
        }
    }

    private void openSettings(Activity activity) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        intent.putExtra("enterpriseName", enterpriseName);
        activity.startActivity(intent);
        // The left slide animations are applied right after the settings screen is started.
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    private void showRegistering(String display) {
        binding.loader.loaderView.setVisibility(View.VISIBLE);
        if (display != null) {
            binding.loader.loaderText.setText(display);
        } else {
            // For example, an enterpriseName of X shows the registering text, a space, then
            // "X...".
            binding.loader.loaderText.setText(context.getString(R.string.registering_with) + " " + enterpriseName + "...");
        }
    }

    private void updateSubmitState() {
        // TextUtils.isEmpty treats a null Editable as empty, so submit is enabled only when both
        // fields hold at least one character; spaces count here, although submitLogin trims them.
        if (!TextUtils.isEmpty(binding.etUserId.getText()) &&
                !TextUtils.isEmpty(binding.etPassword.getText())) {
            enableSubmit();
        } else {
            disableSubmit();
        }
    }

    private void addTextWatcher(EditText editText, ImageView imageView) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // No-op
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing shows the clear icon if there is one, removes the field's error and
                // re-checks both fields; emptying a field hides the icon and disables submit
                // directly, since one empty field is enough.
                if (s.length() > 0) {
                    if (imageView != null)
                        imageView.setVisibility(View.VISIBLE);
                    editText.setError(null);
                    updateSubmitState();
                } else {
                    if (imageView != null)
                        imageView.setVisibility(View.GONE);
                    disableSubmit();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // No-op
            }
        });
    }

    private void disableSubmit() {
        binding.tvSubmit.setEnabled(false);
    }

    private void enableSubmit() {
        binding.tvSubmit.setEnabled(true);
    }

    @Override
    public void onBackPressed() {
        GeneralUtils.hideKeyboard(activity);
        DialogHelper dialogHelper = new DialogHelper(this);
        var dialog = dialogHelper
                .createGeneralDialog(binding.getRoot().getContext(),
                        getString(R.string.dialog_cancel),
                        getString(R.string.all_yes_confirmation),
                        getString(R.string.all_no));
        dialogHelper.setButtonClickListener(view -> onDialogButtonClick(dialog, view));
        if (!isFinishing()) {
            dialog.show();
        }
    }

    private void onDialogButtonClick(Dialog dialog, View view) {
        // Only the done (yes) button navigates away; every button dismisses the dialog.
        if (R.id.btn_done == view.getId()) {
            navigateAfterLogin();
        }
        if (!isFinishing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = LoginBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        initLoaderView();

        activity = this;
        context = this;
        username = getIntent().getStringExtra("username");
        intent = getIntent();
        enterpriseName = getIntent().getStringExtra("enterpriseName");
        serverUrl = getIntent().getStringExtra("serverUrl");
        // This may return null. The logo loader receives it as is, and the expiry check and
        // submitLogin guard it.
        enterprise = enterpriseDao.getEnterprise(enterpriseName);
        EnterpriseLogoLoader.showEnterpriseLogo(context, enterprise, binding.toolbar.logo);
        binding.etUserId.setText(username);

        // All four conditions are tested before daysLeft is computed, so a missing enterprise,
        // control block, warning value or expiry date leaves passwordExpired false.
        if(enterprise != null && enterprise.getApplicationControl() != null && enterprise.getApplicationControl().getPasswordExpiryWarning() != null && !TextUtils.isEmpty(enterprise.getUser().getPasswordExpires())){
            AppLogger.debug(TAG, "Password Expiry Warning: " + enterprise.getApplicationControl().getPasswordExpiryWarning());
            AppLogger.debug(TAG, "PasswordExpiryOn : " + enterprise.getUser().getPasswordExpires());
            long daysLeft = PasswordExpiryUtils.calculateDaysUntilExpiry(enterprise.getUser().getPasswordExpires());
            AppLogger.debug(TAG, "expire in Days:" + daysLeft);
           // passwordExpired is set only when daysLeft is negative and not above the warning
           // value; for example, -3 with a warning of 7 sets it, while 2 with the same warning
           // does not.
           if(daysLeft <= enterprise.getApplicationControl().getPasswordExpiryWarning() && daysLeft < 0) {
                passwordExpired = true;
           }
        }



        // Mode flags use contains, so any extra value that includes the keyword also matches.
        if (intent.hasExtra("type") && intent.getStringExtra("type").contains("connect_api")) {
            type = getIntent().getStringExtra("type");
        }

        if (intent.hasExtra("is_auto_profile_sync") && intent.getStringExtra("is_auto_profile_sync").contains("is_auto_profile_sync")) {
            isAutoProfileSync = true;
        }
        if (intent.hasExtra("re-register") && intent.getStringExtra("re-register").contains("re-register")) {
            reRegister = true;
        }
        // A forbidden relaunch shows its error dialog at once, choosing the expired text from the
        // check above, which must run first.
        if (intent.hasExtra("is_forbidden") && intent.getStringExtra("is_forbidden").contains("is_forbidden")) {
            isForbidden = true;
            AppLogger.debug(TAG, "Is password expired: " + passwordExpired);
            if (passwordExpired) {
                new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), context.getString(R.string.password_expired), null, null, DialogType.ERROR);
            } else {
                String displayMessage = getString(R.string.login_failed_message);
                new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), displayMessage, null, null, DialogType.ERROR);
            }
        }
        binding.passwordToggleParent.setOnClickListener(this::onRefreshClick);
        // Settings starts disabled even though its click listener is attached below.
        binding.toolbar.settingsButton.setEnabled(false);
        binding.toolbar.backButton.setOnClickListener(v -> onBackPressed());
        binding.rootView.setOnClickListener(this::onHideKeyboardClick);
        binding.toolbar.settingsButton.setOnClickListener(this::onSettingsClick);
        binding.tvCancel.setOnClickListener(this::onBackClick);
        binding.tvSubmit.setOnClickListener(this::onSubmitClick);
        binding.etPassword.setOnKeyListener(this::handleEnterKey);
        // Sets the initial submit state for the prefilled username and the empty password; the
        // text watchers added below keep it current.
        updateSubmitState();
        binding.etPassword.setTransformationMethod(new DotPasswordTransformation());
        addTextWatcher(binding.etUserId, binding.ivCloseUserId);
        // The password field has no clear icon, so its watcher gets null and only updates the
        // error and submit state.
        addTextWatcher(binding.etPassword, null);

    }

    private void onHideKeyboardClick(View view) {
        GeneralUtils.hideKeyboard(activity);
    }

    private void onSettingsClick(View view) {
        GeneralUtils.hideKeyboard(activity);
        openSettings(activity);
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    private void onSubmitClick(View view) {
        GeneralUtils.hideKeyboard(activity);
        AppLogger.debug(TAG, "Submit Clicked");
        submitLogin();
    }

    private void onRefreshClick(View view) {
        GeneralUtils.togglePasswordVisibility(binding.passwordToggle, binding.etPassword);
    }

    @Override
    protected void onDestroy() {

        // The shared DialogHelper instance for this activity is released before the base class
        // tears down.
        DialogHelper.getInstance(this).releaseInstance();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        AppLogger.debug(TAG, "OnResume called");
        // A visible loader means a login was shown as in progress when the activity left the
        // foreground. resumeLogin gets the same fields and a listener like submitLogin's, except
        // that a 503 shows the maintenance title dialog.
        if (binding.loader.loaderView.getVisibility() == View.VISIBLE) {
            LoginApiCall loginApiCall = new LoginApiCall<>();
            loginApiCall.setListener(new ConnectionListener() {
                @Override
                public void onCompleted() {
                    AppLogger.debug(TAG, "Pre-register onCompleted: Login API Call");
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onResponse(Response response, int registrationId) {
                    AppLogger.debug(TAG, "Pre-register onResponse: Register API Call");
                }

                @Override
                public void onFailure(Response response, int registrationId, String message) {
                    switch (registrationId) {
                        case 403:
                            AppLogger.debug(TAG, "onFailure: 403 Login API Call, " + message + "Is password expired: " + passwordExpired);//General error message for 403.
                            String displayMessage = TextUtils.isEmpty(message) ? getString(R.string.login_failed_message) : message;
                            binding.loader.loaderView.setVisibility(View.GONE);
                            if (passwordExpired) {
                                new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), context.getString(R.string.password_expired), null, null, DialogType.ERROR);
                            } else {
                                new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), displayMessage, null, null, DialogType.ERROR);
                            }
                            break;
                        case 503:
                            AppLogger.debug(TAG, "503, Gateway under maintenance");
                            binding.loader.loaderView.setVisibility(View.GONE);
                            new DialogHelper(this).showDialog(activity,binding.getRoot().getContext(), context.getString(R.string.maintenance_title), null, null, DialogType.ERROR);
                            break;
                    }
                }

                @Override
                public void onFailure(Throwable call, int registrationId) {
                    AppLogger.debug(TAG, "onFailure: Register API Call: " + call.getMessage());
                    binding.loader.loaderView.setVisibility(View.GONE);
                    String errorMessage = getString(R.string.something_went_wrong);
                    String displayMessage = call.getMessage() != null ? call.getMessage() : errorMessage;
                    new DialogHelper(this).showDialog(activity,binding.getRoot().getContext(), displayMessage, null, null, DialogType.ERROR);
                }

                @Override
                public void onError() {
                    AppLogger.debug(TAG, "Pre-register onError: Login API Call");
                    DialogHelper dialogHelper = new DialogHelper(this);
                    dialogHelper.showDialog(activity,binding.getRoot().getContext(), context.getString(R.string.fields_cannot_be_empty), null, null, DialogType.WARNING);
                }

            });
            // Unlike login, resumeLogin takes no separate enterprise server URL argument.
            loginApiCall.resumeLogin(activity, username, password, serverUrl, enterpriseName, reRegister, isAutoProfileSync);
        }
        super.onResume();
    }

}
