/*
 * Shows the technical details of the current VPN connection under the same timer header as the
 * status screen: tunnel type, authentication, private, tunnel and public IPs, cipher, destination,
 * ISP and network adapter. Values come from the stored current connection info, the enterprise DAO
 * and shared preferences, and a few are written back to preferences. Like the status screen, it
 * binds to VpnStateService and closes when the tunnel reaches DISCONNECTING or DISABLED.
 */
package com.eltator.sase.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.Chronometer;

import app.connection.dao.ConnectionDao;
import app.connection.dao.EnterpriseDao;
import app.databinding.DetailsConnectionStatusBinding;
import com.verizon.trustedconnection.R;
import com.eltator.sase.SaseApplication;
import com.eltator.sase.enums.ConnectionType;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.entities.Gateway;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.EnterpriseLogoLoader;
import com.eltator.sase.utils.GeneralUtils;

import org.strongswan.android.logic.VpnStateService;

public class DetailsConnectionStatusActivity
        extends BaseActivity
        implements org.strongswan.android.logic.VpnStateService.VpnStateListener {

    private Activity activity;
    private DetailsConnectionStatusBinding binding;
    private Context context;
    private VpnStateService vpnStateService;
    /**
     * Gateway of the current connection; its IKE, IPsec, host and auth fields feed several rows
     * below.
     */
    Gateway gateway;

    /**
     * vpnStateService is set when the bind completes and cleared on disconnect; this activity
     * registers as its listener only once bound.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AppLogger.debug("DetailsConnectionStatus", "onServiceConnected");
            vpnStateService = ((VpnStateService.LocalBinder) service).getService();
            vpnStateService.registerListener(DetailsConnectionStatusActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppLogger.debug("DetailsConnectionStatus", "onServiceDisconnected");
            vpnStateService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DetailsConnectionStatusBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        activity = this;
        context = this;
        // Assigned before use, because getCurrentTunnelType below reads enterpriseDao.
        enterpriseDao = new EnterpriseDao(this);

        ConnectionDao preferenceDao = new ConnectionDao(context);
        com.eltator.sase.models.entities.ConnectionInfo connectionInfo = preferenceDao.getConnectionInfo("pref_current_connection_info");

        // Every detail row is filled only when the stored connection names an enterprise and a
        // group or gateway; otherwise the rows keep their layout defaults.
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
                    chronometer.setText(GeneralUtils.formatElapsedTime(chronometer.getBase()));
                }
            });
            binding.connectionHeaderTimer.chronometer.setBase(connectionInfo.getStartTime());
            binding.connectionHeaderTimer.chronometer.start();

            // Get enterprise data
            Enterprise enterpriseDetails = getEnterpriseDao().getEnterprise(connectionInfo.getEnterpriseName());
            gateway = connectionInfo.getGateway();
            String protocol = enterpriseDao.getCurrentTunnelType(connectionInfo);
            // DTLS or TLS, in any case, is shown upper-cased. Otherwise the IKE version is
            // appended to the ike string when it is set and does not contain "unknown", so version
            // "2" gives that string followed by 2. If neither applies, the label falls back to
            // "IKEv2".
            if (protocol != null && (protocol.equalsIgnoreCase(ConnectionType.DTLS.name()) || protocol.equalsIgnoreCase(ConnectionType.TLS.name())))
                binding.tvConnectionType.setText(protocol.toUpperCase());
            else if (!TextUtils.isEmpty(gateway.getIke().getVersion()) && !gateway.getIke().getVersion().contains("unknown")) {
                binding.tvConnectionType.setText(getString(R.string.ike) + gateway.getIke().getVersion());
            } else
                binding.tvConnectionType.setText("IKEv2");
            if (!TextUtils.isEmpty(gateway.getClientAuthType()))
                binding.tvAuthentication.setText(gateway.getClientAuthType().toUpperCase());

            // Private IP

            String privateIp = SaseApplication.getPreferenceStore().getString("private_ip", "");
            // The private IP is copied to "pref_local_ip". With no stored value, both that key and
            // the label get an empty string.
            sharedPreferencesManager.put("pref_local_ip", privateIp);
            binding.tvMyPrivateIp.setText(privateIp);
            GeneralUtils.alignTextByLayoutDirection(context, binding.tvMyPrivateIp);
            GeneralUtils.alignTextByLayoutDirection(context, binding.myLocalIp);

            // Tunnel IP
            binding.tvTunnelAddress.setText(GeneralUtils.getTunnelIp());
            GeneralUtils.alignTextByLayoutDirection(context, binding.tvTunnelAddress);

            // Encryption algorithm
            if (protocol != null && (protocol.equalsIgnoreCase(ConnectionType.DTLS.name()) || protocol.equalsIgnoreCase(ConnectionType.TLS.name()))) {
                String sslCipher = "AES256:SHA384"; // Default
                if (sharedPreferencesManager.contains("pref_ssl_vpn_cipher")) {
                    sslCipher = sharedPreferencesManager.getString("pref_ssl_vpn_cipher", "");
                    // A stored cipher must split into exactly five parts on "-", and the last
                    // three are kept: "A-B-AES256-GCM-SHA384" becomes "AES256-GCM:SHA384". Any
                    // other count, including an empty stored value, shows an empty string rather
                    // than the default.
                    String[] sslCipherList = sslCipher.split("-");
                    if (sslCipherList.length == 5)
                        sslCipher = sslCipherList[2] + "-" + sslCipherList[3] + ":" + sslCipherList[4];
                    else
                        sslCipher = "";
                }
                binding.tvEncryption.setText(sslCipher);
            } else
            if (!TextUtils.isEmpty(gateway.getIpsec().getTransform())) {
                binding.tvEncryption.setText(gateway.getIpsec().getTransform()
                        .replace("esp_", "")
                        .replace("_", ":").toUpperCase());
            }

            // Gateway
            if (!TextUtils.isEmpty(connectionInfo.getGatewayFqdn()))
                binding.tvDestination.setText(connectionInfo.getGatewayFqdn());
            else if (!TextUtils.isEmpty(gateway.getHost()))
                binding.tvDestination.setText(gateway.getHost());

            // ISP
            if (!TextUtils.isEmpty(enterpriseDetails.getIsp())) {
                binding.tvIsp.setText(enterpriseDetails.getIsp());
                GeneralUtils.alignTextByLayoutDirection(context, binding.isp);
            } else {
                binding.llIsp.setVisibility(View.GONE);
                binding.lineIsp.setVisibility(View.GONE);
            }

            // Public IP
            if (!TextUtils.isEmpty(enterpriseDetails.getPublicIp())) {
                binding.tvPublicIp.setText(enterpriseDetails.getPublicIp());
            }
            GeneralUtils.alignTextByLayoutDirection(context, binding.tvPublicIp);
            GeneralUtils.alignTextByLayoutDirection(context, binding.myPublicIp);

            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networks = connectivityManager.getAllNetworks();
            // Networks are checked in order, and a later Wi-Fi or mobile network overwrites the
            // label set by an earlier one, so with both present the last one listed wins. Each
            // match is also stored under "pref_network_type". VPN networks are only logged.
            for (Network network : networks) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    AppLogger.debug("DetailsConnectionStatus", "Wi-Fi Network Info");
                    binding.tvNetworkAdapter.setText(getString(R.string.wi_fi));
                    sharedPreferencesManager.put("pref_network_type", getString(R.string.wi_fi));
                }
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    AppLogger.debug("DetailsConnectionStatus", "Mobile Data Network Info");

                    binding.tvNetworkAdapter.setText("Mobile Data");
                    sharedPreferencesManager.put("pref_network_type", "Mobile Data");
                }
                GeneralUtils.alignTextByLayoutDirection(context, binding.tvNetworkAdapter);

                if (networkInfo.getType() == ConnectivityManager.TYPE_VPN) {
                    AppLogger.debug("DetailsConnectionStatus", "VPN Network Info");
                }
            }

            // If no Wi-Fi or mobile network was found, the last stored network type is shown
            // instead. That value is empty if none was ever stored.
            if (binding.tvNetworkAdapter.getText().toString().isEmpty()) {
                binding.tvNetworkAdapter.setText(sharedPreferencesManager.getString("pref_network_type", ""));
            }

        }

        // Setup header view
        binding.header.settingsButton.setEnabled(true);
        binding.header.settingsButton.setImageDrawable(getDrawable(R.drawable.ic_network_bars));
        // Hidden with INVISIBLE, so the header button keeps its space but is not shown.
        binding.header.settingsButton.setVisibility(View.INVISIBLE);

        // Setup back button
        binding.header.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        Intent serviceIntent = new Intent(this, org.strongswan.android.logic.VpnStateService.class);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Skips unregistering when the bind never completed or the service has disconnected; the
        // binding from onCreate is still released.
        if (vpnStateService != null) {
            vpnStateService.unregisterListener(this);
        }
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public void stateChanged() {
        AppLogger.debug("DetailsConnectionStatus", "StateChanged: " + vpnStateService.getState());
        // Closes the screen once the tunnel is disconnecting or disabled, so it does not show
        // details of an ended connection.
        if (vpnStateService.getState() == VpnStateService.State.DISCONNECTING || vpnStateService.getState() == VpnStateService.State.DISABLED)
            finish();
    }
}
