/*
 * Drives the screen where a user enters a one-time code and a new password to reset an enterprise
 * account password. onCreate reads the account and reset details from the launching intent, loads
 * the stored enterprise, shows a notice that a code was sent and starts an expiry countdown. Text
 * watchers keep the submit button enabled only while the inputs pass the local checks. Submitting
 * calls the enterprise's change-password service, choosing the credentials and request shape by
 * whether the stored user has a usable registration token, and on success opens
 * ManageEnterpriseActivity and closes. Resending a code cancels the running timer, asks the
 * service for a new code and, on success, restarts the countdown with any expiry and username the
 * reply carries.
 */
package com.eltator.sase.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.verizon.trustedconnection.R;
import com.eltator.sase.apis.ResetPassAPI;
import com.eltator.sase.enums.DialogType;
import com.eltator.sase.models.entities.ApiResponse;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.entities.ErrorResponse;
import com.eltator.sase.models.entities.OtpData;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.DialogHelper;
import com.eltator.sase.utils.DotPasswordTransformation;
import com.eltator.sase.utils.EnterpriseLogoLoader;
import com.eltator.sase.utils.GeneralUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import callbacks.ApiCallback;
import app.connection.dao.EnterpriseDao;
import app.databinding.OtpResetPasswordBinding;
import com.google.gson.JsonObject;
import app.network.ApiCallHelper;
import app.network.ApiServiceFactory;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class OTPResetPasswordActivity extends BaseActivity {

    /**
     * Store used to load the enterprise by name in onCreate and to clear its cookie after a
     * successful reset.
     */
    EnterpriseDao enterpriseStore;
    /**
     * Enterprise loaded once in onCreate; its change-password URL and its user's registration
     * token and name drive every request this screen sends.
     */
    Enterprise enterprise;
    Intent intent;

    private Context context;
    private Activity activity;
    private String enterpriseName;
    /**
     * Name shown in the code-sent message; a resend reply with a non-empty username replaces it.
     */
    private String resetPassUsername;
    /**
     * Code lifetime in seconds, kept as text. Empty or null means no countdown is shown;
     * applyResponseData replaces it only with a positive value from a resend reply, so the next
     * countdown uses the new lifetime.
     */
    private String expiryCount = "";
    private OtpResetPasswordBinding binding;
    /**
     * Timer for the current code. It is replaced on each startCountdown and cancelled before a
     * resend and in onDestroy, so only one runs at a time and none outlives the views.
     */
    private CountDownTimer countDownTimer;
    /**
     * Credentials from the launching intent, passed to the service factory for requests that carry
     * the registration token.
     */
    String username;
    String password;
    /**
     * Credentials used to build the service when the user has no usable registration token.
     */
    String clientId, clientSecret;
    private final String fallbackLabel = "None";

    @Override
    public void onBackPressed() {
        GeneralUtils.hideKeyboard(activity);
        DialogHelper dialogHelper = new DialogHelper(this);
        Dialog dialog = dialogHelper.createGeneralDialog(binding.getRoot().getContext(), getString(R.string.dialog_cancel), getString(R.string.all_yes_confirmation), getString(R.string.all_no));
        dialogHelper.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                // Only the confirm button (btn_done) closes the screen; any other button in the
                // dialog just dismisses it below.
                if (R.id.btn_done == id) {
                    dialog.dismiss();
                    finish();
                }
                // The dialog is dismissed only when the activity is not finishing. On "yes" it has
                // already been dismissed before finish().
                if (!isFinishing()) {
                    dialog.dismiss();
                }
            }
        });
        // The dialog is shown only while the activity is still live, so no window is attached to a
        // screen that is already closing.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = OtpResetPasswordBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        initLoaderView();
        activity = this;
        context = this;
        intent = getIntent();
        // Each extra is read once here; a missing reset_pass_expiry_count leaves expiryCount null,
        // which startCountdown treats like empty and so shows no timer.
        username = getIntent().getStringExtra("username");
        password = getIntent().getStringExtra("password");
        enterpriseName = getIntent().getStringExtra("enterpriseName");
        resetPassUsername = getIntent().getStringExtra("reset_pass_username");
        expiryCount = getIntent().getStringExtra("reset_pass_expiry_count");
        clientId = "YOUR_CLIENT_ID";
        clientSecret = "YOUR_CLIENT_SECRET";

        enterpriseStore = new EnterpriseDao(context);
        // The enterprise is looked up once by the intent's name and reused by every later reset
        // and resend request.
        enterprise = enterpriseStore.getEnterprise(enterpriseName);
        EnterpriseLogoLoader.showEnterpriseLogo(context, enterprise, binding.header.logo);

        // Tells the user a code was sent to resetPassUsername; the same message is shown again
        // after each successful resend, with the possibly updated name.
        new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), String.format(getString(R.string.otp_request_success), resetPassUsername), null, null, DialogType.SUCCESS);

        // Starts the expiry timer for the code that was already sent before this screen opened.
        startCountdown();

        // The new-password toggle routes through copyFields, which only toggles visibility of the
        // new password.
        binding.passwordToggleParent.setOnClickListener(view -> copyFields(view));
        binding.cnfPasswordToggleParent.setOnClickListener(view -> GeneralUtils.togglePasswordVisibility(binding.cnfPasswordToggle, binding.cnfPassword));
        binding.header.settingsButton.setEnabled(true);
        binding.header.settings.setVisibility(View.GONE);
        binding.rootLayout.setOnClickListener(view -> hideKeyboard(view));

        binding.header.settingsButton.setEnabled(false);
        binding.cancel.setOnClickListener(view -> goBack(view));
        // Submit starts disabled; only refreshSubmitState, reached through the text watchers, can
        // enable it.
        disableSubmit();
        binding.submit.setOnClickListener(view -> submitPassword(view));
        // Enter on either password field only hides the keyboard; it never submits.
        binding.newPassword.setOnKeyListener((view, keyCode, event) -> onNewPasswordKey(view, keyCode, event));
        binding.cnfPassword.setOnKeyListener((view, keyCode, event) -> onConfirmPasswordKey(view, keyCode, event));

        binding.newPassword.setTransformationMethod(new DotPasswordTransformation());
        binding.cnfPassword.setTransformationMethod(new DotPasswordTransformation());
        // All three inputs share one watcher rule, so editing any of them re-runs the full submit
        // check.
        addTextWatcher(binding.newPassword, null);
        addTextWatcher(binding.otp, null);
        addTextWatcher(binding.cnfPassword, null);

        binding.resendOtp.setOnClickListener(view -> onResendClicked(view));
    }

    private void copyFields(View view) {
        GeneralUtils.togglePasswordVisibility(binding.newPasswordToggle, binding.newPassword);
    }

    private void hideKeyboard(View view) {
        GeneralUtils.hideKeyboard(activity);
    }

    private void goBack(View view) {
        // Routes the cancel button through the same confirmation dialog as the back key.
        onBackPressed();
    }

    private void submitPassword(View view) {
        // Hides the keyboard before resetPassword raises its loader and any result dialog.
        GeneralUtils.hideKeyboard(activity);
        AppLogger.debug("OTPResetPasswordActivity", "Submit Clicked");
        resetPassword();
    }

    private boolean onNewPasswordKey(View view, int keyCode, KeyEvent event) {
        // Acts on key-up only, so one Enter press is handled once; returning true consumes Enter,
        // and false lets every other key reach the field as usual.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                GeneralUtils.hideKeyboard(activity);
                AppLogger.debug("OTPResetPasswordActivity", "New Password");
                return true;
            }
        }
        return false;
    }

    private boolean onConfirmPasswordKey(View view, int keyCode, KeyEvent event) {
        // Same handling as onNewPasswordKey, for the confirm field.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                GeneralUtils.hideKeyboard(activity);
                AppLogger.debug("OTPResetPasswordActivity", "Confirm New Password");
                return true;
            }
        }
        return false;
    }

    private void onResendClicked(View view) {
        // The running timer is cancelled first so its onTick cannot reveal the resend link while
        // the new request is pending; the link stays hidden until the request ends.
        if (countDownTimer != null)
            countDownTimer.cancel();
        binding.resendOtp.setVisibility(View.GONE);
        resendOtp();
    }

    private void resetPassword() {
        // regToken decides below which service credentials, endpoint and body shape are used.
        String changePassUrl = enterprise.getApplicationControl().getChangePasswordUrl();
        String regToken = enterprise.getUser().getRegToken();

        if (!TextUtils.isEmpty(changePassUrl)) {
            String url = "https://" + changePassUrl.replaceAll("https://", "");
            if (url.charAt(url.length() - 1) != '/') {
                url += "/";
            }
            changePassUrl = url;
        }


        try {
            // The loader stays up until a callback or the catch block hides it; each exit path
            // below clears it and its text.
            binding.loader.loaderLayout.setVisibility(View.VISIBLE);
            binding.loader.loaderText.setText(context.getString(R.string.please_wait) + "...");

            // A token is usable only if it is non-empty and does not contain the text null. A null
            // token fails isEmpty first, so contains is never reached on null.
            if (!TextUtils.isEmpty(regToken) && !regToken.contains("null")) {
                ResetPassAPI api = ApiServiceFactory.createServiceWithOptions(ResetPassAPI.class, changePassUrl, username, password, false, true);
                JsonObject requestBody = new JsonObject();
                // Token-path body: the trimmed code as secureCode and the trimmed new password. If
                // either field returns null text the body is sent as an empty object.
                if (binding.otp.getText() != null && binding.newPassword.getText() != null) {
                    requestBody.addProperty("secureCode", binding.otp.getText().toString().trim());
                    requestBody.addProperty("password", binding.newPassword.getText().toString().trim());
                }
                // The token travels as a separate argument of changePassword, alongside the JSON
                // body.
                Call<ApiResponse> getResetToken = api.changePassword(
                        RequestBody.create(MediaType.parse("application/json"), requestBody.toString()),
                        regToken
                );

                ApiCallHelper.enqueueWithListener(getResetToken, 0, new ApiCallback<ApiResponse>() {
                    @Override
                    @EverythingIsNonNull
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        // Transport failure: the exception's own message is shown when it has one,
                        // otherwise the generic failed_to_reset text.
                        AppLogger.error("OTPResetPasswordActivity", "onFailure: " + t.getMessage());
                        call.cancel();
                        String msg = getString(R.string.failed_to_reset);
                        if (!TextUtils.isEmpty(t.getMessage())) {
                            msg = t.getMessage();
                        }
                        binding.loader.loaderLayout.setVisibility(View.GONE);
                        binding.loader.loaderText.setText("");
                        new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), msg, null, null, DialogType.ERROR);
                    }

                    @Override
                    @EverythingIsNonNull
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response, String errorBodyString) {
                        call.cancel();
                        if (response.isSuccessful()) {
                            // On success the password held by the in-memory user is blanked and
                            // the enterprise cookie cleared before ManageEnterpriseActivity opens
                            // with enterpriseName and reset_password_status set to true.
                            enterprise.getUser().setPassword("");
                            enterpriseStore.clearEnterpriseCookie(enterprise, enterpriseName);
                            Map<String, String> map = new HashMap<>();
                            map.put("enterpriseName", enterpriseName);
                            map.put("reset_password_status", "true");
                            new GeneralUtils(activity.getBaseContext()).startActivityWithFlags(activity, ManageEnterpriseActivity.class, map, true);
                            // Closing here keeps this screen from being returned to after a
                            // completed reset.
                            finish();
                        } else {
                            // Server rejection: the text comes from the error body via
                            // parseErrorMessage. A message containing Invalid OTP also reveals the
                            // resend link so a fresh code can be requested.
                            String msg = parseErrorMessage(errorBodyString);
                            AppLogger.debugAtLevel3("OTPResetPasswordActivity", "onResponse: " + response.code() + ", Message - " + msg);
                            if (msg.contains("Invalid OTP")) {
                                binding.resendOtp.setVisibility(View.VISIBLE);
                            }
                            binding.loader.loaderLayout.setVisibility(View.GONE);
                            binding.loader.loaderText.setText("");
                            new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), msg, null, null, DialogType.ERROR);
                        }
                    }
                }, false);
            } else {
                // No usable token: the service is built with clientId and clientSecret instead of
                // the intent's credentials.
                ResetPassAPI api = ApiServiceFactory.createServiceWithOptions(ResetPassAPI.class, changePassUrl, clientId, clientSecret, false, true);
                JsonObject requestBody = new JsonObject();
                if (binding.otp.getText() != null && binding.newPassword.getText() != null) {
                    requestBody.addProperty("email", enterprise.getUser().getName());
                    // The code is sent as a JSON number. Integer.parseInt throws
                    // NumberFormatException for a non-numeric or too-large code, such as 12a4 or
                    // 9999999999, which lands in the catch below with the generic message.
                    requestBody.addProperty("otp", Integer.parseInt(binding.otp.getText().toString().trim()));
                    requestBody.addProperty("password", binding.newPassword.getText().toString().trim());
                }
                // No token is sent on this path; only the JSON body goes to
                // changePasswordWithOutRegToken.
                Call<ApiResponse> getResetToken = api.changePasswordWithOutRegToken(
                        RequestBody.create(MediaType.parse("application/json"), requestBody.toString())
                );

                // Same result handling as the token path: loader hidden, success clears the stored
                // values, opens ManageEnterpriseActivity and finishes, and a rejection shows the
                // parsed message.
                ApiCallHelper.enqueueWithListener(getResetToken, 0, new ApiCallback<ApiResponse>() {
                    @Override
                    @EverythingIsNonNull
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        AppLogger.error("OTPResetPasswordActivity", "onFailure: " + t.getMessage());
                        call.cancel();
                        String msg = getString(R.string.failed_to_reset);
                        if (!TextUtils.isEmpty(t.getMessage())) {
                            msg = t.getMessage();
                        }
                        binding.loader.loaderLayout.setVisibility(View.GONE);
                        binding.loader.loaderText.setText("");
                        new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), msg, null, null, DialogType.ERROR);
                    }

                    @Override
                    @EverythingIsNonNull
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response, String errorBodyString) {
                        call.cancel();
                        if (response.isSuccessful()) {
                            enterprise.getUser().setPassword("");
                            enterpriseStore.clearEnterpriseCookie(enterprise, enterpriseName);
                            Map<String, String> map = new HashMap<>();
                            map.put("enterpriseName", enterpriseName);
                            map.put("reset_password_status", "true");
                            new GeneralUtils(activity.getBaseContext()).startActivityWithFlags(activity, ManageEnterpriseActivity.class, map, true);
                            finish();
                        } else {
                            String msg = parseErrorMessage(errorBodyString);
                            AppLogger.debugAtLevel3("OTPResetPasswordActivity", "onResponse: " + response.code() + ", Message - " + msg);
                            if (msg.contains("Invalid OTP")) {
                                binding.resendOtp.setVisibility(View.VISIBLE);
                            }
                            binding.loader.loaderLayout.setVisibility(View.GONE);
                            binding.loader.loaderText.setText("");
                            new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), msg, null, null, DialogType.ERROR);
                        }
                    }
                }, false);
            }
        } catch (Exception e) {
            // Catches anything thrown while building or enqueuing either request, including the
            // code parse above, and shows the generic failure text after hiding the loader.
            binding.loader.loaderLayout.setVisibility(View.GONE);
            binding.loader.loaderText.setText("");
            AppLogger.debug("OTPResetPasswordActivity", e.getMessage());
            new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), getString(R.string.failed_to_reset), null, null, DialogType.ERROR);
        }
    }

    /**
     * Chooses among three cases: a URL and a usable token send generateOTP with the token; an
     * empty URL only shows error_url_is_null; a URL without a usable token sends
     * requestResetPasswordOTP with client credentials. Each failure path makes the resend link
     * visible again so the user can retry.
     */
    private void resendOtp() {
        AppLogger.debug("OTPResetPasswordActivity", "resendOTP");
        String changePassUrl = enterprise.getApplicationControl().getChangePasswordUrl();
        String regToken = enterprise.getUser().getRegToken();
        if (!TextUtils.isEmpty(changePassUrl) && !TextUtils.isEmpty(regToken) && !regToken.contains("null")) {
            String url = "https://" + changePassUrl.replaceAll("https://", "");
            if (url.charAt(url.length() - 1) != '/') {
                url += "/";
            }

            try {
                binding.loader.loaderLayout.setVisibility(View.VISIBLE);
                binding.loader.loaderText.setText(context.getString(R.string.resending_otp) + "...");
                ResetPassAPI api = ApiServiceFactory.createServiceWithOptions(ResetPassAPI.class, url, username, password, false, true);
                JsonObject requestBody = new JsonObject();
                // The body carries only the user's name as email; the token goes to generateOTP as
                // a separate argument.
                requestBody.addProperty("email", enterprise.getUser().getName());
                Call<ApiResponse> apiResponseCall = api.generateOTP(
                        regToken,
                        RequestBody.create(MediaType.parse("application/json"), requestBody.toString())
                );

                ApiCallHelper.enqueueWithListener(apiResponseCall, 0, new ApiCallback<ApiResponse>() {
                    @Override
                    @EverythingIsNonNull
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        // A failure restores the resend link hidden in onResendClicked; no
                        // countdown is restarted, so the old timer stays cancelled.
                        call.cancel();
                        AppLogger.debug("OTPResetPasswordActivity", t.getMessage());
                        binding.loader.loaderLayout.setVisibility(View.GONE);
                        binding.resendOtp.setVisibility(View.VISIBLE);
                        binding.loader.loaderText.setText("");
                        new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), getString(R.string.failed_to_reset), null, null, DialogType.ERROR);
                    }

                    @Override
                    @EverythingIsNonNull
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response, String errorBodyString) {
                        call.cancel();
                        if (response.isSuccessful()) {
                            AppLogger.debug("OTPResetPasswordActivity", "onResponse: " + response.body());
                            // applyResponseData must run before the dialog and startCountdown,
                            // which read resetPassUsername and expiryCount. Clearing the code
                            // input afterwards also disables submit through its watcher, since the
                            // field becomes empty.
                            applyResponseData(response);
                            binding.loader.loaderLayout.setVisibility(View.GONE);
                            binding.loader.loaderText.setText("");
                            binding.otp.setText("");
                            new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), String.format(getString(R.string.otp_request_success), resetPassUsername), null, null, DialogType.SUCCESS);
                            startCountdown();
                        } else {
                            String msg = parseErrorMessage(errorBodyString);
                            AppLogger.debugAtLevel3("OTPResetPasswordActivity", "onResponse: " + response.code() + ", Message - " + msg);
                            binding.loader.loaderLayout.setVisibility(View.GONE);
                            binding.resendOtp.setVisibility(View.VISIBLE);
                            binding.loader.loaderText.setText("");
                            new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), msg, null, null, DialogType.ERROR);
                        }
                    }
                }, false);
            } catch (Exception e) {
                binding.resendOtp.setVisibility(View.VISIBLE);
                binding.loader.loaderLayout.setVisibility(View.GONE);
                binding.loader.loaderText.setText("");
                AppLogger.debug("OTPResetPasswordActivity", e.getMessage());
                new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), getString(R.string.failed_to_reset), null, null, DialogType.ERROR);
            }
        } else if (TextUtils.isEmpty(changePassUrl)) {
            binding.resendOtp.setVisibility(View.VISIBLE);
            if (!isFinishing()) {
                new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), getString(R.string.error_url_is_null), null, null, DialogType.ERROR);
            }
        } else {
            // URL present but no usable token: a code is requested with the client credentials and
            // the user's name as email.
            try {
                binding.loader.loaderLayout.setVisibility(View.VISIBLE);
                binding.loader.loaderText.setText(context.getString(R.string.resending_otp) + "...");
                ResetPassAPI api = ApiServiceFactory.createServiceWithOptions(ResetPassAPI.class, changePassUrl, clientId, clientSecret, false, true);
                JsonObject requestBody = new JsonObject();
                requestBody.addProperty("email", enterprise.getUser().getName());
                Call<ApiResponse> apiResponseCall = api.requestResetPasswordOTP(
                        RequestBody.create(MediaType.parse("application/json"), requestBody.toString())
                );

                ApiCallHelper.enqueueWithListener(apiResponseCall, 0, new ApiCallback<ApiResponse>() {
                    @Override
                    @EverythingIsNonNull
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        call.cancel();
                        AppLogger.debug("OTPResetPasswordActivity", t.getMessage());
                        binding.loader.loaderLayout.setVisibility(View.GONE);
                        binding.resendOtp.setVisibility(View.VISIBLE);
                        binding.loader.loaderText.setText("");
                        new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), getString(R.string.failed_to_reset), null, null, DialogType.ERROR);
                    }

                    @Override
                    @EverythingIsNonNull
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response, String errorBodyString) {
                        call.cancel();
                        if (response.isSuccessful()) {
                            AppLogger.debug("OTPResetPasswordActivity", "onResponse: " + response.body());
                            // Same success order as the token path: update the stored data, clear
                            // the old code, show the notice, then restart the timer.
                            applyResponseData(response);
                            binding.loader.loaderLayout.setVisibility(View.GONE);
                            binding.loader.loaderText.setText("");
                            binding.otp.setText("");
                            new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), String.format(getString(R.string.otp_request_success), resetPassUsername), null, null, DialogType.SUCCESS);
                            startCountdown();
                        } else {
                            String msg = parseErrorMessage(errorBodyString);
                            AppLogger.debugAtLevel3("OTPResetPasswordActivity", "onResponse: " + response.code() + ", Message - " + msg);
                            binding.loader.loaderLayout.setVisibility(View.GONE);
                            binding.resendOtp.setVisibility(View.VISIBLE);
                            binding.loader.loaderText.setText("");
                            new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), msg, null, null, DialogType.ERROR);
                        }
                    }
                }, false);
            } catch (Exception e) {
                // Any exception while building or enqueuing hides the loader and brings back the
                // resend link before the generic error.
                binding.resendOtp.setVisibility(View.VISIBLE);
                binding.loader.loaderLayout.setVisibility(View.GONE);
                binding.loader.loaderText.setText("");
                AppLogger.debug("OTPResetPasswordActivity", e.getMessage());
                new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), getString(R.string.failed_to_reset), null, null, DialogType.ERROR);
            }
        }
    }


    private void startCountdown() {
        // With no expiry only the expiry area is hidden; the resend link keeps whatever visibility
        // it had.
        if (!TextUtils.isEmpty(expiryCount)) {
            binding.otpExpireLayout.setVisibility(View.VISIBLE);
            // The expiry area is reset to its warning colours and the resend link hidden; onTick
            // or onFinish reveal it later.
            binding.resendOtp.setVisibility(View.GONE);
            binding.otpExpire.setText(getString(R.string.otp_expire));
            binding.otpExpireCount.setVisibility(View.VISIBLE);
            binding.otpExpireCount.setTextColor(GeneralUtils.resolveThemeAttribute(this, R.attr.colorWarning));
            binding.otpExpire.setTextColor(GeneralUtils.resolveThemeAttribute(this, R.attr.colorWarning));

            long startTime = System.currentTimeMillis();

            // The lifetime is parsed as whole seconds, so 300 gives a 300000 ms timer ticking once
            // a second. A non-numeric value makes Long.parseLong throw NumberFormatException here.
            countDownTimer = new CountDownTimer(TimeUnit.SECONDS.toMillis(Long.parseLong(expiryCount)), 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    NumberFormat f = new DecimalFormat("0");
                    NumberFormat f2 = new DecimalFormat("00");

                    // Remaining time is shown as m:ss: 185000 ms gives min 3 and sec 5, displayed
                    // as 3:05.
                    long min = (millisUntilFinished / 60000) % 60;
                    long sec = (millisUntilFinished / 1000) % 60;
                    binding.otpExpireCount.setText(f.format(min) + ":" + f2.format(sec));
                    // resending is offered once two minutes have passed
                    if (System.currentTimeMillis() - startTime >= 120000) {
                        // Elapsed time is measured from startTime: with a 300-second lifetime the
                        // link appears when about 180 seconds remain, and with a lifetime under
                        // 120 seconds only onFinish shows it.
                        binding.resendOtp.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFinish() {
                    // On expiry the link is shown, the counter hidden and the label switched to
                    // the expired text in the error colour.
                    binding.resendOtp.setVisibility(View.VISIBLE);
                    binding.otpExpireCount.setVisibility(View.GONE);
                    binding.otpExpire.setText(getString(R.string.otp_expired));
                    binding.otpExpire.setTextColor(GeneralUtils.resolveThemeAttribute(context, R.attr.colorError));
                }
            }.start();
        } else {
            binding.otpExpireLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Compares trimmed texts. A mismatch disables submit, colours the confirm field and shows
     * passwd_dont_match in the shared warning line, returning false; a match, or either text being
     * null, restores the colour, hides the warning and returns true.
     */
    private boolean validatePasswordMatch() {
        if (binding.cnfPassword.getText() != null && binding.newPassword.getText() != null && !binding.cnfPassword.getText().toString().trim().equals(binding.newPassword.getText().toString().trim())) {
            disableSubmit();
            binding.cnfPassword.setTextColor(getResources().getColor(R.color.errorBackground));
            binding.passwordWarningMessage.setText(getString(R.string.passwd_dont_match));
            binding.passwordWarningMessage.setVisibility(View.VISIBLE);
        } else {
            binding.cnfPassword.setTextColor(getResources().getColor(R.color.white));
            binding.passwordWarningMessage.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Disables first, then re-enables only when each check passes in order: a non-empty strong new
     * password, a non-empty matching confirmation, a non-empty code. Both validators write the
     * same warning line, so a strength failure returns before the match check and its warning
     * stays; for example Abcdef1! confirmed as Abcdef1 passes strength and then shows the mismatch
     * warning.
     */
    private void refreshSubmitState() {
        disableSubmit();
        if (binding.newPassword.getText() == null || TextUtils.isEmpty(binding.newPassword.getText().toString().trim()) || !validatePasswordStrength()) {
            return;
        }
        if (binding.cnfPassword.getText() == null || TextUtils.isEmpty(binding.cnfPassword.getText().toString().trim()) || !validatePasswordMatch()) {
            return;
        }
        if (binding.otp.getText() != null && !TextUtils.isEmpty(binding.otp.getText().toString().trim())) {
            enableSubmit();
        }
    }

    /**
     * Pwd must contain 1 digit, 1 upper and small case letter, 1 special character
     */
    private boolean validatePasswordStrength() {
        // The text is trimmed before checking, so leading or trailing spaces do not count toward
        // the eight-character minimum.
        String password = binding.newPassword.getText() != null ? binding.newPassword.getText().toString().trim() : "";
        // Each rule is a separate whole-string match: a digit, a character from the bracketed
        // list, length 8 or more, an uppercase and a lowercase ASCII letter. Abcdef1! passes,
        // while abcdef1! fails only the uppercase rule.
        if (!password.matches("(.*[0-9].*)") || !password.matches("(.*[,~,!,@,#,$,%,^,&,*,(,),-,_,=,+,[,{,],},|,;,:,<,>,/,?].*$)") || password.length() < 8 || !password.matches("(.*[A-Z].*)") || !password.matches("(.*[a-z].*)")) {
            disableSubmit();
            binding.passwordWarningMessage.setText(getString(R.string.psswd_warning_msg));
            binding.passwordWarningMessage.setVisibility(View.VISIBLE);
            return false;
        } else {
            binding.passwordWarningMessage.setVisibility(View.GONE);
        }

        return true;
    }

    private void addTextWatcher(EditText input, ImageView reference) {
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A non-empty field re-runs the full check; an emptied field disables submit
                // directly, which matches what refreshSubmitState would decide for any empty
                // input.
                if (s.length() > 0) {
                    refreshSubmitState();
                } else {
                    disableSubmit();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
    }

    private void disableSubmit() {
        binding.submit.setEnabled(false);
    }

    private void enableSubmit() {
        binding.submit.setEnabled(true);
    }

    /**
     * This returns the server's message only when the parsed body has a non-empty error field and
     * a non-empty message. A null body, a body that parses to null, or an empty error field or
     * message all yield the generic failed_to_reset text.
     */
    private String parseErrorMessage(String body) {
        String str = getString(R.string.failed_to_reset);
        if (body != null) {
            ErrorResponse errorResponse = GeneralUtils.parseJson(body, ErrorResponse.class);
            if (errorResponse != null) {
                if (!TextUtils.isEmpty(errorResponse.getError()) && !TextUtils.isEmpty(errorResponse.getMessage())) {
                    str = errorResponse.getMessage();
                }
            }
        }
        return str;
    }

    /**
     * Copies values from a successful resend reply into the fields that the next dialog and
     * startCountdown read. A missing body or data changes nothing; an empty username or an expiry
     * of zero or less keeps the previous value, while an expiry of 180 sets expiryCount to 180.
     */
    private void applyResponseData(Response<ApiResponse> response) {
        ApiResponse apiResponse = response.body();
        if (apiResponse != null && apiResponse.getData() != null) {
            OtpData otpData = apiResponse.getData();
            if (!TextUtils.isEmpty(otpData.getUsername())) {
                resetPassUsername = otpData.getUsername();
            }

            if (otpData.getExpiryCount() > 0) {
                expiryCount = otpData.getExpiryCount() + "";
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops its callbacks from updating the bindings of a destroyed
        // screen; the shared DialogHelper instance is released before the superclass teardown.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        DialogHelper.getInstance(this).releaseInstance();
        super.onDestroy();
    }

}
