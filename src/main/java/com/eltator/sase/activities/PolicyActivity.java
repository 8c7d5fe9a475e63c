/*
 * Shows the privacy policy and moves on once it is accepted. Acceptance is stored as
 * "policy-accepted" = "true", which lets later launches skip this screen from onCreate. Each
 * onCreate also installs the two bundled CA certificates and creates a device ID if none is
 * stored. continueToNextScreen routes to RegisterActivity for auto logon or when no enterprise is
 * saved. Otherwise it routes to MainActivity, adding a start-profile action when the conditions in
 * that method are met.
 */
package com.eltator.sase.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import app.connection.dao.ConnectionDao;
import app.databinding.PrivacyPolicyBinding;

import com.verizon.trustedconnection.R;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.services.DisconnectHandlerService;
import com.eltator.sase.services.FailOverrideHandlerService;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.GeneralUtils;
import com.eltator.sase.utils.MdmConfig;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import org.strongswan.android.utils.CertificateUtils;

public class PolicyActivity  extends BaseActivity {
    private static final String TAG = "PolicyActivity";
    private Context context;
    private Activity activity;
    PrivacyPolicyBinding binding;

    /**
     * Stores acceptance as the string "true", the value onCreate compares against.
     */
    private void onAcceptPolicy(View v) {
        AppLogger.debug(TAG, "Save POLICY_ACCEPTED true");
        sharedPreferencesManager.put("policy-accepted", "true");
        continueToNextScreen();
    }

    /**
     * Continues to registration or the main screen; the profile is only started
     * when no disconnect or fail-override handler service is already running.
     */
    private void continueToNextScreen() {
        // Both flags default to false when they have never been stored.
        boolean isAlways = sharedPreferencesManager.getBoolean("pref_always_on", false);
        boolean isReconnect = sharedPreferencesManager.getBoolean("pref_reconnect_on", false);
        final ConnectionDao connectionDao = new ConnectionDao(context);
        ConnectionInfo info = connectionDao.getConnectionInfo("pref_current_connection_info");
        // An empty enterprise list sends the user to registration instead of the main screen.
        List<String> enterpriseList = enterpriseDao.getEnterpriseNames();
        if (MdmConfig.isAutoLogonEnabled(context)) {
            Intent intent_new = new Intent(activity, RegisterActivity.class);
            intent_new.setAction("com.verizon.trustedconnection.action.START_AUTO_LOGON");
            intent_new.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent_new);
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        } else {
            if (enterpriseList.isEmpty()) {
                Intent intent_new = new Intent(activity, RegisterActivity.class);
                intent_new.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent_new);
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
            } else {
                AppLogger.debug(TAG, "isAlwaysOn status:" + isAlways);
                Intent intent_new = new Intent(activity, MainActivity.class);
                // START_PROFILE is set only when always-on is enabled, reconnect is off, the
                // current connection is not marked as a trusted network, and neither handler
                // service is running. If any condition fails, MainActivity opens without an
                // action.
                if(isAlways && !isReconnect && !info.isTrustedNetwork() && !new GeneralUtils(context).isServiceRunning(DisconnectHandlerService.class) && !new GeneralUtils(context).isServiceRunning(FailOverrideHandlerService.class))  {
                    AppLogger.debug(TAG, "START_PROFILE");
                    intent_new.setAction("com.verizon.trustedconnection.action.START_PROFILE");
                }
                intent_new.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent_new);
                activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
            }
        }
        // Reached on every route, so this screen never stays behind the next one.
        finish();
    }


    /**
     * Parses each bundled PEM asset as an X.509 certificate and stores it through CertificateUtils
     * under a fixed alias. Both reads share one catch, so a failure on the root certificate skips
     * the intermediate one, and the error is only logged.
     */
    private void storeRootCertificates() {
        try {
            AssetManager assetManager = context.getAssets();
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate rootCert;
            try (InputStream caInput = new BufferedInputStream(assetManager.open("certificate/versa_root.pem"))) {
                rootCert = (X509Certificate) cf.generateCertificate(caInput);
                new CertificateUtils(context).storeCertificate("versa-root-ca", rootCert);
            }
            try (InputStream caInput = new BufferedInputStream(assetManager.open("certificate/versa_intermediate.pem"))) {
                rootCert = (X509Certificate) cf.generateCertificate(caInput);
                new CertificateUtils(context).storeCertificate("versa-intermediate-ca", rootCert);
            }
        } catch(CertificateException | IOException e) {
            AppLogger.error(TAG, "Catch: storeCertificates:: " +e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = PrivacyPolicyBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        activity = this;
        context = this;
        //store bundled CA certificates
        storeRootCertificates();
        //GENERATE UNIQUE ID
        if (TextUtils.isEmpty(sharedPreferencesManager.getString("pref_device_mac", ""))) {
            AppLogger.debug(TAG, "Generate unique ID");
            GeneralUtils.generateAndStoreDeviceId();
        }
        binding.buttonAgree.setOnClickListener(this::onAcceptPolicy);
        //check if policy already accepted
        if (sharedPreferencesManager.getString("policy-accepted", "").equalsIgnoreCase("true")) {
            AppLogger.debug(TAG, "IS_POLICY_ACCEPTED true");
            continueToNextScreen();
        }
    }
}
