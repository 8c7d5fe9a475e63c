/*
 * Shows the advanced settings for one gateway of an enterprise, chosen by the "gateway_name" and
 * "enterpriseName" extras. The DTLS and TLS rows appear only when the gateway has a non-empty
 * tunnel priority list and the matching configuration. In that case, the tunnel rows are rebuilt
 * in priority order. Each row opens a detail screen and passes the gateway and enterprise names,
 * plus a key that tells the shared target screen which variant to show.
 */
package com.eltator.sase.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.verizon.trustedconnection.R;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.entities.Gateway;
import com.eltator.sase.utils.EnterpriseLogoLoader;
import com.eltator.sase.utils.GeneralUtils;

import app.connection.dao.EnterpriseDao;
import app.databinding.AdvancedSettingsBinding;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdvanceSettingsActivity extends BaseActivity {
   private AdvancedSettingsBinding binding;
   private Activity activity;
   private Context context;
   private Gateway gateway;
   String enterpriseName, gatewayName;
   EnterpriseDao enterpriseRepository;


   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      binding = AdvancedSettingsBinding.inflate(getLayoutInflater());
      View view = binding.getRoot();
      setContentView(view);

      activity = this;
      context = this;
      enterpriseName = getIntent().getStringExtra("enterpriseName");
      gatewayName = getIntent().getStringExtra("gateway_name");
      Enterprise enterprise = getEnterprise(enterpriseName);
      EnterpriseLogoLoader.showEnterpriseLogo(context, enterprise, binding.toolbar.logo);
      enterpriseRepository = new EnterpriseDao(context);
      // May be null; the check below then hides both the DTLS and TLS rows.
      gateway = enterpriseRepository.getGatewayByName(enterprise, gatewayName);
      binding.toolbar.settingsButton.setEnabled(true);
      binding.toolbar.settingsButton.setOnClickListener(v -> onOpenSettings(v));
      // Simulate a back key press
      binding.toolbar.backButton.setOnClickListener(v -> {
         // Sends both a down and an up event so the activity handles it as a complete back press.
         activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
         activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
      });
      binding.trafficSteeringRow.setOnClickListener(v -> onTrafficSteeringClick(v));
      binding.ikePhase1.setOnClickListener(v -> onIkePhaseClick(v));
      binding.ikePhase2.setOnClickListener(v -> onIpsecPhaseClick(v));
      // Requires the gateway, its tunnel order and a non-empty priority list; failing any of them
      // takes the else branch.
      if (gateway != null && gateway.getTunnelOrder() != null && gateway.getTunnelOrder().getTunnelPriorityList() != null && gateway.getTunnelOrder().getTunnelPriorityList().size() > 0) {
         if (gateway.getDtls() != null) {
            binding.dtlsRow.setVisibility(View.VISIBLE);
            binding.dtlsDivider.setVisibility(View.VISIBLE);
            binding.dtlsRow.setOnClickListener(v -> onDtlsClick(v));
         } else {
            binding.dtlsDivider.setVisibility(View.GONE);
            binding.dtlsRow.setVisibility(View.GONE);
         }
         if (gateway.getTls() != null) {
            binding.tlsRow.setVisibility(View.VISIBLE);
            binding.tlsDivider.setVisibility(View.VISIBLE);
            binding.tlsRow.setOnClickListener(v -> onTlsClick(v));
         } else {
            binding.tlsDivider.setVisibility(View.GONE);
            binding.tlsRow.setVisibility(View.GONE);
         }
         // Rebuild the tunnel rows in the gateway's priority order
         binding.tunnelOrderLayout.removeAllViews();
         List<String> tunnelList = gateway.getTunnelOrder().getTunnelPriorityList();
         for (String s : tunnelList) {
            if (s.equalsIgnoreCase(getString(R.string.dtls))) {
               binding.tunnelOrderLayout.addView(binding.llDtls);
            } else if (s.equalsIgnoreCase(getString(R.string.tls))) {
               binding.tunnelOrderLayout.addView(binding.llTls);
            } else if (s.equalsIgnoreCase(getString(R.string.ipsec))) {
               binding.tunnelOrderLayout.addView(binding.llIpsec);
            }
         }
         // Traffic steering always comes last, after the prioritized tunnels.
         binding.tunnelOrderLayout.addView(binding.trafficSteeringRow);
      } else {
         // The tunnel container keeps its inflated layout here, since only the DTLS and TLS rows
         // are hidden.
         binding.dtlsDivider.setVisibility(View.GONE);
         binding.dtlsRow.setVisibility(View.GONE);
         binding.tlsDivider.setVisibility(View.GONE);
         binding.tlsRow.setVisibility(View.GONE);
      }
   }


   private void onOpenSettings(View view) {
      Map<String, String> data = new HashMap<>();
      data.put("enterpriseName", enterpriseName);
      // Only this launch passes the flag option; the detail screens below use plain startActivity.
      new GeneralUtils(activity.getBaseContext()).startActivityWithFlags(activity, SettingsActivity.class, data, true);
   }

   private void onTrafficSteeringClick(View view) {
      Map<String, String> data = new HashMap<>();
      data.put("gateway_name", gatewayName);
      data.put("enterpriseName", enterpriseName);
      new GeneralUtils(activity.getBaseContext()).startActivity(activity, TrafficSteeringActivity.class, data);
   }

   private void onIkePhaseClick(View view) {
      Map<String, String> data = new HashMap<>();
      // IKE and IPsec share one screen, and this value chooses the phase shown.
      data.put("ike_phase", "IKE");
      data.put("gateway_name", gatewayName);
      data.put("enterpriseName", enterpriseName);
      new GeneralUtils(activity.getBaseContext()).startActivity(activity, IKEPhaseSettingActivity.class, data);
   }

   private void onIpsecPhaseClick(View view) {
      Map<String, String> data = new HashMap<>();
      data.put("ike_phase", "IPSec");
      data.put("gateway_name", gatewayName);
      data.put("enterpriseName", enterpriseName);
      new GeneralUtils(activity.getBaseContext()).startActivity(activity, IKEPhaseSettingActivity.class, data);
   }

   private void onDtlsClick(View view) {
      Map<String, String> data = new HashMap<>();
      // DTLS and TLS share one screen, and "ssl_type" chooses the variant.
      data.put("ssl_type", "DTLS");
      data.put("gateway_name", gatewayName);
      data.put("enterpriseName", enterpriseName);
      new GeneralUtils(activity.getBaseContext()).startActivity(activity, DtlsTlsInfoActivity.class, data);
   }

   private void onTlsClick(View view) {
      Map<String, String> data = new HashMap<>();
      data.put("ssl_type", "TLS");
      data.put("gateway_name", gatewayName);
      data.put("enterpriseName", enterpriseName);
      new GeneralUtils(activity.getBaseContext()).startActivity(activity, DtlsTlsInfoActivity.class, data);

   }
}
