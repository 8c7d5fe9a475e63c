/*
 * Lists an enterprise's gateways and, when the enterprise allows custom gateways, offers a button
 * that opens SaseGatewayConfigActivity in add mode. onCreate reads the enterprise name and the
 * connected gateway name from the intent, wires the toolbar and add button, and binds to
 * VpnStateService. onResume reloads the sorted gateway list from EnterpriseDao each time the
 * screen returns, rebuilds the adapter and recomputes whether the add controls show. The service
 * binding lasts from onCreate to onDestroy, and the listener it registers is removed before
 * unbinding.
 */
package com.eltator.sase.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.connection.dao.EnterpriseDao;
import app.databinding.ActivitySaseGatewayBinding;
import app.ui.GatewayAdapter;

import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.entities.Gateway;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.EnterpriseLogoLoader;
import com.eltator.sase.utils.GeneralUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.strongswan.android.logic.VpnStateService;

public class SaseGatewayActivity extends BaseActivity implements VpnStateService.VpnStateListener {
    Enterprise enterprise;
    String enterpriseName;
    /**
     * Read once in onCreate from the enterprise's application control; it gates the add controls
     * in both onCreate and onResume.
     */
    boolean customGateway;
    EnterpriseDao enterpriseDao;
    /**
     * Null until the first onResume loads it, and showGatewayViews treats null differently from an
     * empty list.
     */
    List<Gateway> gateways;
    private ActivitySaseGatewayBinding binding;
    private Activity activity;
    private Context context;
    private VpnStateService vpnService;
    private String connectedGatewayName;
    /**
     * The binding completes asynchronously after bindService in onCreate, so vpnService stays null
     * until then and onDestroy checks it before unregistering.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            AppLogger.debug("SaseGatewayActivity", "onServiceConnected");
            VpnStateService.LocalBinder binder = (VpnStateService.LocalBinder) iBinder;
            vpnService = binder.getService();
            vpnService.registerListener(SaseGatewayActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            vpnService = null;
        }
    };

    /**
     * Counts the enterprise's own gateway list against maxGateway and passes at or below it, e.g.
     * 3 gateways with a maximum of 3 still pass.
     */
    private boolean isWithinGatewayLimit() {
        return enterprise.getGateways().getGatewayList().size() <= enterprise.getApplicationControl().getMaxGateway();
    }

    private void hideGatewayViews() {
        binding.gatewaysLabel.setVisibility(View.GONE);
        binding.addGatewayButton.setVisibility(View.GONE);
    }

    private void showGatewayViews() {
        // The label is hidden only for a loaded but empty list; in onCreate the list is still
        // null, so the label shows until onResume decides.
        if(null != gateways && gateways.isEmpty()) {
            binding.gatewaysLabel.setVisibility(View.GONE);
        } else {
            binding.gatewaysLabel.setVisibility(View.VISIBLE);
        }
        binding.addGatewayButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySaseGatewayBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        activity = SaseGatewayActivity.this;
        context = SaseGatewayActivity.this;

        enterpriseName = getIntent().getStringExtra("enterpriseName");
        connectedGatewayName = getIntent().getStringExtra("connected_gateway_name");

        enterprise = getEnterprise(enterpriseName);

        EnterpriseLogoLoader.showEnterpriseLogo(context, enterprise, binding.toolbar.logo);

        enterpriseDao = new EnterpriseDao(context);
        customGateway = enterprise.getApplicationControl().isCustomGateway();

        binding.toolbar.settingsButton.setEnabled(true);
        binding.toolbar.settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new GeneralUtils(activity.getBaseContext()).startActivityWithFlags(activity, SettingsActivity.class, null, true);
            }
        });

        // Adding a gateway is only offered while the enterprise is within its gateway limit.
        if (customGateway && isWithinGatewayLimit()) {
            showGatewayViews();
            binding.addGatewayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Map<String, String> props = new HashMap<>();
                    props.put("enterpriseName", enterpriseName);
                    props.put("add_connection", "add_connection");

                    new GeneralUtils(activity.getBaseContext()).startActivityWithFlags(activity, SaseGatewayConfigActivity.class, props, true);
                }
            });
        } else {
            hideGatewayViews();
        }


        binding.toolbar.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        bindService(new Intent(this, VpnStateService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if (vpnService != null) {
            vpnService.unregisterListener(this);
        }
        // Unbinding runs whether or not onServiceConnected fired, because bindService was always
        // called in onCreate.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        gateways = enterpriseDao.getSortedGateways(enterpriseName);
        // A new adapter is built on each resume so gateways added, edited or deleted in the config
        // screen appear; connectedGatewayName comes from the launching intent and is not refreshed
        // here.
        GatewayAdapter adapter = new GatewayAdapter(gateways, enterpriseName, activity, GeneralUtils.isVersionAboveOne(enterprise), connectedGatewayName);
        binding.gatewayList.setHasFixedSize(true);
        binding.gatewayList.setLayoutManager(new LinearLayoutManager(this));
        binding.gatewayList.setAdapter(adapter);
        // This runs after onCreate and on every return, so it decides the visibility that remains:
        // with a maximum of 3, two saved gateways leave the add button showing and three hide it.
        if(!customGateway || gateways.size() >= enterprise.getApplicationControl().getMaxGateway()) {
            hideGatewayViews();
        } else {
            showGatewayViews();
        }
        // With no gateways and no way to add one, the screen has nothing to offer and closes
        // itself.
        if(gateways.isEmpty() && !customGateway) {
            onBackPressed();
        }

    }

    /**
     * Required by VpnStateListener; VPN state changes reach this screen but cause no update.
     */
    @Override
    public void stateChanged() {

    }
}
