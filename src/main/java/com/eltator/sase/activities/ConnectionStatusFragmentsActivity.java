/*
 * Tablet form of the connection status screen. It has the same header with enterprise, group and
 * gateway names and a running timer, plus two tabs that swap ConnectionStatusFragment and
 * TrafficStatsFragment in main_layout. The details tab is active at start. Each tab's arrow
 * rotation records which tab is active: 90 marks the inactive tab and 270 the active one, and a
 * tap swaps the fragment only when that tab's own arrow is at 90.
 */
package com.eltator.sase.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Chronometer;

import app.connection.dao.ConnectionDao;
import app.databinding.ConnectionStatusTabletBinding;
import app.ui2.ConnectionStatusFragment;
import app.ui2.TrafficStatsFragment;
import com.verizon.trustedconnection.R;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.utils.EnterpriseLogoLoader;
import com.eltator.sase.utils.GeneralUtils;

public class ConnectionStatusFragmentsActivity extends BaseActivity {

    private Context context;
    private ConnectionStatusTabletBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ConnectionStatusTabletBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        context = this;

        ConnectionInfo connectionInfo = new ConnectionDao(this).getConnectionInfo("pref_current_connection_info");
        // The header and timer are filled only when the stored connection names an enterprise and
        // a group or gateway; the tabs below are set up either way.
        if (!TextUtils.isEmpty(connectionInfo.getEnterpriseName()) && !TextUtils.isEmpty(connectionInfo.getGroupOrGatewayName())
                && !TextUtils.isEmpty(String.valueOf(connectionInfo.getStartTime()))) {
            binding.connectionHeaderTimer.connectionDetails.tvEnterpriseName.setText(connectionInfo.getEnterpriseName());

            if (connectionInfo.isGrouped()) {
                binding.connectionHeaderTimer.connectionDetails.groupLayout.setVisibility(View.VISIBLE);
                binding.connectionHeaderTimer.connectionDetails.tvGroupName.setText(connectionInfo.getGroupedGateway().getName());
            } else {
                binding.connectionHeaderTimer.connectionDetails.groupLayout.setVisibility(View.GONE);
            }
            binding.connectionHeaderTimer.connectionDetails.extraInfoLayout.setVisibility(View.GONE);

            binding.connectionHeaderTimer.connectionDetails.tvGatewayName.setText(connectionInfo.getGateway().getName());

            Enterprise enterprise = getEnterprise(connectionInfo.getEnterpriseName());
            EnterpriseLogoLoader.showEnterpriseLogo(context, enterprise, binding.header.logo);

            binding.connectionHeaderTimer.chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    // Each tick the text is overwritten with GeneralUtils.formatElapsedTime of the
                    // base; the base is the stored start time set just below.
                    chronometer.setText(GeneralUtils.formatElapsedTime(chronometer.getBase()));
                }
            });
            binding.connectionHeaderTimer.chronometer.setBase(connectionInfo.getStartTime());
            binding.connectionHeaderTimer.chronometer.start();
        }

        // Start state: the details label is in the accent color and the details fragment is loaded
        // into main_layout.
        binding.tvDetail.setTextColor(context.getResources().getColor(R.color.accent, getTheme()));
        ConnectionStatusFragment connectionStatusFragment = new ConnectionStatusFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.main_layout, connectionStatusFragment).commit();


        binding.rlDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label colors are reset on every tap, even when the details tab is already
                // active. Only the fragment swap below depends on the arrow.
                binding.tvDetail.setTextColor(context.getResources().getColor(R.color.accent, getTheme()));
                binding.tvStatistics.setTextColor(context.getResources().getColor(R.color.white, getTheme()));

                // An arrow at 90 means the details tab is not active. Turning it to 270 and the
                // statistics arrow back to 90 marks details as active, and a new
                // ConnectionStatusFragment replaces whatever is in main_layout. A second tap finds
                // the arrow at 270 and does nothing, so the fragment is not rebuilt.
                if (binding.ivArrowDetail.getRotation() == 90) {
                    binding.ivArrowDetail.setRotation(270);
                    binding.ivArrowStatistics.setRotation(90);

                    ConnectionStatusFragment connectionStatusFragment = new ConnectionStatusFragment();
                    getSupportFragmentManager().beginTransaction().replace(R.id.main_layout, connectionStatusFragment).commit();
                }
            }
        });


        binding.rlStatistics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors the details tab, except that the label colors also change only when the
                // tab actually switches. From the start state this swaps in TrafficStatsFragment,
                // and repeat taps are ignored while the arrow stays at 270.
                if (binding.ivArrowStatistics.getRotation() == 90) {
                    binding.ivArrowStatistics.setRotation(270);
                    binding.ivArrowDetail.setRotation(90);
                    binding.tvStatistics.setTextColor(context.getResources().getColor(R.color.accent, getTheme()));
                    binding.tvDetail.setTextColor(context.getResources().getColor(R.color.white, getTheme()));

                    TrafficStatsFragment trafficStatsFragment = new TrafficStatsFragment();
                    getSupportFragmentManager().beginTransaction().replace(R.id.main_layout, trafficStatsFragment).commit();
                }
            }
        });

        // Setup back button
        binding.header.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }
}
