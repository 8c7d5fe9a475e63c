/*
 * Edits one gateway of an enterprise or, when opened with the add_connection extra, builds a new
 * one from a bundled JSON template. onCreate fills the form from the gateway named in the intent,
 * narrows what can be edited in a fixed order, and binds to VpnStateService. Once the service
 * connects, lockIfConnected locks the form if the VPN is connected or connecting to this very
 * gateway. Typing in the name or host field toggles the save button through updateSaveState.
 * saveGateway validates the input, asks for confirmation and writes the gateway through
 * EnterpriseDao, while deletion goes through its own confirmation dialog and removes the gateway
 * by its UUID.
 */
package com.eltator.sase.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import app.connection.dao.ConnectionDao;
import app.connection.dao.EnterpriseDao;
import app.databinding.ActivitySaseGatewayConfigBinding;

import com.google.gson.Gson;
import com.verizon.trustedconnection.R;
import com.eltator.sase.enums.DialogType;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.entities.Gateway;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.DialogHelper;
import com.eltator.sase.utils.EnterpriseLogoLoader;
import com.eltator.sase.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.strongswan.android.logic.VpnStateService;

public class SaseGatewayConfigActivity extends BaseActivity implements VpnStateService.VpnStateListener {
    /**
     * Set in onCreate only when the gateway's delete flag reads "true" in any letter case; while
     * false, the delete button and its divider stay hidden.
     */
    Boolean deletable = false;
    /**
     * The gateway shown in the form: loaded in onCreate from the gateway_name extra, then replaced
     * in saveGateway by a template copy in add mode or a fresh lookup in edit mode.
     */
    Gateway gateway;
    /**
     * True only when the add_connection extra equals "add_connection" ignoring case, as
     * SaseGatewayActivity sends it; it switches both the form setup and the save path.
     */
    Boolean addConnection = false;
    String enterpriseName;
    Enterprise enterprise;
    private ActivitySaseGatewayConfigBinding binding;
    private Activity activity;
    private Context context;
    private VpnStateService vpnService;
    /**
     * Registration and the lock check run here rather than in onCreate because the binding
     * completes only after bindService returns, so the lock is applied on top of whatever onCreate
     * enabled.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            AppLogger.debug("SaseGatewayConfigActivity", "onServiceConnected");
            VpnStateService.LocalBinder binder = (VpnStateService.LocalBinder) iBinder;
            vpnService = binder.getService();
            vpnService.registerListener(SaseGatewayConfigActivity.this);
            lockIfConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            vpnService = null;
        }
    };

    /**
     * Only onTextChanged acts, so every edit re-evaluates whether both fields are filled.
     */
    private void addTextWatcher(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void disableSaveButton() {
        binding.saveButton.setEnabled(false);
        binding.saveButton.setClickable(false);
    }

    /**
     * hideExtraLayouts also hides delete.
     */
    private void disableFields(boolean hideExtraLayouts) {
        // Each locked field gets the disabled colour for both text and hint, and save is disabled
        // at the end in every case, so a locked form cannot be submitted.
        binding.gatewayNameInput.setEnabled(false);
        binding.gatewayNameInput.setTextColor(context.getResources().getColor(R.color.disabled, getTheme()));
        binding.gatewayNameInput.setHintTextColor(context.getResources().getColor(R.color.disabled, getTheme()));

        binding.hostInput.setEnabled(false);
        binding.hostInput.setTextColor(context.getResources().getColor(R.color.disabled, getTheme()));
        binding.hostInput.setHintTextColor(context.getResources().getColor(R.color.disabled, getTheme()));

        binding.ikeVersionField.setEnabled(false);
        binding.ikeVersionText.setTextColor(context.getResources().getColor(R.color.disabled, getTheme()));
        binding.ikeVersionField.setTextColor(context.getResources().getColor(R.color.disabled, getTheme()));
        binding.ikeVersionField.setHintTextColor(context.getResources().getColor(R.color.disabled, getTheme()));
        if (hideExtraLayouts) {
            binding.deleteButton.setVisibility(View.GONE);
            binding.deleteDivider.setVisibility(View.GONE);
        }

        disableSaveButton();
    }

    /**
     * Unlike disableFields, this leaves the delete controls and the save button alone, so save
     * stays off until a text edit turns it on. The IKE version views get the disabled colour here
     * too, so they look the same in both states.
     */
    private void enableFields() {
        binding.gatewayNameInput.setClickable(true);
        binding.gatewayNameInput.setEnabled(true);
        binding.gatewayNameInput.setTextColor(context.getResources().getColor(R.color.white, getTheme()));

        binding.hostInput.setEnabled(true);
        binding.hostInput.setTextColor(context.getResources().getColor(R.color.white, getTheme()));

        binding.ikeVersionField.setEnabled(true);
        binding.ikeVersionText.setTextColor(context.getResources().getColor(R.color.disabled, getTheme()));
        binding.ikeVersionField.setTextColor(context.getResources().getColor(R.color.disabled, getTheme()));
        binding.ikeVersionField.setHintTextColor(context.getResources().getColor(R.color.disabled, getTheme()));
    }

    private void enableSaveButton() {
        binding.saveButton.setEnabled(true);
        binding.saveButton.setClickable(true);
    }

    /**
     * Any error state counts as not connected, while CONNECTING counts as connected, so a tunnel
     * still being set up already locks the form; an unbound service gives false.
     */
    private boolean isVpnConnected() {
        AppLogger.debug("SaseGatewayConfigActivity", "VPN: isConnected()");
        if (vpnService == null) {
            AppLogger.debug("SaseGatewayConfigActivity", "VPN: mService null");
            return false;
        }
        if (vpnService.getErrorState() != VpnStateService.ErrorState.NO_ERROR) {
            return false;
        }
        return vpnService.getState() == VpnStateService.State.CONNECTED || vpnService.getState() == VpnStateService.State.CONNECTING;
    }


    /**
     * Puts a new EnterpriseDao into the shared field before the lookup, and the save path after
     * confirmation then uses that instance. The name is compared as typed, without trimming.
     */
    private boolean isDuplicateGateway() {
        enterpriseDao = new EnterpriseDao(context);
        return enterpriseDao.isGatewayName(enterpriseName, binding.gatewayNameInput.getText().toString());
    }

    /**
     * The current connection is read from the stored pref_current_connection_info entry.
     * Enterprise and gateway names are both compared ignoring case, e.g. an active connection to
     * "Main" under this enterprise locks a form showing "main". Nothing is locked when gateway is
     * null.
     */
    private void lockIfConnected() {
        if (isVpnConnected() && vpnService != null) {
            ConnectionDao connectionDao = new ConnectionDao(context);
            ConnectionInfo connectionInfo = connectionDao.getConnectionInfo("pref_current_connection_info");
            if (connectionInfo.getEnterpriseName() != null &&
                    connectionInfo.getEnterpriseName().equalsIgnoreCase(enterpriseName)) {
                // It's the same enterprise
                if (gateway != null && connectionInfo.getGateway() != null && connectionInfo.getGateway().getName() != null &&
                        connectionInfo.getGateway().getName().equalsIgnoreCase(gateway.getName())) {
                    disableFields(true);
                }
            }
        }
    }
    /**
     * The checks run in order and each failure stops the save: an empty trimmed name or host
     * returns silently, an invalid host sets an error on the host field, and in add mode a name
     * already in use shows an error dialog. Only then is the confirmation dialog built.
     */
    private void saveGateway() {
        GeneralUtils.hideKeyboard(activity);
        if (null != binding.gatewayNameInput && null != binding.hostInput) {
            // Trimming here differs from updateSaveState: a host of only spaces enables the save
            // button but is stopped at this check.
            if (TextUtils.isEmpty(binding.gatewayNameInput.getText().toString().trim()) || TextUtils.isEmpty(binding.hostInput.getText().toString().trim())) {
                return;
            }
            if (GeneralUtils.isValidHostOrIp(binding.hostInput.getText().toString().trim())) {
                binding.hostInput.setError(null);
            } else {
                binding.hostInput.setError(getString(R.string.invalid_fqdn));
                return;
            }

            // The duplicate check applies only to new gateways; in edit mode the name field is
            // locked, so the name already belongs to the edited gateway.
            if (addConnection && isDuplicateGateway()) {
                new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), getString(R.string.gateway_already_added),
                        null, null, DialogType.ERROR);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper dialogHelper = new DialogHelper(this);
                        Dialog dialog = dialogHelper.createGeneralDialog(binding.getRoot().getContext(),
                                getString(R.string.dialog_do_you_want_to_save), getString(R.string.all_yes_confirmation), getString(R.string.all_no));
                        dialogHelper.setButtonClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Only the confirm button saves, and both buttons reach the
                                // dismiss at the end of this listener.
                                if (R.id.btn_done == view.getId()) {
                                    GeneralUtils.hideKeyboard(activity);
                                    String name = binding.gatewayNameInput.getText().toString();
                                    String host = binding.hostInput.getText().toString();
                                    // This one flag selects both the JSON template and which
                                    // defaults are copied from the enterprise below.
                                    boolean useEapFirst = GeneralUtils.isVersionAboveOne(enterprise);
                                    if (addConnection) {
                                        String json = useEapFirst
                                                ? GeneralUtils.readRawResource(context, R.raw.add_gateway_v2_json)
                                                : GeneralUtils.readRawResource(context, R.raw.add_gateway_json);
                                        Gson gson = new Gson();
                                        // The template supplies every field the form does not
                                        // edit; name and host are filled in just after.
                                        gateway = gson.fromJson(json, Gateway.class);
                                        // Marking the new gateway deletable lets onCreate show the
                                        // delete button when it is reopened, since that button
                                        // depends on this flag reading "true".
                                        gateway.getGatewayApplicationControl().setDeleteGateway("true");
                                    } else {
                                        // This local enterprise exists only within this branch;
                                        // the copying of defaults and the saveGateway call below
                                        // use the enterprise field loaded in onCreate.
                                        Enterprise enterprise = enterpriseDao.getEnterprise(enterpriseName);
                                        // Looked up by the name in the field, which matches the
                                        // opened gateway because the name input is locked outside
                                        // add mode.
                                        gateway = enterpriseDao.getGatewayByName(enterprise, name);
                                    }
                                    // If the edit-mode lookup finds nothing, nothing is saved and
                                    // the dialog is simply dismissed.
                                    if (null != gateway) {
                                        gateway.setName(name);
                                        gateway.setHost(host);
                                        if (addConnection == true) {
                                            gateway.setUserCreatedGateway(true);
                                        }
                                        // Defaults come from the enterprise's first gateway, and
                                        // only when it has at least one. Above version one, the
                                        // host list is replaced and the service port is copied if
                                        // non-empty; otherwise the captive portal is copied if
                                        // set. The CA certificate is copied in both cases.
                                        if (null != enterprise && null != enterprise.getGateways() && !enterprise.getGateways().getGatewayList().isEmpty()) {
                                            if(useEapFirst) {
                                                List<String> newHostList = new ArrayList<>();
                                                // The new list holds a single entry with the host
                                                // text exactly as typed, untrimmed and not split at
                                                // commas.
                                                newHostList.add(host);
                                                gateway.getHosts().setHostList(newHostList);
                                                if(!TextUtils.isEmpty(enterprise.getGateways().getGatewayList().get(0).getServicePort())) {
                                                    gateway.setServicePort(enterprise.getGateways().getGatewayList().get(0).getServicePort());
                                                }
                                            } else {
                                                if (enterprise.getGateways().getGatewayList().get(0).getCaptivePortal() != null) {
                                                    gateway.setCaptivePortal(enterprise.getGateways().getGatewayList().get(0).getCaptivePortal());
                                                }
                                            }
                                            if(enterprise.getGateways().getGatewayList().get(0).getCaCertificate() != null) {
                                                gateway.setCaCertificate(enterprise.getGateways().getGatewayList().get(0).getCaCertificate());
                                            }
                                        }

                                        // addConnection is passed through so the DAO gets the same
                                        // add or edit mode as this screen, and the boolean result
                                        // picks the follow-up below.
                                        boolean isSaved = enterpriseDao.saveGateway(enterprise, gateway, addConnection);

                                        // A successful add returns to the list, whose onResume
                                        // reloads the gateways; a successful update stays here
                                        // with save disabled until the next edit.
                                        if(addConnection && isSaved) {
                                            onBackPressed();
                                        }
                                        else if (isSaved){
                                            new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), getString(R.string.updated_success),
                                                    null, null,
                                                    DialogType.SUCCESS);
                                            disableSaveButton();
                                            binding.gatewayNameInput.clearFocus();
                                            binding.hostInput.clearFocus();

                                        } else {
                                            new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), getString(R.string.something_went_wrong),
                                                    null, null,
                                                    DialogType.ERROR);

                                        }
                                    }
                                }
                                // The isFinishing guard keeps the dialog untouched while the
                                // activity is closing, e.g. after the onBackPressed call above.
                                if (!isFinishing()) {
                                    dialog.dismiss();
                                }
                            }
                        });
                        if (!isFinishing()) {
                            dialog.show();
                        }

                    }
                });
            }
        }
    }

    /**
     * Tests the raw, untrimmed text; the return value lets the Enter key handler save only when
     * the button would be enabled.
     */
    private boolean updateSaveState() {
        if (!TextUtils.isEmpty(binding.gatewayNameInput.getText()) && !TextUtils.isEmpty(binding.hostInput.getText())) {
            enableSaveButton();
            return true;
        } else {
            disableSaveButton();
            return false;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySaseGatewayConfigBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        activity = SaseGatewayConfigActivity.this;
        context = SaseGatewayConfigActivity.this;

        Intent intent = getIntent();
        // Without the enterpriseName extra, enterpriseName and enterprise stay null.
        if (intent.hasExtra("enterpriseName")) {
            enterpriseName = getIntent().getStringExtra("enterpriseName");
            enterprise = getEnterprise(enterpriseName);

            EnterpriseLogoLoader.showEnterpriseLogo(context, enterprise, binding.toolbar.logo);
            binding.enterpriseNameText.setText(enterpriseName);
        }
        if (intent.hasExtra("gateway_name")) {
            String gatewayName = getIntent().getStringExtra("gateway_name");
            // Precondition: the named gateway must exist in the enterprise, because its fields are
            // read right after the lookup.
            gateway = enterpriseDao.getGatewayByName(enterprise, gatewayName);
            binding.gatewayNameInput.setText(gateway.getName());
            // A version that is empty or contains "unknown" falls back to the literal IKEv2 label;
            // otherwise the ike string resource is prefixed to the stored version.
            if(!TextUtils.isEmpty(gateway.getIke().getVersion()) && !gateway.getIke().getVersion().contains("unknown")) {
                binding.ikeVersionText.setText(getString(R.string.ike) + gateway.getIke().getVersion());
            } else {
                binding.ikeVersionText.setText("IKEv2");
            }
            // Several hosts are shown one per line, joined with a comma and line break, so hosts
            // h1 and h2 appear as "h1," followed by "h2". A gateway without a host list falls back
            // to its single host.
            if (null != gateway.getHosts() && null != gateway.getHosts().getHostList() && !gateway.getHosts().getHostList().isEmpty()) {
                binding.hostInput.setText(TextUtils.join(",\n", gateway.getHosts().getHostList()));
            } else {
                if(gateway.getHost() != null) {
                    binding.hostInput.setText(gateway.getHost());
                }
            }

            // Only a gateway whose delete flag is "true" can be deleted by the user
            if (null != gateway.getGatewayApplicationControl() && null != gateway.getGatewayApplicationControl().getDeleteGateway()
                    && gateway.getGatewayApplicationControl().getDeleteGateway().equalsIgnoreCase("true"))
                deletable = true;

        }

        if (intent.hasExtra("add_connection")) {
            if(intent.getStringExtra("add_connection").equalsIgnoreCase("add_connection")) {
                addConnection = true;
            }
        }
        //To show advanced settings.
        binding.advancedSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GeneralUtils.hideKeyboard(activity);
                Map<String, String> props = new HashMap<>();
                props.put("enterpriseName", enterpriseName);
                // Passes the gateway's name, so this needs a loaded gateway; in add mode the
                // layout is disabled further down.
                props.put("gateway_name", gateway.getName());
                new GeneralUtils(context).startActivity(activity, AdvanceSettingsActivity.class, props);
            }
        });

        binding.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GeneralUtils.hideKeyboard(activity);
                // Deletion needs a gateway with a UUID, since removal is keyed by it; without one,
                // an error dialog is shown instead.
                if (null != gateway && null != gateway.getUuid()) {
                    DialogHelper dialogHelper = new DialogHelper(this);
                    String dialogMessage = String.format(getString(R.string.dialog_delete_enterprise), gateway.getName());
                    Dialog dialog = dialogHelper.createGeneralDialog(binding.getRoot().getContext(), dialogMessage,
                            getString(R.string.all_yes_confirmation), getString(R.string.all_no));
                    dialogHelper.setButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (R.id.btn_done == view.getId()) {
                                enterpriseDao.removeGateway(enterprise, gateway.getUuid().toString());
                                // finish closes the form after the removal, so SaseGatewayActivity
                                // resumes and reloads its list.
                                finish();
                            }
                            if (!isFinishing()) {
                                dialog.dismiss();
                            }
                        }
                    });
                    if (!isFinishing()) {
                        dialog.show();
                    }
                } else {
                    new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(),
                            getString(R.string.something_went_wrong),
                            null, null,
                            DialogType.ERROR);
                }
            }
        });
        // Save starts disabled even when the form is prefilled from an existing gateway.
        disableSaveButton();

        binding.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveGateway();
            }
        });

        binding.hostInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only the key-up of Enter is consumed, so the save runs once per press; other
                // keys and actions pass through to the field.
                if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    GeneralUtils.hideKeyboard(activity);
                    if (updateSaveState()) {
                        saveGateway();
                    }
                    return true;
                } else {
                    return false;
                }
            }

        });

        binding.toolbar.settingsButton.setEnabled(true);
        binding.toolbar.settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map<String, String> props = new HashMap<>();
                props.put("enterpriseName", enterpriseName);
                new GeneralUtils(activity.getBaseContext()).startActivityWithFlags(activity, SettingsActivity.class, props, true);
            }
        });
        binding.toolbar.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GeneralUtils.hideKeyboard(activity);
                onBackPressed();
            }
        });
        binding.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GeneralUtils.hideKeyboard(activity);
                onBackPressed();
            }
        });
        binding.contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GeneralUtils.hideKeyboard(activity);
            }
        });
        // Each later step can only lock more. Delete hides without the flag, the name locks
        // outside add mode, and a false isEditGateway locks the whole form even in add mode.
        if (addConnection) {
            enableFields();
            binding.deleteButton.setVisibility(View.GONE);
            binding.deleteDivider.setVisibility(View.GONE);

            // Advanced settings need an existing gateway name, so they are disabled while adding.
            binding.advancedSettingsLayout.setEnabled(false);
            binding.advancedSettingsLayout.setClickable(false);
            binding.advancedSettingsText.setTextColor(context.getResources().getColor(R.color.disabled, getTheme()));

            binding.advancedSettingsIcon.setColorFilter(ContextCompat.getColor(context, R.color.disabled), PorterDuff.Mode.SRC_IN);
            binding.gatewayNameInput.requestFocus();
        } else {
            enableFields();
        }
        if (!deletable) {
            binding.deleteButton.setVisibility(View.GONE);
            binding.deleteDivider.setVisibility(View.GONE);
        }

        if (!addConnection) {
            binding.gatewayNameInput.setEnabled(false);
            binding.gatewayNameInput.setClickable(false);
            binding.gatewayNameInput.setTextColor(context.getResources().getColor(R.color.disabled, getTheme()));
            binding.gatewayNameInput.setHintTextColor(context.getResources().getColor(R.color.disabled, getTheme()));
        }
        // When the DAO refuses edits for this enterprise, the whole form locks, which also hides
        // the delete controls and disables save.
        if (!enterpriseDao.isEditGateway(enterprise)) {
            disableFields(true);
        }

        bindService(new Intent(this, VpnStateService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        // The watchers are attached last so the setText calls above do not run updateSaveState and
        // enable save before the user edits.
        addTextWatcher(binding.gatewayNameInput);
        addTextWatcher(binding.hostInput);
    }

    @Override
    public void onDestroy() {
        if (vpnService != null) {
            vpnService.unregisterListener(this);
        }
        // Releases the shared DialogHelper instance obtained through getInstance before the
        // binding is dropped.
        DialogHelper.getInstance(this).releaseInstance();
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (vpnService != null) {
            vpnService.unregisterListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Required by VpnStateListener; the lock is checked once when the service binds, not on later
     * state changes.
     */
    @Override
    public void stateChanged() {

    }
}
