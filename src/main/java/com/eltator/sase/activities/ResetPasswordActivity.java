/*
 * Requests a one-time password-reset code for the user of a named enterprise and, on success,
 * opens OTPResetPasswordActivity with what the server returned. onCreate reads the username,
 * password and enterpriseName extras, loads the enterprise and wires the submit button to
 * requestOtp. requestOtp picks one of two requests: with a change-password URL and a usable
 * registration token it calls generateOTP with that token, otherwise with only a URL it calls
 * requestResetPasswordOTP using clientId and clientSecret. Both paths show a loader and use
 * applyResetInfo to store the returned reset username and expiry count in fields. On failed
 * responses they show parseErrorMessage's text; network failures and exceptions thrown while
 * building the call hide the loader and show a generic error dialog.
 */
package com.eltator.sase.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.verizon.trustedconnection.R;
import com.eltator.sase.apis.ResetPassAPI;
import com.eltator.sase.enums.DialogType;
import com.eltator.sase.models.entities.ApiResponse;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.entities.ErrorResponse;
import com.eltator.sase.models.entities.OtpData;
import com.eltator.sase.utils.DialogHelper;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.EnterpriseLogoLoader;
import com.eltator.sase.utils.GeneralUtils;

import app.databinding.ResetPasswordBinding;
import app.network.ApiServiceFactory;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResetPasswordActivity extends BaseActivity {
    private final String placeholder = "None";
    String clientId;
    String clientSecret;
    String password;
    String username;
    Enterprise enterprise;
    Intent intent;
    private Activity activity;
    private ResetPasswordBinding binding;
    private Context context;
    private String enterpriseName;

    /**
     * Filled by applyResetInfo from a successful response and forwarded as extras. They keep their
     * earlier values, null and 0 at first, when the response leaves them out.
     */
    private String resetPassUsername;
    private int expiryCount;

    /**
     * Falls back to failed_to_reset when the body is null, cannot be parsed, or has an empty error
     * field or message. Otherwise the response's message field is returned.
     */
    private String parseErrorMessage(String errorBody) {
        AppLogger.error("ResetPassActivity", "Error body " + errorBody);
        String errorMessage = getString(R.string.failed_to_reset);
        ErrorResponse errorResponse;

        if (errorBody != null && (errorResponse = GeneralUtils.parseJson(errorBody, ErrorResponse.class)) != null
                && !TextUtils.isEmpty(errorResponse.getError()) && !TextUtils.isEmpty(errorResponse.getMessage())) {
            errorMessage = errorResponse.getMessage();
        }
        return errorMessage;
    }
    /**
     * Only a non-empty username and a positive expiry count replace the stored fields. A null body
     * or null data changes nothing, so the defaults are forwarded instead.
     */
    private void applyResetInfo(Response<ApiResponse> response){
        if (null != response.body() && null != response.body().getData()) {
            OtpData otpData = response.body().getData();
            if (!TextUtils.isEmpty(otpData.getUsername())) {
                resetPassUsername = otpData.getUsername();
            }
            if (otpData.getExpiryCount() > 0) {
                expiryCount = otpData.getExpiryCount();
            }
        }
    }

    private void requestOtp() {
        AppLogger.debug("ResetPassActivity", "onSubmit");
        Call<ApiResponse> requestOTP;

        String url =  enterprise.getApplicationControl().getChangePasswordUrl();
        String regToken = enterprise.getUser().getRegToken();


        // A reg token stored as the text "null" counts as missing
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(regToken) && !regToken.contains("null")) {
            AppLogger.debugAtLevel2("ResetPassActivity", "Reg token is available, Generate OTP request");

            url = "https://" + url.replaceAll("https://","");
            if (url.charAt(url.length() - 1) != '/') {
                url += "/";
            }
            try {
                binding.loader.loaderLayout.setVisibility(View.VISIBLE);
                binding.loader.loaderText.setText(context.getString(R.string.sending_otp) + "...");
                // On this path the service is built with the username and password from the
                // intent; the other path passes clientId and clientSecret instead.
                ResetPassAPI apiService = ApiServiceFactory.createServiceWithOptions(ResetPassAPI.class, url, username, password, false, true);
                JsonObject body = new JsonObject();
                body.addProperty("email", enterprise.getUser().getName());
                // The JSON body is {"email": <user name>}, and the registration token is passed as
                // generateOTP's first argument.
                requestOTP = apiService.generateOTP(regToken, RequestBody.create(MediaType.parse("application/json"), body.toString()));
                requestOTP.enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        String message;
                        call.cancel();
                        if (response.isSuccessful()) {
                            AppLogger.debugAtLevel2("ResetPassActivity", "onResponse success: " + response.body());
                            // On success the loader is left showing, because the screen finishes
                            // right after starting the next activity. The expiry count is passed
                            // as a decimal string, for example 3 becomes "3".
                            applyResetInfo(response);

                            Map<String, String> map = new HashMap<>();
                            map.put("enterpriseName", enterpriseName);
                            map.put("username", enterprise.getUser().getName());
                            map.put("password", enterprise.getUser().getPassword());
                            map.put("reset_pass_username", resetPassUsername);
                            map.put("reset_pass_expiry_count", expiryCount + "");
                            new GeneralUtils(activity.getBaseContext()).startActivity(activity, OTPResetPasswordActivity.class, map);
                            // Finishing removes this screen, so back from the code entry screen
                            // does not return here.
                            finish();
                        } else {
                            String errorBody = null;
                            try {
                                // If reading the error body throws, errorBody stays null and
                                // parseErrorMessage falls back to the default reset-failure
                                // message.
                                errorBody = response.errorBody().string();
                            } catch (IOException ignored) {
                                // falls back to the default message
                            }
                            message = parseErrorMessage(errorBody);
                            AppLogger.debugAtLevel2("ResetPassActivity", "onResponse not success: " + response.code() + ", Message - " + message);
                            binding.loader.loaderLayout.setVisibility(View.GONE);
                            binding.loader.loaderText.setText("");
                            new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), message, null, null, DialogType.ERROR);
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        call.cancel();
                        AppLogger.debug("ResetPassActivity", "onFailure : " + t.getMessage() );
                        binding.loader.loaderLayout.setVisibility(View.GONE);
                        binding.loader.loaderText.setText("");
                        new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), getString(R.string.failed_to_reset), null, null, DialogType.ERROR);
                    }
                });
            } catch (Exception ex) {
                // This catch only covers work done while creating the service and enqueuing the
                // call; the callbacks run later and are not covered by it.
                binding.loader.loaderLayout.setVisibility(View.GONE);
                binding.loader.loaderText.setText("");
                AppLogger.debug("ResetPassActivity", ex.getMessage());
                DialogHelper dialogHelper = new DialogHelper(this);
                dialogHelper.showDialog(activity, binding.getRoot().getContext(), getString(R.string.failed_to_reset), null, null, DialogType.ERROR);
            }
        } else if (TextUtils.isEmpty(url)) {
            // Handle the case where the change password URL is null or empty
            if(!isFinishing()) {
                new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), getString(R.string.error_url_is_null), null, null, DialogType.ERROR);
            }
        } else {
            // Reached with a non-empty URL and a registration token that is empty or contains
            // "null". Here the URL is used as stored, without the https prefix and trailing-slash
            // handling of the token path.
            try {
                binding.loader.loaderLayout.setVisibility(View.VISIBLE);
                binding.loader.loaderText.setText(context.getString(R.string.sending_otp) + "...");
                AppLogger.debugAtLevel2("ResetPassActivity", "Reg token is not available , Request reset password OTP " + url);
                JsonObject body = new JsonObject();
                body.addProperty("email", enterprise.getUser().getName());

                ResetPassAPI apiService = ApiServiceFactory.createServiceWithOptions(ResetPassAPI.class, url, clientId, clientSecret, false, true);
                // Unlike generateOTP, this request carries no token, only the email body.
                requestOTP = apiService.requestResetPasswordOTP(RequestBody.create(MediaType.parse("application/json"), body.toString()));
                requestOTP.enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        String message;
                        call.cancel();
                        if (response.isSuccessful()) {
                            AppLogger.debugAtLevel2("ResetPassActivity", "onResponse Success: " + response.body());
                            applyResetInfo(response);

                            Map<String, String> map = new HashMap<>();
                            map.put("enterpriseName", enterpriseName);
                            map.put("username", enterprise.getUser().getName());
                            map.put("password", enterprise.getUser().getPassword());
                            map.put("reset_pass_username", resetPassUsername);
                            map.put("reset_pass_expiry_count", expiryCount + "");
                            new GeneralUtils(activity.getBaseContext()).startActivity(activity, OTPResetPasswordActivity.class, map);
                            finish();
                        } else {
                            String errorBody = null;
                            try {
                                errorBody = response.errorBody().string();
                            } catch (IOException ignored) {
                                // falls back to the default message
                            }
                            message = parseErrorMessage(errorBody);
                            AppLogger.debugAtLevel2("ResetPassActivity", "onResponse not success: " + response.code() + ", Message - " + message);
                            binding.loader.loaderLayout.setVisibility(View.GONE);
                            binding.loader.loaderText.setText("");
                            new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), message, null, null, DialogType.ERROR);
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        call.cancel();
                        AppLogger.debug("ResetPassActivity","onFailure :" + t.getMessage());
                        binding.loader.loaderLayout.setVisibility(View.GONE);
                        binding.loader.loaderText.setText("");
                        new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), getString(R.string.failed_to_reset), null, null, DialogType.ERROR);
                    }
                });
            } catch (Exception ex) {
                binding.loader.loaderLayout.setVisibility(View.GONE);
                binding.loader.loaderText.setText("");
                AppLogger.debug("ResetPassActivity", ex.getMessage());
                DialogHelper dialogHelper = new DialogHelper(this);
                dialogHelper.showDialog(activity, binding.getRoot().getContext(), getString(R.string.failed_to_reset), null, null, DialogType.ERROR);
            }
        }
    }
    /**
     * Opens SettingsActivity for the same enterprise with a left slide animation. This activity is
     * not finished, so back from settings returns here.
     */
    private void returnToSettings(Activity activity) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        intent.putExtra("enterpriseName", enterpriseName);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ResetPasswordBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        initLoaderView();

        activity = this;
        context = this;
        intent = getIntent();

        username = getIntent().getStringExtra("username");
        password = getIntent().getStringExtra("password");
        enterpriseName = getIntent().getStringExtra("enterpriseName");
        // These fixed values are what the no-token request path passes to the service factory as
        // credentials.
        clientId = "YOUR_CLIENT_ID";
        clientSecret = "YOUR_CLIENT_SECRET";
        // requestOtp reads the change-password URL, registration token and user name from this
        // enterprise object, so it is loaded once here.
        enterprise = this.enterpriseDao.getEnterprise(enterpriseName);
        EnterpriseLogoLoader.showEnterpriseLogo(context, enterprise, binding.header.logo);

        binding.tvUserId.setText(username);
        binding.tvEnterpriseName.setText(enterpriseName);

        binding.header.settingsButton.setEnabled(true);
        // The header back button is hidden; the close icon beside the enterprise name calls
        // onBackPressed instead.
        binding.header.backButton.setVisibility(View.GONE);

        binding.rootView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GeneralUtils.hideKeyboard(activity);
            }
        });
        binding.header.settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GeneralUtils.hideKeyboard(activity);
                returnToSettings(activity);
            }
        });
        binding.ivCloseEnterpriseName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        binding.tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GeneralUtils.hideKeyboard(activity);
                AppLogger.debug("ResetPassActivity", "Submit Clicked");
                // A submit tap is the only thing that starts requestOtp.
                requestOtp();
            }
        });
    }

    @Override
    protected void onDestroy() {
        DialogHelper.getInstance(this).releaseInstance();
        super.onDestroy();
    }
}
