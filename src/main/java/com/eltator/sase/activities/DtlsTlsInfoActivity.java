/*
 * Read-only screen that shows either the DTLS or the TLS settings of one gateway, chosen by the
 * optional "ssl_type" extra. onCreate resolves the enterprise and gateway from the intent, wires
 * the header buttons and then fills the fields once. If ssl_type is missing or is neither value,
 * the fields keep their layout defaults. Empty values show as "-".
 */
package com.eltator.sase.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.verizon.trustedconnection.R;
import com.eltator.sase.models.entities.CipherSuites;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.entities.Gateway;
import com.eltator.sase.utils.EnterpriseLogoLoader;
import com.eltator.sase.utils.GeneralUtils;

import app.connection.dao.EnterpriseDao;
import app.databinding.DtlsTlsBinding;

import java.util.HashMap;
import java.util.Map;

public class DtlsTlsInfoActivity extends BaseActivity {
    private DtlsTlsBinding binding;
    private Activity activity;
    private Context context;
    EnterpriseDao gatewayRepository;
    String enterpriseName, gatewayName, sslType;
    private Gateway gateway;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DtlsTlsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        activity = this;
        context = this;

        enterpriseName = this.getIntent().getStringExtra("enterpriseName");
        gatewayName = getIntent().getStringExtra("gateway_name");
        Enterprise enterprise = getEnterprise(enterpriseName);
        EnterpriseLogoLoader.showEnterpriseLogo(context, enterprise, binding.header.logo);

        // Without this extra, sslType stays null and populateTlsInfo sets nothing.
        if (getIntent().hasExtra("ssl_type")) {
            sslType = getIntent().getStringExtra("ssl_type");
        }

        gatewayRepository = new EnterpriseDao(context);
        gateway = gatewayRepository.getGatewayByName(enterprise, gatewayName);

        binding.header.settingsButton.setEnabled(true);

        binding.header.settingsButton.setOnClickListener(this::onSettingsClicked);

        // Sends a Back key down and up to the activity, so the header button goes through the same
        // path as the hardware Back key.
        binding.header.backButton.setOnClickListener(view -> {
            this.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            this.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        });

        populateTlsInfo();
    }

    /**
     * Joins the suites with ", " and cuts the trailing two characters. For example, [A, B] builds
     * "A, B, " and returns "A, B". A null or empty list returns "", which valueOrDash shows as
     * "-".
     */
    private String formatCipherSuites(CipherSuites cipherSuites) {
        String formattedCipherSuites = "";
        if (cipherSuites != null && cipherSuites.getCipherSuiteList() != null && cipherSuites.getCipherSuiteList().size() > 0) {
            for (String cipherSuite : cipherSuites.getCipherSuiteList()) {
                formattedCipherSuites += cipherSuite + ", ";
            }
            if (!TextUtils.isEmpty(formattedCipherSuites)) {
                formattedCipherSuites = formattedCipherSuites.substring(0, formattedCipherSuites.length() - 2);
            }
        }
        return formattedCipherSuites;
    }

    private void onSettingsClicked(View view) {
        Map<String, String> params = new HashMap<>();
        params.put("enterpriseName", enterpriseName);
        new GeneralUtils(activity.getBaseContext()).startActivityWithFlags(activity, SettingsActivity.class, params, true);
    }

    /**
     * Null and "" both become "-", so every field shows a value.
     */
    private String valueOrDash(String text) {
        return TextUtils.isEmpty(text) ? "-" : text;
    }

    private void populateTlsInfo() {
        if (!TextUtils.isEmpty(sslType)) {
            // The type is matched case-insensitively, so "dtls" and "DTLS" both pick the DTLS
            // block.
            if (sslType.equalsIgnoreCase("DTLS")) {
                binding.title.setText(getString(R.string.dtls));
                binding.maxVersion.setText(valueOrDash(gateway.getDtls().getMaxVersion()));
                binding.minVersion.setText(valueOrDash(gateway.getDtls().getMinVersion()));
                binding.port.setText(valueOrDash(gateway.getDtls().getPort()));
                binding.ciphers.setText(valueOrDash(formatCipherSuites(gateway.getDtls().getCipherSuites())));
                binding.profileId.setText(valueOrDash(gateway.getDtls().getProfileId()));
            } else if (sslType.equalsIgnoreCase("TLS")) {
                binding.title.setText(getString(R.string.tls));
                binding.maxVersion.setText(valueOrDash(gateway.getTls().getMaxVersion()));
                binding.minVersion.setText(valueOrDash(gateway.getTls().getMinVersion()));
                binding.port.setText(valueOrDash(gateway.getTls().getPort()));
                binding.ciphers.setText(valueOrDash(formatCipherSuites(gateway.getTls().getCipherSuites())));
                binding.profileId.setText(valueOrDash(gateway.getTls().getProfileId()));
            }
        }
    }
}
