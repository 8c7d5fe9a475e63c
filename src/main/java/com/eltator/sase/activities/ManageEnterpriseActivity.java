/*
 * Shows the settings screen for one enterprise named by the launching intent: it loads the stored
 * enterprise record, fills in the logo and name, and wires rows that open account details, gateway
 * selection, re-registration and password reset screens, clear the stored cookie, collect an EIP
 * profile or delete the enterprise. onCreate binds the VPN state service, and once the binding
 * completes, restoreConnectionState checks whether the active tunnel belongs to this enterprise.
 * If it does, that method greys out password change and re-registration and records the gateway
 * name. onResume reloads the record and recomputes the gateway row and the trusted-network flag.
 * The connected flag, the trusted-network flag and the always-on setting are checked in that order
 * to decide whether deletion is allowed.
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
import android.text.TextUtils;
import android.view.View;

import com.verizon.trustedconnection.R;
import com.eltator.sase.enums.DialogType;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.EIPAgentProfile;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.entities.Gateway;
import com.eltator.sase.services.FailOverrideHandlerService;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.DialogHelper;
import com.eltator.sase.utils.EipProfileHelper;
import com.eltator.sase.utils.EnterpriseLogoLoader;
import com.eltator.sase.utils.GeneralUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.databinding.ManageEnterpriseBinding;

import org.json.JSONException;
import org.strongswan.android.logic.VpnStateService;

import app.connection.dao.ConnectionDao;
import app.connection.dao.EnterpriseDao;

public class ManageEnterpriseActivity extends BaseActivity implements VpnStateService.VpnStateListener {

    /**
     * Captured once in onCreate; onResume reloads the enterprise but still reads this earlier list
     * to enable the back button.
     */
    List<Gateway> gateways;
    private ManageEnterpriseBinding binding;
    Intent intent;
    String enterpriseName;
    Enterprise enterprise;

    private Activity activity;
    private Context context;
    /**
     * Set only by restoreConnectionState. It is true when a running or starting tunnel belongs to
     * this enterprise and blocks deletion.
     */
    boolean connected;
    /**
     * Empty unless connected; passed to the gateway screen as connected_gateway_name.
     */
    String connectedGatewayName;
    /**
     * Recomputed on each onResume. It is true when the stored current connection is for this
     * enterprise and is marked as a trusted network.
     */
    boolean trustedNetworkIdentified;
    ConnectionInfo currentConnection;
    /**
     * Null until the binding completes and again after the service disconnects, so callers check
     * it before use.
     */
    private VpnStateService vpnService;
    ConnectionDao preferenceStore;
    EnterpriseDao enterpriseStore;
    /**
     * Intent extra reset_password_status; the text "true", in any case, shows a success dialog
     * during onCreate.
     */
    String resetPasswordStatus;

    /**
     * On connect, the local binder yields the service, this activity registers as its listener and
     * the connection state is restored. Before this runs, connected keeps its default of false.
     */
    private final ServiceConnection vpnConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            AppLogger.debug("ManageEnterpriseActivity", "onServiceConnected");
            VpnStateService.LocalBinder localBinder = (VpnStateService.LocalBinder) service;
            vpnService = localBinder.getService();
            vpnService.registerListener(ManageEnterpriseActivity.this);
            restoreConnectionState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            vpnService = null;
        }
    };

    /**
     * Enables the clear-data row and its delete icon only when the enterprise has a non-empty
     * cookie. It runs in onCreate and again after a cookie clear so the row follows the store.
     */
    private void updateCookieButtons() {
        if (TextUtils.isEmpty(enterprise.getCookie())) {
            binding.rlClearData.setEnabled(false);
            binding.clearDataDelete.setEnabled(false);
        } else {
            binding.rlClearData.setEnabled(true);
            binding.clearDataDelete.setEnabled(true);
        }
    }

    /**
     * Disables the re-register row and paints its text, hint and icon in the disabled colour;
     * nothing in this class enables the row again.
     */
    private void disableReRegister() {
        binding.rlReregister.setEnabled(false);
        binding.tvReregister.setTextColor(context.getResources().getColor(R.color.disabled,getTheme()));
        binding.tvReregister.setHintTextColor(context.getResources().getColor(R.color.disabled,getTheme()));
        binding.ivReregister.setColorFilter(context.getResources().getColor(R.color.disabled,getTheme()));
    }

    /**
     * Same greying as disablePasswordChange's counterpart for re-registration;
     * setPasswordChangeEnabled(true) is the way back.
     */
    private void disablePasswordChange() {
        binding.rlResetPassword.setEnabled(false);
        binding.tvResetPassword.setTextColor(context.getResources().getColor(R.color.disabled,getTheme()));
        binding.tvResetPassword.setHintTextColor(context.getResources().getColor(R.color.disabled,getTheme()));
        binding.ivResetPassword.setColorFilter(context.getResources().getColor(R.color.disabled,getTheme()));
    }

    private boolean isAlwaysOnEnabled() {
        // A missing application control counts as off. When isVersionAboveOne is true, always-on
        // also needs an always-connected value; otherwise the isAlwaysOn flag alone decides.
        // Example: isAlwaysOn true with getAlwaysConnected null gives true on older versions and
        // false on newer ones.
        boolean isAlwaysOnEnabled = enterprise.getApplicationControl()!=null &&
                (GeneralUtils.isVersionAboveOne(enterprise) ?
                enterprise.getApplicationControl().isAlwaysOn() && enterprise.getApplicationControl().getAlwaysConnected() != null :
                enterprise.getApplicationControl().isAlwaysOn());
        AppLogger.debugAtLevel2("ManageEnterpriseActivity", "Always ON status " + isAlwaysOnEnabled);

        return isAlwaysOnEnabled;
    }

    /**
     * @return TRUE if the VPN is connected or connecting.
     */
    private boolean isVpnConnected() {
        AppLogger.debug("ManageEnterpriseActivity", "VPN: isConnected()");
        if (vpnService == null) {
            AppLogger.debug("ManageEnterpriseActivity", "VPN: mService null");
            return false;
        }
        // An error state overrides the state value. CONNECTING counts as connected, so a session
        // still being set up is treated like a live one.
        if (vpnService.getErrorState() != VpnStateService.ErrorState.NO_ERROR) {
            // VPN is disconnected on external errors
            return false;
        }
        if (vpnService.getState() == VpnStateService.State.CONNECTED ||
                vpnService.getState() == VpnStateService.State.CONNECTING) {

            return true;

        } else {

            return false;

        }

    }


    /**
     * Opens the reset-password screen through GeneralUtils.startActivity, passing the enterprise
     * name and the stored user name and password as parameters.
     */
    private void openResetPassword() {
        Map<String, String> eventParameters = new HashMap<>();
        eventParameters.put("enterpriseName", enterpriseName);
        eventParameters.put("username", enterprise.getUser().getName());
        eventParameters.put("password", enterprise.getUser().getPassword());
        GeneralUtils enterpriseUtils = new GeneralUtils(activity.getBaseContext());
        enterpriseUtils.startActivity(activity,
                ResetPasswordActivity.class,
                eventParameters);
    }

    private void restoreConnectionState() {
        // Reset first so a tunnel that is down, or that belongs to another enterprise, leaves the
        // screen in the disconnected state.
        connectedGatewayName = "";
        connected = false;
            if (isVpnConnected() && vpnService != null) {
            currentConnection = preferenceStore.getConnectionInfo("pref_current_connection_info");
            // The name match ignores case, and an empty stored enterprise name never matches.
            if (!TextUtils.isEmpty(currentConnection.getEnterpriseName()) &&
                    currentConnection.getEnterpriseName().equalsIgnoreCase(enterpriseName)) {
                // Password change and re-registration are locked while this enterprise's tunnel is
                // up.
                disablePasswordChange();
                disableReRegister();
                connectedGatewayName = currentConnection.getGateway().getName();
                connected = true;
            }
        }
    }

    /**
     * Enabled gives white text and hint with an accent icon; disabled uses the same disabled
     * colour as disablePasswordChange.
     */
    private void setPasswordChangeEnabled(boolean isEnabled) {
            if (isEnabled) {
                binding.rlResetPassword.setEnabled(true);
                binding.tvResetPassword.setTextColor(context.getResources().getColor(R.color.white,getTheme()));
                binding.tvResetPassword.setHintTextColor(context.getResources().getColor(R.color.white,getTheme()));
                binding.ivResetPassword.setColorFilter(context.getResources().getColor(R.color.accent,getTheme()));
            } else  {
                binding.rlResetPassword.setEnabled(false);
                binding.tvResetPassword.setTextColor(context.getResources().getColor(R.color.disabled,getTheme()));
                binding.tvResetPassword.setHintTextColor(context.getResources().getColor(R.color.disabled,getTheme()));
                binding.ivResetPassword.setColorFilter(context.getResources().getColor(R.color.disabled,getTheme()));
            }
    }

    /**
     * Only the row's enabled state and the label colour change.
     */
    private void setGatewayEnabled(boolean isEnabled) {
            if (isEnabled) {
                binding.rlServerAccessServer.setEnabled(true);
                binding.tvGateways.setTextColor(context.getResources().getColor(R.color.white,getTheme()));
            } else  {
                binding.rlServerAccessServer.setEnabled(false);
                binding.tvGateways.setTextColor(context.getResources().getColor(R.color.disabled,getTheme()));
            }
    }

    /**
     * Shared click handler for both buttons of the delete confirmation. It dismisses the dialog
     * unless the activity is finishing, and only btn_done removes the enterprise.
     */
    private void confirmDelete(Dialog dialog, View view) {
        if (!ManageEnterpriseActivity.this.isFinishing()) {
            dialog.dismiss();
        }
        if (R.id.btn_done == view.getId()) {
            super.getEnterpriseDao().removeEnterprise(enterpriseName);
            // After removal, a tunnel in the BLOCKED state is disconnected unless the
            // fail-override service is running; other states are left alone.
            if (vpnService != null) {
                if (vpnService.getState() == VpnStateService.State.BLOCKED) {
                    GeneralUtils serviceHelper = new GeneralUtils(ManageEnterpriseActivity.this.context);
                    if (!serviceHelper.isServiceRunning(FailOverrideHandlerService.class)) {
                        vpnService.disconnect();
                    }
                }
            }
            // Leaves the screen, since the enterprise it shows has been removed.
            ManageEnterpriseActivity.this.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ManageEnterpriseBinding.inflate(getLayoutInflater());
        View view = binding.getRoot();
        setContentView(view);

        activity = this;
        context =  this;
        intent = getIntent();
        // The name extra keys every lookup here. getEnterprise's result is dereferenced straight
        // away, so the name must resolve to a stored enterprise.
        enterpriseName = intent.getStringExtra("enterpriseName");
        resetPasswordStatus = intent.getStringExtra("reset_password_status");
        enterpriseStore = new EnterpriseDao(context);
        enterprise = getEnterprise(enterpriseName);
        EnterpriseLogoLoader.loadLogoUrl(context,
                enterprise.getApplicationControl().getLogoUrl(),
                binding.header.logo);

        preferenceStore = new ConnectionDao(context);
        binding.tvEnterpriseName.setText(enterpriseName);

        gateways = enterprise.getGateways().getGatewayList();

        // The EIP row and its divider are made visible only when the enterprise has an agent
        // profile; otherwise they keep their layout visibility.
        EIPAgentProfile eipAgentProfile = enterprise.getEipAgentProfile();
        if (eipAgentProfile != null) {
            binding.rlCollectEip.setVisibility(View.VISIBLE);
            binding.viewCollectEip.setVisibility(View.VISIBLE);
        }

        binding.rlAccountDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> eventParameters = new HashMap<>();
                eventParameters.put("enterpriseName", enterpriseName);
                eventParameters.put("username", enterprise.getUser().getName());
                GeneralUtils enterpriseUtils = new GeneralUtils(activity.getBaseContext());
                enterpriseUtils.startActivity(activity,
                        AccountDetailsActivity.class,
                        eventParameters);
            }
        });

        binding.rlServerAccessServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> eventParameters = new HashMap<>();
                eventParameters.put("enterpriseName", enterpriseName);
                // Read at click time, so this carries the value from the latest
                // restoreConnectionState.
                eventParameters.put("connected_gateway_name", connectedGatewayName);

                GeneralUtils enterpriseUtils = new GeneralUtils(activity.getBaseContext());
                enterpriseUtils.startActivity(activity,
                        SaseGatewayActivity.class,
                        eventParameters);
            }
        });

        binding.rlReregister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> eventParameters = new HashMap<>();
                // The re-register marker key is passed with the server URL, user name, cookie and
                // enterprise name to the registration screen.
                eventParameters.put("re-register", "re-register");
                eventParameters.put("serverUrl", enterprise.getServerUrl());
                eventParameters.put("username", enterprise.getUser().getName());
                eventParameters.put("cookie", enterprise.getCookie());
                eventParameters.put("enterpriseName", enterprise.getEnterpriseName());
                GeneralUtils enterpriseUtils = new GeneralUtils(activity.getBaseContext());
                enterpriseUtils.startActivity(activity,
                        RegisterActivity.class,
                        eventParameters);
            }
        });

        binding.rlDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order: live connection, then trusted network, then always-on.
                // The first that applies shows its warning, and the confirmation dialog is not
                // shown.
                if (connected) {
                    AppLogger.debugAtLevel2("ManageEnterpriseActivity", "Delete Account not allowed while connected");
                    if (!ManageEnterpriseActivity.this.isFinishing()) {
                        DialogHelper dialogHelper = new DialogHelper(ManageEnterpriseActivity.this);
                        dialogHelper.showDialog(activity,
                                ManageEnterpriseActivity.this.binding.getRoot().getContext(),
                                getString(R.string.restrict_delete_on_connect),
                                null,
                                null,
                                DialogType.WARNING);
                    }
                } else if(trustedNetworkIdentified) {
                    AppLogger.debugAtLevel2("ManageEnterpriseActivity", "Delete Account not allowed while trusted network is identified");
                    if (!ManageEnterpriseActivity.this.isFinishing()) {
                        DialogHelper dialogHelper = new DialogHelper(ManageEnterpriseActivity.this);
                        dialogHelper.showDialog(activity,
                                ManageEnterpriseActivity.this.binding.getRoot().getContext(),
                                getString(R.string.restrict_delete_on_tn),
                                null,
                                null,
                                DialogType.WARNING);
                    }
                } else if(isAlwaysOnEnabled()) {
                    AppLogger.debugAtLevel2("ManageEnterpriseActivity", "Delete Account not allowed while Always ON is enabled");
                    if (!ManageEnterpriseActivity.this.isFinishing()) {
                        DialogHelper dialogHelper = new DialogHelper(ManageEnterpriseActivity.this);
                        dialogHelper.showDialog(activity,
                                ManageEnterpriseActivity.this.binding.getRoot().getContext(),
                                getString(R.string.restrict_delete_always_on),
                                null,
                                null,
                                DialogType.WARNING);
                    }
                } else {

                    DialogHelper dialogHelper = new DialogHelper(ManageEnterpriseActivity.this);
                    // The enterprise name is inserted into the dialog_delete_enterprise format;
                    // the button listener routes both buttons to confirmDelete.
                    String message = String.format(getString(R.string.dialog_delete_enterprise), enterpriseName);
                    Dialog dialog = dialogHelper.createGeneralDialog(ManageEnterpriseActivity.this.binding.getRoot().getContext(),
                            message,
                            getString(R.string.all_yes_confirmation),
                            getString(R.string.all_no));

                    dialogHelper.setButtonClickListener(view -> confirmDelete(dialog, view));
                    if (!ManageEnterpriseActivity.this.isFinishing()) {
                        dialog.show();
                    }
                }
            }
        });

        binding.rlCollectEip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The triggered flag is stored before the profile work, so it stays set even if
                // the JSON step fails.
                sharedPreferencesManager.put("pref_collect_eip_triggered", Boolean.TRUE);
                EipProfileHelper eipProfileHelper = new EipProfileHelper();
                eipProfileHelper.initClient(context);
                try {
                    // A missing enterprise, a missing user or an empty name falls back to an empty
                    // user name.
                    String userName = enterprise != null &&
                            enterprise.getUser() != null &&
                            !TextUtils.isEmpty(enterprise.getUser().getName()) ?
                            enterprise.getUser().getName() : "";
                    eipProfileHelper.ensureDefaultProfile(userName);
                    DialogHelper dialogHelper = new DialogHelper(ManageEnterpriseActivity.this);
                    dialogHelper.showDialog(activity,
                            ManageEnterpriseActivity.this.binding.getRoot().getContext(),
                            getString(R.string.enterprise_eip_collected),
                            null,
                            null,
                            DialogType.SUCCESS);
                } catch (JSONException e) {
                    // On JSONException only a log entry is written, and no success dialog appears.
                    AppLogger.error("ManageEnterpriseActivity","JSONException: " + e);
                }
            }
        });

        updateCookieButtons();

        // Shown on each create when the launching intent reports a successful password change.
        if (!TextUtils.isEmpty(resetPasswordStatus) && resetPasswordStatus.equalsIgnoreCase("true") &&
                !ManageEnterpriseActivity.this.isFinishing()) {
            DialogHelper dialogHelper = new DialogHelper(this);
            dialogHelper.showDialog(activity,
                    binding.getRoot().getContext(),
                    getString(R.string.password_change_success),
                    null,
                    null,
                    DialogType.SUCCESS);
        }

        binding.rlClearData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper dialogHelper = new DialogHelper(ManageEnterpriseActivity.this);
                String message = String.format(getString(R.string.dialog_clear_data), enterpriseName);
                Dialog dialog = dialogHelper
                        .createGeneralDialog(ManageEnterpriseActivity.this.binding.getRoot().getContext(),
                                message,
                                getString(R.string.all_yes_confirmation),
                                getString(R.string.all_no));

                dialogHelper.setButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only btn_done clears the cookie, shows success and refreshes the cookie
                        // buttons; either button then dismisses the dialog.
                        if (R.id.btn_done == view.getId()) {
                            enterpriseStore.clearEnterpriseCookie(enterprise, enterpriseName);
                            DialogHelper dialogHelper = new DialogHelper(ManageEnterpriseActivity.this);
                            dialogHelper.showDialog(activity,
                                    ManageEnterpriseActivity.this.binding.getRoot().getContext(),
                                    getString(R.string.updated_success),
                                    null,
                                    null,
                                    DialogType.SUCCESS);
                            updateCookieButtons();
                        }
                        if (!ManageEnterpriseActivity.this.isFinishing()) {
                            dialog.dismiss();
                        }
                    }
                });
                if (!ManageEnterpriseActivity.this.isFinishing()) {
                    dialog.show();
                }
            }
        });

        enterprise.getUser().isChangePassword();
        // Reset password is enabled only when application control exists and the change-password
        // URL is non-empty and doesn't contain the text "null". For example, a URL of "null" or
        // one ending in "/null" leaves it disabled.
        boolean isResetPasswordEnabled = enterprise.getApplicationControl() != null
                && !TextUtils.isEmpty(enterprise.getApplicationControl().getChangePasswordUrl())
                && !enterprise.getApplicationControl().getChangePasswordUrl().contains("null");
        setPasswordChangeEnabled(isResetPasswordEnabled);

        binding.rlResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openResetPassword();
            }
        });

        binding.header.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        binding.header.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Binding is asynchronous, so connection state becomes known in onServiceConnected,
        // possibly after onResume has already run.
        bindService(new Intent(this, VpnStateService.class), vpnConnection, BIND_AUTO_CREATE);

    }

    @Override
    public void onDestroy() {
        // The listener is removed while the service reference is still valid, and only then is the
        // service unbound; the dialog helper instance is released in between.
        if (vpnService != null) {
            vpnService.unregisterListener(this);
        }
        DialogHelper.getInstance(this).releaseInstance();
        unbindService(vpnConnection);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is registered again only in onServiceConnected; onResume does not register
        // it.
        if (vpnService != null) {
            vpnService.unregisterListener(this);
        }
    }

    @Override
    protected void onResume() {
        // Reloads the enterprise so that edits made while the screen was hidden are picked up.
        enterprise = getEnterprise(enterpriseName);
        // Uses the gateways list captured in onCreate, not the reloaded record.
        binding.header.backButton.setEnabled(!gateways.isEmpty());
        // Only an empty gateway list combined with no custom gateway disables the row; either
        // gateways or custom-gateway permission keeps it enabled.
        if (enterprise.getGateways().getGatewayList().isEmpty() && !enterprise.getApplicationControl().isCustomGateway()) {
            setGatewayEnabled(false);
        } else {
            setGatewayEnabled(true);
        }

        currentConnection = preferenceStore.getConnectionInfo("pref_current_connection_info");
        // Uses the same case-insensitive enterprise match as restoreConnectionState, plus the
        // stored trusted-network flag.
        if (!TextUtils.isEmpty(currentConnection.getEnterpriseName()) &&
                enterprise.getEnterpriseName().equalsIgnoreCase(currentConnection.getEnterpriseName()) &&
                currentConnection.isTrustedNetwork()) {
            trustedNetworkIdentified = true;
        } else {
            trustedNetworkIdentified = false;
        }
        super.onResume();
    }


    /**
     * VPN state changes are not acted on here, so connected is refreshed only when the service
     * binds.
     */
    @Override
    public void stateChanged() {

    }
}
