/*
 * Shows an enterprise's auto-disconnect policy as a read-only toggle with its interval label.
 * onCreate finds the enterprise named by the "enterpriseName" intent extra, loads its logo and the
 * stored current connection, and wires the header buttons. It then sets the toggle in two passes:
 * the first checks it when auto-disconnect is on with a non-negative interval, and the disable
 * checks run after that, so they can override it. Whether always-on applies is worked out from the
 * enterprise's application control and is only logged.
 */
package com.eltator.sase.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import app.databinding.AutoDisconnectBinding;
import app.connection.dao.ConnectionDao;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.EnterpriseLogoLoader;
import com.eltator.sase.utils.GeneralUtils;

public class AutoDisconnectActivity extends BaseActivity
{
    private boolean alwaysOnEnabled;
    private AutoDisconnectBinding binding;
    String enterpriseName;
    Enterprise enterprise;
    private Activity activity;
    private Context context;

    ConnectionDao preferencesStore;
    com.eltator.sase.models.entities.ConnectionInfo connectionInfo;

    /**
     * Greys out and unchecks the toggle. Setting both enabled and clickable to false stops the
     * user from changing it.
     */
    private void disableAutoDisconnect()
    {
        AppLogger.debugAtLevel3("AutoDisconnectActivity", "Auto disconnect is disabled");
        binding.autoDisconnectToggle.setEnabled(false);
        binding.autoDisconnectToggle.setClickable(false);
        binding.autoDisconnectToggle.setChecked(false);
    }

    /**
     * Checks the toggle but leaves it disabled and not clickable, as the disable path does. The
     * screen therefore only reports the enterprise policy and never edits it.
     */
    private void enableAutoDisconnect()
    {
        AppLogger.debugAtLevel2("AutoDisconnectActivity", "Auto disconnect is enabled");
        binding.autoDisconnectToggle.setEnabled(false);
        binding.autoDisconnectToggle.setClickable(false);
        binding.autoDisconnectToggle.setChecked(true);
    }

    /**
     * Returns false when there is no enterprise or no application control. For an enterprise that
     * GeneralUtils.isVersionAboveOne accepts, always-on also needs a non-null always-connected
     * value; otherwise the isAlwaysOn flag alone decides.
     */
    private boolean isAlwaysOnEnabled()
    {
        boolean isEnabled = false;

        if(enterprise != null && enterprise.getApplicationControl() != null)
            isEnabled = GeneralUtils.isVersionAboveOne(enterprise) ? enterprise.getApplicationControl().isAlwaysOn() && enterprise.getApplicationControl().getAlwaysConnected() != null : enterprise.getApplicationControl().isAlwaysOn();

        return isEnabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        binding = AutoDisconnectBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        activity = this;
        context = this;
        enterpriseName = getIntent().getStringExtra("enterpriseName");
        enterprise = getEnterprise(enterpriseName);
        EnterpriseLogoLoader.showEnterpriseLogo(context,enterprise, binding.header.logo);

        preferencesStore = new ConnectionDao(context);
        connectionInfo = preferencesStore.getConnectionInfo("pref_current_connection_info");

        // Setup header view with logo and settings clicker
        binding.header.settingsButton.setEnabled(true);
        binding.header.settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GeneralUtils util = new GeneralUtils(activity.getBaseContext());
                util.startActivityWithFlags(activity, SettingsActivity.class, null, true);
            }
        });
        // Setup back button
        binding.header.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Must run after enterprise is assigned above, because the check reads that field.
        alwaysOnEnabled = isAlwaysOnEnabled();

        if(enterprise != null)
        {
            if(enterprise.getApplicationControl() != null && enterprise.getApplicationControl().isAutoDisconnect() && enterprise.getApplicationControl().getAutoDisconnectInterval() >= 0)
            {
                enableAutoDisconnect();
            }
            // Any non-negative interval is shown, zero included. An interval of 0 therefore reads
            // "0 mins" even though the block below then unchecks the toggle.
            if (enterprise.getApplicationControl() != null && enterprise.getApplicationControl().getAutoDisconnectInterval() >= 0)
            {
                binding.autoDisconnectIntervalLabel.setText(enterprise.getApplicationControl().getAutoDisconnectInterval() + " mins");
            }

            // Runs after enableAutoDisconnect so that it wins. With auto-disconnect on and an
            // interval of 0, the first check (>= 0) checks the toggle and this one (<= 0) unchecks
            // it again. An empty gateway list also forces the unchecked state.
            if(enterprise.getApplicationControl() == null
                    || (enterprise.getApplicationControl() != null && !enterprise.getApplicationControl().isAutoDisconnect())
                    || (enterprise.getApplicationControl().getAutoDisconnectInterval() <= 0)
                    || enterprise.getGateways().getGatewayList().isEmpty())
            {
                AppLogger.debug("AutoDisconnectActivity", "Disable Auto disconnect");
                disableAutoDisconnect();
            }
        }
        else
        {
            // No enterprise was found for the name, so the toggle is forced off and the interval
            // label keeps its layout text.
            AppLogger.debug("AutoDisconnectActivity", "Disable Auto disconnect");
            disableAutoDisconnect();
        }

        if(alwaysOnEnabled)
            AppLogger.debug("AutoDisconnectActivity", "Always ON enabled");
    }


}
