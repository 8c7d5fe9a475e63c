/*
 * Lets a user view and edit one gateway's phase 1 (IKE) or phase 2 (IPsec) proposal: key lifetime,
 * Diffie-Hellman group, encryption and integrity algorithm. onCreate reads the phase, gateway and
 * enterprise names from the launching intent, loads the gateway's stored proposal into shared
 * fields and the form, and wires the click handlers. onResume builds the two algorithm spinners
 * and preselects the stored values. The form is made read-only when the enterprise does not allow
 * gateway edits, or when the bound VpnStateService reports a live tunnel through this same
 * gateway. Submit validates the shared fields and writes them back through enterpriseDao.
 */
package com.eltator.sase.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioButton;

import com.verizon.trustedconnection.R;
import com.eltator.sase.enums.DialogType;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.entities.Gateway;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.DialogHelper;
import com.eltator.sase.utils.EnterpriseLogoLoader;
import com.eltator.sase.utils.GeneralUtils;

import app.ui.LogSpinnerAdapter;

import app.databinding.IkePhaseSettingsBinding;

import app.connection.dao.ConnectionDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.strongswan.android.logic.VpnStateService;

public class IKEPhaseSettingActivity extends BaseActivity implements VpnStateService.VpnStateListener {

  private Activity activity;
  private Context context;
  private IkePhaseSettingsBinding binding;
  String ikePhase;
  String gatewayName;
  String enterpriseName;
  Enterprise enterprise;
  Gateway gateway;
  List<String> encryptionAlgos;
  List<String> integrityAlgos;

  // DH group values, in the same order as the radio buttons
  int[] buttonIds = {1, 2, 5, 14, 15, 16, 17, 18, 19, 20};
  /**
   * Filled in onCreate from the layout, so that index i holds the radio button for DH group
   * buttonIds[i].
   */
  RadioButton[] buttons = new RadioButton[buttonIds.length];
  /**
   * Maps a DH group number to its radio button, for example 14 to radio14, so the stored group can
   * be preselected.
   */
  Map<Integer, RadioButton> buttonMap = new HashMap<>();
  /**
   * Defaults used when the gateway has no stored proposal for this phase; the radio, spinner and
   * save code all read and write these shared fields.
   */
  String keyLifetime = "34560";
  String dHGroup = "2";
  /**
   * Encryption and integrity stay empty until a stored proposal is loaded or a spinner item is
   * chosen; while either is empty, validateInputs fails.
   */
  String encryption = "";
  String integrity = "";

  /**
   * Set by mConnection once the service is bound; null before that and after a disconnect.
   */
  private VpnStateService mService;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    binding = IkePhaseSettingsBinding.inflate(getLayoutInflater());
    setContentView(binding.getRoot());
    activity = this;
    context = this;
    // The order here must match buttonIds, or a button would be linked to the wrong DH group.
    buttons[0] = binding.dhgroupItems.radio1;
    buttons[1] = binding.dhgroupItems.radio2;
    buttons[2] = binding.dhgroupItems.radio5;
    buttons[3] = binding.dhgroupItems.radio14;
    buttons[4] = binding.dhgroupItems.radio15;
    buttons[5] = binding.dhgroupItems.radio16;
    buttons[6] = binding.dhgroupItems.radio17;
    buttons[7] = binding.dhgroupItems.radio18;
    buttons[8] = binding.dhgroupItems.radio19;
    buttons[9] = binding.dhgroupItems.radio20;

    for (int i = 0; i < buttonIds.length; i++) {
      buttonMap.put(buttonIds[i], buttons[i]);
    }

    // get data from intent
    ikePhase = getIntent().getStringExtra("ike_phase");
    gatewayName = getIntent().getStringExtra("gateway_name");
    enterpriseName = getIntent().getStringExtra("enterpriseName");
    enterprise = getEnterprise(enterpriseName);

    EnterpriseLogoLoader.showEnterpriseLogo(context, enterprise, binding.header.logo);

    // fetch the Gateway object
    gateway = enterpriseDao.getGatewayByName(enterprise, gatewayName);

