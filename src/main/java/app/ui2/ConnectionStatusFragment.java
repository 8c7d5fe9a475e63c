/*
 * Fills a connection-details screen from the saved current connection. It reads the stored
 * ConnectionInfo, looks up its enterprise and gateway, and writes tunnel type, authentication,
 * addresses, encryption, destination, ISP and active network kind into the inflated binding. All
 * of this happens once in onCreateView and nothing refreshes it, so the values are those at the
 * moment the view was built. When the saved connection lacks an enterprise or group/gateway name,
 * the layout is returned with whatever its views already hold.
 */
package app.ui2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.verizon.trustedconnection.R;
import com.eltator.sase.SaseApplication;
import com.eltator.sase.enums.ConnectionType;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.entities.Gateway;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.GeneralUtils;
import com.eltator.sase.utils.PreferenceStore;

import app.connection.dao.ConnectionDao;
import app.connection.dao.EnterpriseDao;
import app.databinding.ConnectionDetailBinding;

public class ConnectionStatusFragment extends Fragment {
  private ConnectionDetailBinding binding;
  private Context context;
  EnterpriseDao connectionRepository;
  protected PreferenceStore prefs;
  Gateway gateway;

  @Override
  public View onCreateView(
          LayoutInflater inflater, ViewGroup container,
          Bundle savedInstanceState) {

    binding = ConnectionDetailBinding.inflate(getLayoutInflater());
    FrameLayout root = binding.getRoot();
    context = getContext();
    connectionRepository = new EnterpriseDao(context);
    prefs = SaseApplication.getPreferenceStore();
    ConnectionDao connectionDao = new ConnectionDao(context);
    final ConnectionInfo connectionInfo = connectionDao.getConnectionInfo("pref_current_connection_info");

    // Runs only when the saved connection names an enterprise and a group or gateway; the start
    // time is tested through its string form.
    if (!TextUtils.isEmpty(connectionInfo.getEnterpriseName())
            && !TextUtils.isEmpty(connectionInfo.getGroupOrGatewayName()) && !TextUtils.isEmpty(String.valueOf(connectionInfo.getStartTime()))) {

      Enterprise enterprise = connectionRepository.getEnterprise(connectionInfo.getEnterpriseName());
      gateway = connectionInfo.getGateway();

      // The tunnel type is read once and reused for both the type label and the encryption branch
      // below, with DTLS and TLS matched case-insensitively.
      String currentTunnelType = connectionRepository.getCurrentTunnelType(connectionInfo);
      if (currentTunnelType != null && (currentTunnelType.equalsIgnoreCase(ConnectionType.DTLS.name()) || currentTunnelType.equalsIgnoreCase(ConnectionType.TLS.name()))) {
        binding.tvConnectionType.setText(currentTunnelType.toUpperCase());
      } else if (TextUtils.isEmpty(gateway.getIke().getVersion()) || gateway.getIke().getVersion().contains("unknown")) {
        binding.tvConnectionType.setText("IKEv2");
      } else {
        binding.tvConnectionType.setText(getString(R.string.ike) + gateway.getIke().getVersion());
      }
      if (!(TextUtils.isEmpty(gateway.getClientAuthType()))) {
        binding.tvAuthentication.setText(gateway.getClientAuthType().toUpperCase());
      }

      PreferenceStore preferenceStore = SaseApplication.getPreferenceStore();
      String privateIpAddress = preferenceStore.getString("private_ip", "");
      // Each time this screen is built, the private address is also copied from the "private_ip"
      // key to "pref_local_ip" in the same preference store.
      prefs.put("pref_local_ip", privateIpAddress);
      binding.tvMyPrivateIp.setText(privateIpAddress);
      GeneralUtils.alignTextByLayoutDirection(context, binding.tvMyPrivateIp);
      GeneralUtils.alignTextByLayoutDirection(context, binding.myLocalIp);

      binding.tvTunnelAddress.setText(GeneralUtils.getTunnelIp());
      GeneralUtils.alignTextByLayoutDirection(context, binding.tvTunnelAddress);

      if (currentTunnelType != null && (currentTunnelType.equalsIgnoreCase(ConnectionType.DTLS.name()) || currentTunnelType.equalsIgnoreCase(ConnectionType.TLS.name()))) {
        String encryption = "";
        if (prefs.contains("pref_ssl_vpn_cipher")) {
          // The SSL cipher preference is treated as five dash-separated fields: fields three and
          // four are joined by a dash and field five follows a colon, so "a-b-c-d-e" shows
          // "c-d:e". Any other field count leaves the text empty, and a missing preference shows
          // the fixed AES256:SHA384 text.
          final String[] parts = prefs.getString("pref_ssl_vpn_cipher", "").split("-");
          if (parts.length == 5) {
            encryption = parts[2] + "-" + parts[3] + ":" + parts[4];
          }
        } else {
          encryption = "AES256:SHA384";
        }
        binding.tvEncryption.setText(encryption);
      } else if (!TextUtils.isEmpty(gateway.getIpsec().getTransform())) {
        // Every "esp_" is removed and the remaining underscores become colons before upper-casing,
        // so "esp_aes256_sha256" shows "AES256:SHA256"; an empty transform leaves the view
        // unchanged.
        String encryption = gateway.getIpsec().getTransform().replace("esp_", "").replace("_", ":").toUpperCase();
        binding.tvEncryption.setText(encryption);
      }

      if (!TextUtils.isEmpty(gateway.getHost())) {
        binding.tvDestination.setText(gateway.getHost());
      }
      if (!TextUtils.isEmpty(enterprise.getIsp())) {
        binding.tvIsp.setText(enterprise.getIsp());
        GeneralUtils.alignTextByLayoutDirection(context, binding.isp);
      } else {
        // Without an ISP, both the row and its divider line are hidden rather than left blank.
        binding.llIsp.setVisibility(View.GONE);
        binding.lineIsp.setVisibility(View.GONE);
      }
      if (!TextUtils.isEmpty(enterprise.getPublicIp())) {
        binding.tvPublicIp.setText(enterprise.getPublicIp());
      }
      GeneralUtils.alignTextByLayoutDirection(context, binding.tvPublicIp);
      GeneralUtils.alignTextByLayoutDirection(context, binding.myPublicIp);
      // Get the ConnectivityManager
      ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

      // Get all networks
      Network[] networks = connectivityManager.getAllNetworks();

      // Networks are visited in the order getAllNetworks returns them, and a later Wi-Fi or mobile
      // network overwrites the label an earlier one set, so the last match wins; VPN networks are
      // only logged.
      for (Network network : networks) {
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
          AppLogger.debug("DetailsConnectionStatusFrag","Wi-Fi Network Info");
          binding.tvNetworkAdapter.setText(getString(R.string.wi_fi));
        }
        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
          AppLogger.debug("DetailsConnectionStatusFrag","Mobile Data Network Info");
          binding.tvNetworkAdapter.setText("Mobile Data");
        }
        GeneralUtils.alignTextByLayoutDirection(context, binding.tvNetworkAdapter);
        if (networkInfo.getType() == ConnectivityManager.TYPE_VPN) {
          AppLogger.debug("DetailsConnectionStatusFrag","VPN Network Info");
        }
      }
    }

    return root;
  }
}
