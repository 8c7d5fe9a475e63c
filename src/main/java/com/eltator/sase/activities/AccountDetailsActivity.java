/*
 * Shows one enterprise's account details, chosen by the "enterpriseName" intent extra. The
 * username and password are shown read-only, and Save starts disabled. The remember-credential
 * switch persists the enterprise as soon as it changes. The other rows open related screens and
 * pass the same enterprise name along. The activity binds to VpnStateService and registers as its
 * listener. Once bound, it locks the switch if this enterprise owns the current connection. It
 * stops listening in onPause and unbinds in onDestroy.
 */
package com.eltator.sase.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.verizon.trustedconnection.R;
import com.eltator.sase.enums.DialogType;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.DialogHelper;
import com.eltator.sase.utils.DotPasswordTransformation;
import com.eltator.sase.utils.EnterpriseLogoLoader;
import com.eltator.sase.utils.GeneralUtils;

import app.connection.dao.ConnectionDao;
import app.connection.dao.EnterpriseDao;
import app.databinding.AccountDetailsBinding;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.strongswan.android.logic.VpnStateService;

public class AccountDetailsActivity extends BaseActivity implements VpnStateService.VpnStateListener {
   private AccountDetailsBinding binding;
   private Activity activity;
   private Context context;
   /**
    * Null until onServiceConnected and again after onServiceDisconnected; every use below checks
    * for null first.
    */
   private VpnStateService vpnService;
   String enterpriseName;
   Intent intent;
   EnterpriseDao enterpriseRepository;
   Enterprise enterprise;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      binding = AccountDetailsBinding.inflate(getLayoutInflater());
      View view = binding.getRoot();
      setContentView(view);
      activity = this;
      context = this;
      intent = getIntent();
      enterpriseName = intent.getStringExtra("enterpriseName");
      enterpriseRepository = new EnterpriseDao(context);
      // The lines below read the application control and the user without null checks, so this
      // lookup must yield a fully populated enterprise.
      enterprise = getEnterprise(enterpriseName);
      EnterpriseLogoLoader.loadLogoUrl(context, enterprise.getApplicationControl().getLogoUrl(), binding.toolbar.logo);
      disableSaveButton();
      binding.usernameInput.setText(enterprise.getUser().getName());
      binding.usernameInput.setEnabled(false);
      binding.serverUrlText.setText(enterprise.getServerUrl());
      binding.passwordInput.setEnabled(false);
      binding.passwordInput.setText(enterprise.getUser().getPassword());
      // The toggle button is hidden just below, so the password stays masked.
      binding.passwordInput.setTransformationMethod(new DotPasswordTransformation());
      binding.passwordToggleButton.setVisibility(View.GONE);
      binding.passwordToggleButton.setOnClickListener(v -> {
         GeneralUtils.togglePasswordVisibility(binding.passwordToggleIcon, binding.passwordInput);
      });
      binding.rememberCredentialSwitch.setChecked(enterprise.getApplicationControl().isRememberCredential());
      // Changes are saved here at once, not through the Save button.
      binding.rememberCredentialSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
         enterprise.getApplicationControl().setRememberCredential(isChecked);
         // Turning the switch off wipes the stored password from both the model and the field; the
         // user null check skips this when no user is set.
         if (!isChecked && enterprise.getUser() != null) {
            enterprise.getUser().setPassword("");
            binding.passwordInput.setText("");
         }
         enterpriseRepository.saveEnterprise(enterprise);
         // A new one-shot Timer per toggle; after 500 ms its thread posts the dialog to the UI
         // thread, then cancels itself so the timer thread ends.
         Timer timer = new Timer();
         timer.schedule(new TimerTask() {
            @Override
            public void run() {
               runOnUiThread(() -> showSuccessDialog());
               timer.cancel();
            }
            private void showSuccessDialog() {
               // The delay lets the user leave the screen first, so the dialog is skipped once the
               // activity is finishing.
               if (!isFinishing()) {
                  new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), getString(R.string.updated_success), null, null, DialogType.SUCCESS);
               }
            }
         }, 500);
      });
      // When isEditGateway returns false, the remember switch is locked from the start, whatever
      // the connection state.
      if (!enterpriseRepository.isEditGateway(enterprise)) {
         disableCredentialFields();
      }
      binding.alwaysConnectedRow.setOnClickListener(v -> onAlwaysConnectedClick(v));
      binding.autoDisconnectRow.setOnClickListener(v -> {
         Map<String, String> data = new HashMap<>();
         data.put("enterpriseName", enterpriseName);
         new GeneralUtils(activity.getBaseContext()).startActivityWithFlags(activity, AutoDisconnectActivity.class, data, true);
      });
      // Map.of rejects null values, so this click throws if the extra was absent, unlike the
      // HashMap-based rows.
      findViewById(R.id.tunnel_monitoring_row).setOnClickListener(v -> new GeneralUtils(activity.getBaseContext()).startActivityWithFlags(activity, TunnelMonitoringActivity.class, Map.of("enterpriseName", enterpriseName), true));
      binding.toolbar.settingsButton.setOnClickListener(v -> onSettingsClick(v));
      binding.toolbar.backButton.setOnClickListener(v -> onBackClick(v));
      binding.closeButton.setOnClickListener(v -> onCloseClick(v));
      binding.saveButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            GeneralUtils.hideKeyboard(activity);
            DialogHelper dialogHelper = new DialogHelper(this);
            // Save asks for confirmation first; the result is handled in handleDialogResult.
            Dialog dialog = dialogHelper.createGeneralDialog(binding.getRoot().getContext(), getString(R.string.dialog_do_you_want_to_save), getString(R.string.all_yes_confirmation), getString(R.string.all_no));
            dialogHelper.setButtonClickListener(view -> handleDialogResult(dialog, view));
            if (!isFinishing()) {
               dialog.show();
            }
         }
         private void handleDialogResult(Dialog dialog, View view) {
            // Only the confirm button persists the enterprise and leaves; any other button just
            // closes the dialog.
            if (R.id.btn_done == view.getId()) {
               GeneralUtils.hideKeyboard(activity);
               enterpriseRepository.saveEnterprise(enterprise);
               onBackPressed();
            }
            if (!isFinishing()) {
               dialog.dismiss();
            }
         }
      });
      binding.contentLayout.setOnClickListener(v -> onKeyboardToggleClick(v));
      // Enabled only when application control exists, auto-disconnect is on and the interval is
      // positive; for example, an interval of 0 disables the row even with the flag on.
      if (enterprise.getApplicationControl() != null && enterprise.getApplicationControl().isAutoDisconnect() && enterprise.getApplicationControl().getAutoDisconnectInterval() > 0) {
         enableAutoDisconnectRow(binding.autoDisconnectRow, binding.autoDisconnectArrow, binding.autoDisconnectText);
      } else {
         disableAutoDisconnectRow(binding.autoDisconnectRow, binding.autoDisconnectArrow, binding.autoDisconnectText);
      }
      Intent intent = new Intent(this, VpnStateService.class);
      // BIND_AUTO_CREATE starts the service if needed; the connection callback below applies the
      // connection-based lock.
      this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
   }

   private void disableSaveButton() {
      binding.saveButton.setEnabled(false);
   }

   /**
    * INVISIBLE rather than GONE keeps the arrow's space, so the row layout does not shift between
    * states.
    */
   private void disableAutoDisconnectRow(RelativeLayout row, ImageView arrow, TextView label) {
      row.setEnabled(false);
      row.setClickable(false);
      arrow.setVisibility(View.INVISIBLE);
      label.setTextColor(context.getResources().getColor(R.color.disabled, getTheme()));
   }

   private void disableCredentialFields() {
      binding.rememberCredentialSwitch.setEnabled(false);
      binding.rememberCredentialSwitch.setClickable(false);
      binding.rememberCredentialLabel.setTextColor(context.getResources().getColor(R.color.disabled, getTheme()));
      binding.rememberCredentialLabel.setHintTextColor(context.getResources().getColor(R.color.disabled, getTheme()));
   }

   private void enableAutoDisconnectRow(RelativeLayout row, ImageView arrow, TextView label) {
      row.setEnabled(true);
      row.setClickable(true);
      arrow.setVisibility(View.VISIBLE);
      label.setTextColor(context.getResources().getColor(R.color.white, getTheme()));
   }

   @Override
   public void onDestroy() {
      // Unregister before unbinding, while the service reference is still valid; unbind runs
      // unconditionally to match the bind in onCreate.
      if (vpnService != null) {
         vpnService.unregisterListener(this);
      }
      unbindService(serviceConnection);
      DialogHelper.getInstance(this).releaseInstance();
      super.onDestroy();
   }

   @Override
   public void onPause() {
      super.onPause();
      // Registration happens only in onServiceConnected, so callbacks stay off after a pause and
      // resume until the service binds again.
      if (vpnService != null) {
         vpnService.unregisterListener(this);
      }
   }

   @Override
   protected void onResume() {
      GeneralUtils.hideKeyboard(this);
      super.onResume();
   }

   /**
    * Any error state counts as not connected, even if the state is CONNECTED; CONNECTING counts as
    * connected, so the lock also applies mid-handshake.
    */
   private boolean isVpnConnected() {
      AppLogger.debug("AccountDetailsActivity", "VPN: isConnected()");
      if (vpnService == null) {
         AppLogger.debug("AccountDetailsActivity", "VPN: mService null");
         return false;
      }

      if (vpnService.getErrorState() != VpnStateService.ErrorState.NO_ERROR) {
         return false;
      }

      return vpnService.getState() == VpnStateService.State.CONNECTED ||
          vpnService.getState() == VpnStateService.State.CONNECTING;
   }

   private void onAlwaysConnectedClick(View view) {
      Map<String, String> data = new HashMap<>();
      data.put("enterpriseName", enterpriseName);
      new GeneralUtils(activity.getBaseContext()).startActivityWithFlags(activity, AlwaysConnectedActivity.class, data, true);
   }


   private void onSettingsClick(View view) {
      Map<String, String> data1 = new HashMap<>();
      data1.put("enterpriseName", enterpriseName);
      new GeneralUtils(activity.getBaseContext()).startActivityWithFlags(activity, SettingsActivity.class, data1, true);
   }

   private void onBackClick(View view) {
      onBackPressed();
   }



   private void onCloseClick(View view) {
      onBackPressed();
   }

   private void onKeyboardToggleClick(View view) {
      GeneralUtils.hideKeyboard(activity);
   }

   // Lock the credential settings while this enterprise holds the active connection
   private void updateConnectionState() {
      // Runs only when the service binds; the match ignores case, so "Acme" and "acme" both lock
      // the switch.
      if(isVpnConnected() && vpnService != null) {
         ConnectionDao connectionDao = new ConnectionDao(context);
         if(connectionDao.getConnectionInfo("pref_current_connection_info").getEnterpriseName().equalsIgnoreCase(enterpriseName)) {
            disableCredentialFields();
         }
      }
   }

   private final ServiceConnection serviceConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         AppLogger.debug("AccountDetailsActivity", "onServiceConnected");
         // The cast holds only for a service running in this process that returns its LocalBinder.
         vpnService = ((VpnStateService.LocalBinder) service).getService();
         vpnService.registerListener(AccountDetailsActivity.this);
         updateConnectionState();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         vpnService = null;
      }
   };

   /**
    * Callbacks reach here while registered but change nothing on screen.
    */
   @Override
   public void stateChanged() {

   }
}