    if (ikePhase != null) {
      if (ikePhase.equals("IKE")) {
        binding.ctvPhase.setText(R.string.ike_phase_1_proposal);
        if (gateway.getIke() != null) {
          keyLifetime = gateway.getIke().getLifetime();
          // Stored values are split by position: a pfs group "mod14" gives "14", and a phase 1
          // transform such as "aes256_sha256" gives encryption "aes256" and integrity "sha256".
          dHGroup = gateway.getIke().getPfsGroup().split("mod")[1];
          encryption = gateway.getIke().getTransform().split("_")[0];
          integrity = gateway.getIke().getTransform().split("_")[1];
        }
        binding.llDpd.setVisibility(View.VISIBLE);
      } else {
        binding.ctvPhase.setText(R.string.ike_phase_2_proposal);
        if (gateway.getIpsec() != null) {
          keyLifetime = gateway.getIpsec().getLifetime();
          dHGroup = gateway.getIpsec().getPfsGroup().split("mod")[1];
          // Phase 2 transforms carry one extra leading part, so fields 1 and 2 are used;
          // "a_aes128_sha1" gives "aes128" and "sha1".
          encryption = gateway.getIpsec().getTransform().split("_")[1];
          integrity = gateway.getIpsec().getTransform().split("_")[2];
        }
        binding.llDpd.setVisibility(View.GONE);
      }
    }

    binding.etKeyLife.setText(keyLifetime);

    // select the radio button of the current DH group
    if (buttonMap != null && buttonMap.get(Integer.parseInt(dHGroup)) != null) {
      selectRadio(buttonMap.get(Integer.parseInt(dHGroup)).getId());
    } else {
      AppLogger.error("IKEPhaseSettingActivity", "radioButtonValueMap.get(Integer.parseInt(dHGroup)) is NULL");
    }

    // Names shown in the spinners; onResume matches stored values case-insensitively, and
    // saveSettings lowercases the transform, so "AES256" is saved as "aes256".
    encryptionAlgos = new ArrayList<>();
    encryptionAlgos.add("3DES");
    encryptionAlgos.add("AES128");
    encryptionAlgos.add("AES256");
    integrityAlgos = new ArrayList<>();
    integrityAlgos.add("SHA1");
    integrityAlgos.add("MD5");
    integrityAlgos.add("SHA256");
    integrityAlgos.add("SHA384");
    integrityAlgos.add("SHA512");

    // enable hamburger icon
    binding.header.settingsButton.setEnabled(true);

    // An enterprise that does not allow gateway edits gets a read-only form, whatever the VPN
    // state.
    if (!enterpriseDao.isEditGateway(enterprise)) {

      disableFields();
    }

    // on clicking hamburger icon
    binding.header.settingsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Map<String, String> extras = new HashMap<>();
        extras.put("enterpriseName", enterpriseName);

