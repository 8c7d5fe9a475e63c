/*
 * Shows the screen that asks the user to scan a QR code sent by email, then forwards the
 * registration details it received to the OTP registration step. onCreate copies enterprise,
 * server, user, password and two optional flags from the launching intent into fields. The Done
 * handler rebuilds a parameter map from those fields, tags it as TOTP and starts
 * OtpRegisterActivity. Back, from the header button or the system, asks for confirmation and, if
 * confirmed, returns to RegisterActivity marked as cancelled.
 */
package com.eltator.sase.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.verizon.trustedconnection.R;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.DialogHelper;
import com.eltator.sase.utils.EnterpriseLogoLoader;
import com.eltator.sase.utils.GeneralUtils;

import app.databinding.ActivityQrcodeBinding;

import java.util.HashMap;
import java.util.Map;

public class TotpQROverEmailActivity extends BaseActivity {
    private ActivityQrcodeBinding binding;
    private Activity activity;
    private Context context;
    private boolean reRegister;
    Enterprise enterprise;
    private String enterpriseName;
    private String scanText;
    private String username;
    private String serverUrl;
    private String password;
    private boolean autoProfileSync = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityQrcodeBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        activity = this;
        context = this;

        Intent intent = getIntent();

        enterpriseName = intent.getStringExtra("enterpriseName");
        serverUrl = intent.getStringExtra("serverUrl");
        username = intent.getStringExtra("username");
        password = intent.getStringExtra("password");

        enterprise = getEnterprise(enterpriseName);
        EnterpriseLogoLoader.showEnterpriseLogo(context, enterprise, binding.header.logo);

        binding.header.settingsButton.setEnabled(false);

        String email = intent.getStringExtra("email");

        String emailFormat = getString(R.string.scan_qr);
        // The scan_qr resource is a format pattern that is filled with the email extra.
        scanText = String.format(emailFormat, email);

        binding.tvQrCodeMsg.setText(scanText);

        // Set only when the extra exists and its text contains "re-register"; otherwise the flag
        // keeps its default of false.
        if (intent.hasExtra("re-register") && intent.getStringExtra("re-register").contains("re-register")) {
            reRegister = true;
        }

        // Same rule as the re-register flag: the extra must be present and contain its own key
        // text.
        if (intent.hasExtra("is_auto_profile_sync")
                && intent.getStringExtra("is_auto_profile_sync").contains("is_auto_profile_sync")){
            AppLogger.debug(TotpQROverEmailActivity.class.getSimpleName(), "KEY_IS_CONNECT");
            autoProfileSync = true;
        }

        // Done forwards the credentials and server address unchanged, adds TOTP as both type and
        // login_type, and closes this screen.
        binding.tvQrDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Map<String, String> params = new HashMap<>();
                params.put("enterpriseName", enterpriseName);
                params.put("username", username);
                params.put("serverUrl", serverUrl);
                params.put("password", password);
                params.put("type", "TOTP");
                params.put("login_type", "TOTP");

                // Optional flags are passed on only when set, in the same key-as-value form they
                // arrived in.
                if (reRegister) {
                    params.put("re-register", "re-register");
                }

                if (autoProfileSync == true){
                    params.put("is_auto_profile_sync", "is_auto_profile_sync");
                }

                GeneralUtils enterpriseUtils = new GeneralUtils(context);
                enterpriseUtils.startActivity(activity, OtpRegisterActivity.class, params);

                // Finishing after the start removes the QR screen from the back stack, so backing
                // out of OTP registration does not return here.
                finish();
            }

        });

        binding.header.backButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }

                }
        );

    }

    /**
     * Nothing navigates until the user presses the confirm button in this dialog.
     */
    @Override
    public void onBackPressed() {
        DialogHelper dialogHelper = new DialogHelper(this);
        Dialog dialog = dialogHelper.createGeneralDialog(binding.getRoot().getContext(), getString(R.string.dialog_cancel), getString(R.string.all_yes_confirmation), getString(R.string.all_no));
        dialogHelper.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the confirm button navigates; any other button just closes the dialog.
                if (R.id.btn_done == v.getId()) {
                    navigateToRegister();
                }

                // Skipped once the activity is finishing, so the dialog is never touched on an
                // activity that is closing.
                if (!isFinishing()) {
                    dialog.dismiss();
                }
            }
        });

        if (!isFinishing()) {
            dialog.show();
        }
    }


    /**
     * Returns to registration with an operation_cancelled marker and the enterprise, user and
     * server, but no password or TOTP type; the re-register flag is carried over when set.
     */
    private void navigateToRegister(){
        AppLogger.debug("TotpQROverEmailActivity", "onCancel");

        Map<String, String> params = new HashMap<>();
        params.put("operation_cancelled", "operation_cancelled");
        params.put("enterpriseName", enterpriseName);
        params.put("username", username);
        params.put("serverUrl", serverUrl);

        if (reRegister) {
            params.put("re-register", "re-register");
        }

        AppLogger.debug("TotpQROverEmailActivity", "To Register Page");
        GeneralUtils enterpriseUtils = new GeneralUtils(activity.getBaseContext());
        enterpriseUtils.startActivityWithFlags(activity, RegisterActivity.class, params, true);
    }

}