        GeneralUtils converter = new GeneralUtils(activity.getBaseContext());
        converter.startActivityWithFlags(activity, SettingsActivity.class, extras, true);
      }
    });

    // on clicking back button
    binding.header.backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        GeneralUtils.hideKeyboard(activity);
        onBackPressed();
      }
    });

    // on clicking anywhere outside text fields in layout
    binding.llRoot.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        GeneralUtils.hideKeyboard(activity);
      }
    });

    // on clicking cancel button
    binding.tvCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        GeneralUtils.hideKeyboard(activity);
        onBackPressed();
      }
    });

    // on clicking update button
    binding.tvSubmit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        GeneralUtils.hideKeyboard(activity);
        if (validateInputs()) {
          saveSettings();
        } else {
          DialogHelper dialogHelper = new DialogHelper(this);
          dialogHelper.showDialog(
              activity, binding.getRoot().getContext(), getString(R.string.invalid_input), null, null,
              DialogType.ERROR);
        }
      }
    });

    // on clicking anywhere inside layout except views
    binding.llRoot.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        GeneralUtils.hideKeyboard(activity);
      }
    });

    binding.svForm.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        GeneralUtils.hideKeyboard(activity);
      }
    });

    binding.llForm.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        GeneralUtils.hideKeyboard(activity);
      }
    });

    // Adjust screen on focus change of keyLifetime EditText
    binding.etKeyLife.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          binding.svForm.scrollTo(0, binding.viewEnd.getBottom());
        }
      }
    });

    // Binding completes asynchronously, so the check for a connected gateway runs later from
    // onServiceConnected, after the form is already set up.
    bindService(new Intent(this, VpnStateService.class), mConnection, Context.BIND_AUTO_CREATE);

    // Each radio button routes through selectRadio, which keeps exactly one button checked and
    // updates dHGroup.
    for (int i = 0; i < buttonIds.length; i++) {
      buttons[i].setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          GeneralUtils.hideKeyboard(activity);
          selectRadio(v.getId());
        }
      });
    }
  }

  /**
   * On connect, keeps the service, registers this activity as listener and applies the
   * connected-state check once.
   */
  private final ServiceConnection mConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      AppLogger.debug("IKEPhaseSettingActivity", "onServiceConnected");
      mService = ((VpnStateService.LocalBinder) service).getService();
      mService.registerListener(IKEPhaseSettingActivity.this);
      applyConnectedState();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      mService = null;
    }
  };

  /**
   * The listener is removed before unbinding, so the service keeps no reference to the destroyed
   * activity.
   */
  @Override
  public void onDestroy() {
    if (mService != null) {
      mService.unregisterListener(this);
    }
    unbindService(mConnection);

    DialogHelper.getInstance(IKEPhaseSettingActivity.this).releaseInstance();
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
    if (mService != null) {
      mService.unregisterListener(this);
    }
  }

  /**
   * Empty, so the form reflects the VPN state only as it was when the service connected.
   */
  @Override
  public void stateChanged() {}

  /**
   * Greys out and disables every input and the update button; nothing re-enables them while the
   * activity lives.
   */
  private void disableFields() {
    // disable DH Group fields
    for (int i = 0; i < buttons.length; i++) {
      buttons[i].setEnabled(false);
      buttons[i].setClickable(false);
    }

    // disable SA LifeTime
    binding.etKeyLife.setEnabled(false);
    binding.etKeyLife.setTextColor(context.getResources().getColor(R.color.disabled, getTheme()));
    binding.etKeyLife.setHintTextColor(context.getResources().getColor(R.color.disabled, getTheme()));

    // disable DPD selection
    binding.radioDpd.setEnabled(false);
    binding.radioDpd.setClickable(false);

    // disable dropdown fields
    binding.encryptionSpinner.setEnabled(false);
    binding.integritySpinner.setEnabled(false);
    binding.ivArrowEncryption.setEnabled(false);
    binding.ivArrowIntegrity.setEnabled(false);

    binding.llEncryptionSpinner.setEnabled(false);
    binding.llIntegritySpinner.setEnabled(false);

    // disable update button
    binding.tvSubmit.setEnabled(false);
    binding.tvSubmit.setTextColor(getResources().getColor(R.color.disabled, getTheme()));
  }

  /**
   * True only when the service is bound, reports no error and is CONNECTED or CONNECTING; a tunnel
   * in an error state counts as not connected.
   */
  private boolean isVpnConnected() {
    AppLogger.debug("IKEPhaseSettingActivity", "VPN: isConnected()");
    if (mService == null) {
      AppLogger.debug("IKEPhaseSettingActivity", "VPN: mService null");
      return false;
    }

    if (mService.getErrorState() != VpnStateService.ErrorState.NO_ERROR) {
      return false;
    }

    return (mService.getState() == VpnStateService.State.CONNECTED
        || mService.getState() == VpnStateService.State.CONNECTING);
  }

  /**
   * Checks only for empty values; the lifetime text is not checked for being numeric here.
   */
  private boolean validateInputs() {
    // All mandatory fields are checked here.
    if (TextUtils.isEmpty(binding.etKeyLife.getText())
        || TextUtils.isEmpty(dHGroup)
        || TextUtils.isEmpty(integrity)
        || TextUtils.isEmpty(encryption)) {
      return false;
    }
    return true;
  }

  private void openEncryptionSpinner(View view) {
    binding.encryptionSpinner.performClick();
  }

  private void openIntegritySpinner(View view) {
    binding.integritySpinner.performClick();
  }

  /**
   * Reads the saved current connection and locks the form only when both the enterprise and
   * gateway names match, ignoring case, so a tunnel using a different gateway leaves it editable.
   */
  private void applyConnectedState() {

    if (isVpnConnected() && mService != null) {

      ConnectionDao connectionDao = new ConnectionDao(context);
      ConnectionInfo connectionInfo = connectionDao.getConnectionInfo("pref_current_connection_info");

      if (connectionInfo.getEnterpriseName().equalsIgnoreCase(enterpriseName)
          && connectionInfo.getGateway() != null
          && connectionInfo.getGateway().getName() != null
          && connectionInfo.getGateway().getName().equalsIgnoreCase(gatewayName)) {
        disableFields();
      }
    }
  }

  private void saveSettings() {
    boolean ike = true;
    // Any phase value other than "IKE", or none, is saved as the phase 2 (IPsec) proposal.
    if (!"IKE".equals(ikePhase)) {
      ike = false;
    }
    String transform = "";
    // For phase 2, the first part of the stored transform is kept in front: stored "a_3des_md5"
    // with AES128 and SHA1 selected becomes "a_AES128_SHA1", then "a_aes128_sha1" after
    // lowercasing.
    if (!ike && gateway.getIpsec() != null) {
      if (gateway.getIpsec() != null && !TextUtils.isEmpty(gateway.getIpsec().getTransform())) {

        String[] cryptumAlgos = gateway.getIpsec().getTransform().split("_");
        String cryptum = cryptumAlgos[0];
        transform = cryptum + "_" + encryption + "_" + integrity;
      } else {
        transform = encryption + "_" + integrity;
      }
    } else {
      transform = encryption + "_" + integrity;
    }

    // Rebuilds the stored group form, for example "14" becomes "mod14".
    String pfs = "mod" + dHGroup;

    // checking EditText text not null
    if (binding.etKeyLife.getText() != null) {
      // The typed lifetime replaces the loaded one, trimmed of surrounding spaces.
      keyLifetime = binding.etKeyLife.getText().toString().trim();
    }
    // The ike flag tells the DAO which proposal to update; its boolean result picks the success or
    // error dialog.
    if (enterpriseDao.updateGatewayIpsecParams(enterprise, gatewayName, keyLifetime, pfs, transform.toLowerCase(), ike)) {
      DialogHelper dialogHelper = new DialogHelper(this);
      dialogHelper.showDialog(
          activity, binding.getRoot().getContext(), getString(R.string.updated_success), null, null,
          DialogType.SUCCESS);
    } else {
      DialogHelper dialogHelper = new DialogHelper(this);
      dialogHelper.showDialog(
          activity, binding.getRoot().getContext(), getString(R.string.something_went_wrong), null, null,
          DialogType.ERROR);
    }
  }

  // check the radio button with the given view id and uncheck the others
  private void selectRadio(int selectedId) {
    // Buttons are compared by reference with the view found for selectedId; the match is checked
    // and its group stored in dHGroup, all others unchecked. If nothing matches, all are unchecked
    // and dHGroup is left unchanged.
    for (int i = 0; i < buttonIds.length; i++) {
      if (buttons[i] == findViewById(selectedId)) {
        buttons[i].setChecked(true);
        dHGroup = String.valueOf(buttonIds[i]);
      } else {
        buttons[i].setChecked(false);
      }
    }
  }

  /**
   * Created anew in each onResume from the algorithm lists built in onCreate.
   */
  LogSpinnerAdapter encryptionAdapter;
  LogSpinnerAdapter integrityAdapter;

  /**
   * Each search stops at the first case-insensitive match; a stored value missing from the list
   * leaves that spinner at its default position.
   */
  @Override
  protected void onResume() {
    encryptionAdapter = new LogSpinnerAdapter(context, encryptionAlgos);
    integrityAdapter = new LogSpinnerAdapter(context, integrityAlgos);
    binding.encryptionSpinner.setAdapter(encryptionAdapter);
    binding.integritySpinner.setAdapter(integrityAdapter);
    for (int i = 0; i < encryptionAlgos.size(); i++) {
      if (encryption.equalsIgnoreCase(encryptionAlgos.get(i))) {
        binding.encryptionSpinner.setSelection(i);
        break;
      }
    }
    for (int i = 0; i < integrityAlgos.size(); i++) {
      if (integrity.equalsIgnoreCase(integrityAlgos.get(i))) {
        binding.integritySpinner.setSelection(i);
        break;
      }
    }
    // Each selection overwrites the shared field that saveSettings reads.
    binding.encryptionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        GeneralUtils.hideKeyboard(activity);
        encryption = encryptionAlgos.get(i);
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {}
    });

    binding.integritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        GeneralUtils.hideKeyboard(activity);
        integrity = integrityAlgos.get(i);
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {}
    });
    // Tapping the surrounding row opens the spinner's dropdown as if the spinner itself were
    // tapped.
    binding.rlEncryptionSpinner.setOnClickListener(view -> openEncryptionSpinner(view));
    binding.rlIntegritySpinner.setOnClickListener(view -> openIntegritySpinner(view));
    super.onResume();
  }
}
