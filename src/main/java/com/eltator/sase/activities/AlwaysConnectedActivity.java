/*
 * Shows and edits the always-on and restricted-access settings for the one enterprise named by the
 * "enterpriseName" launch extra, and saves changes through the DAOs and shared preferences. It
 * binds to VpnStateService at the end of onCreate and listens for its state. Until
 * onServiceConnected fires, vpnService is null, so connection checks report false and the
 * service-dependent fail-mode branches do nothing. Turning restricted access on sends a blocking
 * profile through prepareVpnService, which gets the system VPN consent and ends with
 * onActivityResult calling vpnService.connect. Turning it off asks for confirmation first;
 * enabling always-on saves a default gateway and may hand off to MainActivity to start it.
 */
package com.eltator.sase.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ToggleButton;

import com.dorroria.data.vpnprofile.VpnProfile;
import com.verizon.trustedconnection.R;
import com.eltator.sase.enums.DialogType;
import com.eltator.sase.enums.FailMode;
import com.eltator.sase.models.entities.AlwaysConnected;
import com.eltator.sase.models.entities.CaptivePortal;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.entities.Gateway;
import com.eltator.sase.models.entities.GroupedGateway;
import com.eltator.sase.services.DisconnectHandlerService;
import com.eltator.sase.services.FailOverrideHandlerService;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.DialogHelper;
import com.eltator.sase.utils.EnterpriseLogoLoader;
import com.eltator.sase.utils.GeneralUtils;
import com.eltator.sase.utils.XiaomiUtilities;

import app.connection.dao.ConnectionDao;
import app.connection.dao.EnterpriseDao;
import app.connection.dao.VpnProfileDao;
import app.databinding.AlwaysConnectedBinding;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.strongswan.android.logic.VpnStateService;

public class AlwaysConnectedActivity extends BaseActivity implements VpnStateService.VpnStateListener {
    private static final String TAG = "AlwaysConnectedActivity";
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     * PREPARE_VPN_SERVICE is also used when onActivityResult is called directly because consent
     * was already granted.
     */
    private static final int PREPARE_VPN_SERVICE = 0;
    private static final int CONNECT_PENDING_PROFILE = 1;
    private AlwaysConnectedBinding binding;
    Enterprise enterprise;
    String enterpriseName;
    private Activity hostActivity;
    private Context context;
    /**
     * currentConnectionInfo is read once in onCreate and then used by applyFailMode for its
     * fail-mode checks; other methods re-read the same preference key each time.
     */
    ConnectionDao connectionInfoStore;
    ConnectionInfo currentConnectionInfo;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. Every use must allow for
     * null, because binding completes asynchronously after onCreate.
     */
    private VpnStateService vpnService;
    /**
     * prepareInProgress is true while the system consent screen is showing. pendingBundle holds
     * the profile bundle (key "_uuid") to connect once consent returns.
     */
    private boolean prepareInProgress;
    private Bundle pendingBundle;
    Intent launchIntent;
    /**
     * Registers this activity as a state listener as soon as the binder arrives, then re-evaluates
     * the restricted-access controls, because onCreate evaluated them with no service available.
     */
    private final ServiceConnection vpnServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            AppLogger.debug(TAG, "onServiceConnected");
            vpnService = ((VpnStateService.LocalBinder) arg1).getService();
            vpnService.registerListener(AlwaysConnectedActivity.this);
            updateRestrictAccessState();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            vpnService = null;
        }

    };
    /**
     * Defaults to 300 and is replaced by the enterprise's configured value in
     * populateAlwaysConnectedFields when that value is non-zero. It appears in the confirmation
     * dialog and in the success alert text.
     */
    private long failOverrideInterval = 5 * 60L;

    /**
     * Saves the given fail mode (null keeps the stored one, as onCreate does) and makes sure a
     * blocking profile exists when restricted access is checked. It then acts on the VPN state. In
     * fail open, with the service BLOCKED and no connection, it records the restrict-mode start
     * time, starts the override service and disconnects. In fail close, with the service DISABLED,
     * it stops any override service and connects the blocking profile. With vpnService null,
     * neither branch runs.
     */
    private void applyFailMode(FailMode failMode) {
        if (failMode != null) {
            AppLogger.debugAtLevel2(TAG, "Restricted Access: Fail " + failMode.name());
            enterpriseDao.setFailMode(enterprise, failMode);
        }
        VpnProfileDao vpnProfileDao = new VpnProfileDao(context);
        // The blocking profile is created only once; activateFailCloseMode later looks it up
        // through the same DAO and logs an error if it is absent.
        if (binding.restrictedAccessToggle.isChecked() && !vpnProfileDao.hasBlockingProfile()) {
            vpnProfileDao.createBlockingProfile();
        }
        AppLogger.debugAtLevel2(TAG, "Check and Start Restricted Mode Service");
        if ((!enterpriseDao.isFailModeClose(currentConnectionInfo) && !isVpnConnected() && !new GeneralUtils(context).isServiceRunning(FailOverrideHandlerService.class)) && (vpnService != null && vpnService.getState() == VpnStateService.State.BLOCKED)) {
            AppLogger.debug(TAG, "Always-on fail open mode is enabled for an enterprise, Start Fail Override Handler Service.");
            // The start time is stored in the current connection info before the override service
            // is started and the VPN is disconnected.
            currentConnectionInfo.setRestrictModeStartTime(System.currentTimeMillis());
            connectionInfoStore.saveConnectionInfo(currentConnectionInfo, "pref_current_connection_info");
            startService(new Intent(getBaseContext(), FailOverrideHandlerService.class));
            vpnService.disconnect();
        } else if (enterpriseDao.isFailModeClose(currentConnectionInfo) && !isVpnConnected() && (vpnService != null && vpnService.getState() == VpnStateService.State.DISABLED)) {
            if (new GeneralUtils(context).isServiceRunning(FailOverrideHandlerService.class)) {
                stopService(new Intent(getBaseContext(), FailOverrideHandlerService.class));
            }
            activateFailCloseMode();
        } else {
            AppLogger.debugAtLevel2(TAG, "Restrict Mode service not started");
        }
    }

    /**
     * Always-on counts as off when the enterprise has no application control, another enterprise
     * already holds always-on, or the gateway list is empty. Where isVersionAboveOne is true it
     * also needs an AlwaysConnected block. For example, isAlwaysOn true with a null
     * AlwaysConnected gives false there, but true for older versions.
     */
    private boolean isAlwaysOnEnabled() {
        boolean isEnabled;
        if (enterprise.getApplicationControl() == null || (enterpriseDao.hasOtherAlwaysOnEnterprise(enterpriseName)) || enterprise.getGateways().getGatewayList().isEmpty()) {
            isEnabled = false;
        } else {
            isEnabled = GeneralUtils.isVersionAboveOne(enterprise) ? enterprise.getApplicationControl().isAlwaysOn() && enterprise.getApplicationControl().getAlwaysConnected() != null : enterprise.getApplicationControl().isAlwaysOn();
        }
        return isEnabled;
    }

    /**
     * Any error state makes this false even when the state is CONNECTED. CONNECTING counts as
     * connected, so an attempt in progress already locks the restricted-access control.
     */
    private boolean isVpnConnected() {
        AppLogger.debug(TAG, "isConnected()");
        if (vpnService == null) {
            AppLogger.debug(TAG, "mService null");
            return false;
        }
        if (vpnService.getErrorState() != VpnStateService.ErrorState.NO_ERROR) {
            return false;
        }
        return vpnService.getState() == VpnStateService.State.CONNECTED || vpnService.getState() == VpnStateService.State.CONNECTING;
    }

    private void openSettings(View view) {
        GeneralUtils enterpriseUtils = new GeneralUtils(hostActivity.getBaseContext());
        enterpriseUtils.startActivityWithFlags(hostActivity, SettingsActivity.class, null, true);
    }

    /**
     * Unchecking does not take effect directly: confirmFailOpen decides, and it re-checks the
     * toggle if the user backs out. Checking switches to fail close only when the battery and
     * notification prerequisites are met; otherwise the toggle is cleared again.
     */
    private void onRestrictAccessToggled(View view) {
        final ToggleButton toggleView = (ToggleButton) view;
        boolean isChecked = toggleView.isChecked();
        if (!isChecked) {
            confirmFailOpen(view);
        } else {
            AppLogger.debugAtLevel2(TAG, "Enable Restrict Access");
            if (hasVpnPrerequisites()) {
                applyFailMode(FailMode.Close);
            } else {
                toggleView.setChecked(false);
            }
        }
    }

    /**
     * Only the done button opens PermissionActivity, passing the "always_connected_permission"
     * extra. Any button dismisses the dialog, unless the activity is finishing.
     */
    private void onPermissionDialogButton(Dialog dialog, View view) {
        if (R.id.btn_done == view.getId()) {
            Map<String, String> message = new HashMap<>();
            message.put("always_connected_permission", "always_connected_permission");
            GeneralUtils enterpriseUtils = new GeneralUtils(hostActivity.getBaseContext());
            enterpriseUtils.startActivityWithFlags(hostActivity, PermissionActivity.class, message, true);
        }
        if (!isFinishing()) {
            dialog.dismiss();
        }
    }

    /**
     * Runs once the service binds. While a VPN is up, the restricted-access toggle is locked, and
     * if the active connection belongs to a different enterprise, the always-on toggle is locked
     * too. On a trusted network only restricted access is locked. Controls are never re-enabled
     * here.
     */
    private void updateRestrictAccessState() {
        ConnectionInfo info = new ConnectionDao(context).getConnectionInfo("pref_current_connection_info");
        if (isVpnConnected() && vpnService != null) {
            if(!info.getEnterpriseName().equalsIgnoreCase(enterpriseName)){
                disableEditGateway();
            }
            disableRestrictAccess();
        } else if (info != null && info.isTrustedNetwork()) {
            disableRestrictAccess();
        }
    }

    /**
     * Keeps an existing default connection if it already belongs to this enterprise, comparing
     * names case-insensitively. Otherwise it builds a new one from the gateway and saves it under
     * "pref_default_connection_info".
     */
    private void saveDefaultConnectionInfo(Enterprise updatedEnterprise, Gateway gateway) {
        AppLogger.debug(TAG, "Save Default Connection Info");
        ConnectionDao connectionDao = new ConnectionDao(context);
        ConnectionInfo connectionInfo = connectionDao.getConnectionInfo("pref_default_connection_info");

        if (connectionInfo != null && connectionInfo.getEnterpriseName() != null && (connectionInfo.getEnterpriseName().equalsIgnoreCase(updatedEnterprise.getEnterpriseName()))) {
            AppLogger.debug(TAG, "Connection info in existing default Pref is used.");
        } else {
            connectionInfo = new ConnectionInfo();
            connectionInfo.setEnterpriseName(updatedEnterprise.getEnterpriseName());
            connectionInfo.setGroupOrGatewayName(gateway.getName());
            connectionInfo.setUsername(updatedEnterprise.getUser().getName());

            connectionInfo.setApiVersion(updatedEnterprise.getVersion());
            connectionInfo.setGateway(gateway);
            connectionInfo.setVpnProfileUuid(gateway.getUuid().toString());

            // For newer API versions, a missing captive portal is built from the first host and
            // the service port. This changes the passed gateway, which connectionInfo already
            // references, and it needs a non-empty host list.
            if (GeneralUtils.isVersionAboveOne(updatedEnterprise)){
                if(gateway.getCaptivePortal() == null){
                    CaptivePortal captivePortal = new CaptivePortal();
                    captivePortal.setUrl(GeneralUtils.buildGatewayUrl(gateway.getHosts().getHostList()
                            .get(0), gateway.getServicePort()));
                    gateway.setCaptivePortal(captivePortal);
                }
            }

            // The connect URL is chosen in this order: the single host, then the first host in the
            // list, then the captive portal URL. If none is available, the field stays unset.
            if (!TextUtils.isEmpty(gateway.getHost())) {
                connectionInfo.setConnectUrl(gateway.getHost());
            } else if (gateway.getHosts() != null && gateway.getHosts().getHostList() != null && !gateway.getHosts().getHostList().isEmpty()) {
                connectionInfo.setConnectUrl(gateway.getHosts().getHostList().get(0));
            } else if (gateway.getCaptivePortal() != null && !TextUtils.isEmpty(gateway.getCaptivePortal().getUrl())) {
                connectionInfo.setConnectUrl(gateway.getCaptivePortal().getUrl());
            }

            // When the enterprise has gateway groups, the connection is marked grouped and the
            // first group becomes its default.
            List<GroupedGateway> groupedGateways = new EnterpriseDao(context).getGatewayGroups(updatedEnterprise);
            if (groupedGateways != null && groupedGateways.size() > 0) {
                connectionInfo.setGrouped(true);
                connectionInfo.setGroupedGateway(groupedGateways.get(0));
            }

            connectionDao.saveConnectionInfo(connectionInfo, "pref_default_connection_info");
        }
    }

    /**
     * A zero interval means not configured and leaves the layout's label text unchanged. A
     * non-zero fail-override interval also replaces failOverrideInterval; for example, 600 changes
     * the confirmation text from 300 to 600.
     */
    private void populateAlwaysConnectedFields() {
        AlwaysConnected alwaysConnected = enterprise.getApplicationControl().getAlwaysConnected();
        if (alwaysConnected != null) {
            if (alwaysConnected.getDisconnectInterval() != 0) {
                binding.disconnectIntervalLabel.setText(String.valueOf(alwaysConnected.getDisconnectInterval()));
            }
            if (alwaysConnected.getFailModeOverride() != null && alwaysConnected.getFailModeOverride().getInterval() != 0) {
                failOverrideInterval = alwaysConnected.getFailModeOverride().getInterval();
                binding.restrictedAccessIntervalLabel.setText(String.valueOf(failOverrideInterval));
            }
        }
    }

    /**
     * Built with the notification-permission text, OK and Cancel buttons and a warning title;
     * button clicks go to onPermissionDialogButton.
     */
    private void showPostNotificationsDialog() {
        DialogHelper dialogHelper = new DialogHelper(this);
        Dialog dialog = dialogHelper.createDialog(binding.getRoot().getContext(),
                getResources().getString(R.string.notification_permission_dialog), getString(R.string.all_ok),
                getString(R.string.cancel), DialogType.GENERAL,  true,
                getResources().getString(R.string.warning));

        dialogHelper.setButtonClickListener(view -> onPermissionDialogButton(dialog, view));
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Connects the blocking profile by passing its UUID under "_uuid" through prepareVpnService,
     * so the VPN consent check runs first.
     */
    private void activateFailCloseMode() {
        AppLogger.debug(TAG, "Activate Restricted Mode - Fail Close");
        AppLogger.debug(TAG, "BlockTriggered: false");
        Bundle pendingProfileInfo = new Bundle();
        VpnProfileDao vpnProfileDao = new VpnProfileDao(context);
        VpnProfile blockingProfile = vpnProfileDao.getBlockingProfile();
        if ((blockingProfile != null) && (blockingProfile.getUuid() != null)) {
            pendingProfileInfo.putString("_uuid", blockingProfile.getUuid().toString());
            prepareVpnService(pendingProfileInfo);
        } else {
            AppLogger.error(TAG, "Restricted mode block profile not available");
        }
    }

    /**
     * When the utility's device check is true, only the notification permission is required;
     * elsewhere the app must also be exempt from battery optimizations. Because && short-circuits,
     * a missing battery exemption means hasNotificationPermission is never called, so its dialog
     * does not appear.
     */
    private boolean hasVpnPrerequisites() {
        boolean allows;
        XiaomiUtilities xiaomiUtilities = new XiaomiUtilities();
        if (xiaomiUtilities.isMiui()) {
            allows = hasNotificationPermission();
        } else {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            boolean batteryAllows = powerManager.isIgnoringBatteryOptimizations(getPackageName());
            allows = batteryAllows && hasNotificationPermission();
        }
        return allows;
    }

    /**
     * Locks a control by turning off both enabled and clickable and greys its label.
     * enableRestrictAccess reverses this for the restricted-access control, using white text.
     */
    private void disableEditGateway() {
        binding.alwaysOnToggle.setEnabled(false);
        binding.alwaysOnToggle.setClickable(false);
        binding.alwaysOnLabel.setTextColor(context.getResources().getColor(R.color.disabled, this.getTheme()));
        binding.alwaysOnLabel.setHintTextColor(context.getResources().getColor(R.color.disabled, this.getTheme()));
    }

    private void disableRestrictAccess() {
        AppLogger.debug(TAG, "Disable restrict access");
        binding.restrictedAccessToggle.setEnabled(false);
        binding.restrictedAccessToggle.setClickable(false);
        binding.restrictedAccessLabel.setTextColor(context.getResources().getColor(R.color.disabled, this.getTheme()));
        binding.restrictedAccessLabel.setHintTextColor(context.getResources().getColor(R.color.disabled, this.getTheme()));
    }

    private void enableRestrictAccess() {
        AppLogger.debug(TAG, "Enable restrict access");
        binding.restrictedAccessToggle.setEnabled(true);
        binding.restrictedAccessToggle.setClickable(true);
        binding.restrictedAccessLabel.setTextColor(context.getResources().getColor(R.color.white, this.getTheme()));
        binding.restrictedAccessLabel.setHintTextColor(context.getResources().getColor(R.color.white, this.getTheme()));
    }

    /**
     * Shows the restrict-disable dialog with failOverrideInterval. A positive answer switches to
     * fail open and shows a success alert naming the interval, with an 8000 ms timeout. A negative
     * answer re-checks the toggle the user just cleared. The dialog is dismissed either way.
     */
    private void confirmFailOpen(View view) {
        final DialogHelper dialogHelper = new DialogHelper(this);
        Dialog dialog = dialogHelper.showRestrictDisableReasonDialog(context, hostActivity, failOverrideInterval);
        dialogHelper.setStateListener(new DialogHelper.RestrictStateListener() {
            @Override
            public void onRestrictStateChanged(boolean shouldDisableFail) {
                if (shouldDisableFail) {
                    applyFailMode(FailMode.Open);
                    if (!isFinishing()) {
                        new DialogHelper(this).setTimeoutMillis(8000).showDialog(hostActivity,
                                binding.getRoot().getContext(), context.getString(R.string.restrict_enable_alert, failOverrideInterval + ""), null, null, DialogType.SUCCESS);
                    }
                } else {
                    final ToggleButton toggleView = (ToggleButton) view;
                    toggleView.setChecked(true);
                }
                if (!isFinishing()) {
                    dialog.dismiss();
                }
            }
        });
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Reuses the gateway from the saved default connection when it belongs to this enterprise;
     * otherwise it asks the DAO for the top gateway. For example, a default saved for "A" is
     * reused while editing "a", because the comparison ignores case.
     */
    private Gateway resolveGateway(Enterprise updatedEnterprise) {
        ConnectionInfo info = null;
        ConnectionDao connectionDao = new ConnectionDao(context);
        boolean hasDefaultInfo = connectionDao.hasPreference("pref_default_connection_info");
        if (hasDefaultInfo) {
            info = connectionDao.getConnectionInfo("pref_default_connection_info");
        }
        return (info != null && info.getEnterpriseName().equalsIgnoreCase(updatedEnterprise.getEnterpriseName())) ?
                info.getGateway() : enterpriseDao.getTopGateway(updatedEnterprise);
    }

    /**
     * VpnService.prepare returns an Intent when the user must grant VPN consent, and null when
     * consent already exists. In the null case, onActivityResult is called directly with
     * RESULT_OK, so both paths end up there. A call made while consent is pending only replaces
     * pendingBundle and returns, so the latest request is the one that gets connected.
     */
    protected void prepareVpnService(Bundle bundleInfo) {
        AppLogger.debug(TAG, "VPN: prepareVpnService");
        Intent intent;
        if (prepareInProgress) {
            pendingBundle = bundleInfo;
            return;
        }
        try {
            intent = VpnService.prepare(this);
            AppLogger.debug(TAG, "VPN: VpnService.prepare");
        } catch (IllegalStateException ex) {
            /* this happens if the always-on VPN feature (Android 4.2+) is activated */
            AppLogger.debug(TAG, "VPN: this happens if the always-on VPN feature (Android 4.2+) is activated");
            AppLogger.debug(TAG, "VPN: " + ex.getMessage());
            new DialogHelper(this)
                    .showDialog(hostActivity, binding.getRoot().getContext(),
                            context.getString(R.string.vpn_not_supported_during_lockdown), null, null, DialogType.ERROR);
            return;
        } catch (NullPointerException e) {
            /* not sure when this happens */
            AppLogger.debug(TAG, "VPN: Not sure when this happens exactly, but apparently it does");
            AppLogger.debug(TAG, "VPN: " + e.getMessage());
            new DialogHelper(this)
                    .showDialog(hostActivity, binding.getRoot().getContext(), context.getString(R.string.vpn_not_supported), null, null, DialogType.ERROR);
            return;
        }
        // Stored before the consent screen launches so that onActivityResult can connect it.
        pendingBundle = bundleInfo;
        if (intent != null) {
            try {
                // Set before starting the activity and cleared again if no activity can handle the
                // intent, so later calls are not blocked.
                prepareInProgress = true;
                AppLogger.debug(TAG, "VPN: startActivityForResult: PREPARE_VPN_SERVICE");
                startActivityForResult(intent, PREPARE_VPN_SERVICE);
            } catch (ActivityNotFoundException ex) {
                AppLogger.debug(TAG, "VPN: " + ex.getMessage());
                new DialogHelper(this)
                        .showDialog(hostActivity, binding.getRoot().getContext(),
                                context.getString(R.string.vpn_not_supported), null, null, DialogType.ERROR);
                prepareInProgress = false;
            }
        } else {
            AppLogger.debug(TAG, "VPN: onActivityResult: PREPARE_VPN_SERVICE");
            onActivityResult(PREPARE_VPN_SERVICE, Activity.RESULT_OK, null);
        }
    }

    /**
     * For PREPARE_VPN_SERVICE, pendingBundle is connected only on RESULT_OK with the prerequisites
     * met and the service bound; a declined or failed consent shows the no-permission error. The
     * in-progress flag is cleared in every case, so a new prepare can start.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PREPARE_VPN_SERVICE:
                prepareInProgress = false;
                AppLogger.debug(TAG, "Resultcode:" + resultCode);
                if ((resultCode == RESULT_OK) && (pendingBundle != null)) {
                    AppLogger.debug(TAG, "Profile not null");
                    if (hasVpnPrerequisites()) {
                        AppLogger.debug(TAG, "Success checkPowerWhitelist");
                        if (vpnService != null) {
                            AppLogger.debug(TAG, "mService not null");
                            vpnService.connect(pendingBundle, true);
                        } else {
                            AppLogger.debug(TAG, "mService null");
                        }
                    }
                } else {
                    /* this happens if the always-on VPN feature is activated by a different app,
                     * or if the user declined this app's request */
                    AppLogger.debug(TAG, "this happens if the always-on VPN feature is activated by a different app or the user declined");
                    // When isStateSaved() returns true, the error dialog is skipped.
                    if (getSupportFragmentManager().isStateSaved()) {
                        break;
                    }
                    AppLogger.debug(TAG, "VPN: This happens if the always-on VPN feature is activated by a different app or the user declined");
                    new DialogHelper(this)
                            .showDialog(hostActivity, binding.getRoot().getContext(),
                                    context.getString(R.string.vpn_not_supported_no_permission), null, null, DialogType.ERROR);
                }
                break;
            // Clears the in-progress flag and connects whatever is pending, without checking the
            // result code or the prerequisites.
            case CONNECT_PENDING_PROFILE:
                prepareInProgress = false;
                if (pendingBundle != null) {
                    if (vpnService != null) {
                        vpnService.connect(pendingBundle, true);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
    /**
     * Order matters here. The binding is inflated before any view access, and the enterprise and
     * current connection info are loaded before the toggles are evaluated. The service is bound
     * last, so every isVpnConnected call in this method sees a null service and returns false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = AlwaysConnectedBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        launchIntent = getIntent();
        hostActivity = this;
        context = this;
        enterpriseName = getIntent().getStringExtra("enterpriseName");
        enterprise = getEnterprise(enterpriseName);
        EnterpriseLogoLoader.showEnterpriseLogo(context, enterprise, binding.header.logo);

        connectionInfoStore = new ConnectionDao(context);
        currentConnectionInfo = connectionInfoStore.getConnectionInfo("pref_current_connection_info");


        binding.header.settingsButton.setEnabled(true);
        binding.header.settingsButton.setOnClickListener(this::openSettings);
        binding.header.backButton.setOnClickListener(v -> onBackPressed());
        if(enterprise!=null && enterprise.getApplicationControl() != null) {
            if (isAlwaysOnEnabled()) {
                AppLogger.debugAtLevel3(TAG, "Always ON is enabled");
                binding.alwaysOnToggle.setChecked(true);
            } else {
                AppLogger.debugAtLevel3(TAG, "Always ON is disabled");
                binding.alwaysOnToggle.setChecked(false);
            }
            if(enterprise.getApplicationControl()!=null && enterprise.getApplicationControl().getAlwaysConnected()!=null
                    && !TextUtils.isEmpty(enterprise.getApplicationControl().getAlwaysConnected().getFailMode())){
                // Restricted access shows as checked only when the stored fail mode matches
                // FailMode.Close's text, ignoring case; any other non-empty value shows it
                // unchecked.
                binding.restrictedAccessToggle.setChecked(enterprise.getApplicationControl().getAlwaysConnected()
                                .getFailMode().equalsIgnoreCase(FailMode.Close.toString()));
                ConnectionDao connectionDao = new ConnectionDao(context);
                ConnectionInfo connectionInfo = connectionDao.getConnectionInfo("pref_current_connection_info");
                // Because the service is not yet bound, this reduces to the trusted-network check;
                // updateRestrictAccessState revisits it after binding. applyFailMode(null) here
                // saves no new mode and only ensures the blocking profile when the toggle is
                // checked.
                if ((isVpnConnected() || connectionInfo.isTrustedNetwork())) {
                    disableRestrictAccess();
                } else {
                    enableRestrictAccess();
                    applyFailMode(null);
                }
            }
            populateAlwaysConnectedFields();
        }
        // The always-on toggle is locked when there is no enterprise, no application control,
        // gateway editing is not allowed, or there are no gateways.
        if(enterprise==null ||(enterprise!=null &&
                (enterprise.getApplicationControl()==null || (enterprise.getApplicationControl()!=null &&
                        !enterprise.getApplicationControl().isEditGateway())) ||
                enterprise.getGateways().getGatewayList().isEmpty())){
            AppLogger.debug(TAG,"Edit gateway may false || gateway list is empty");
            disableEditGateway();
        }

        binding.alwaysOnToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isChecked = ((ToggleButton) view).isChecked();
                // Turning always-on off stops both handler services first, before the
                // other-enterprise check below, so they stop even if the change is then refused.
                if(!isChecked){
                    //Stop DisconnectHandlerService
                    if(new GeneralUtils(context).isServiceRunning(DisconnectHandlerService.class)){
                        stopService(new Intent(getBaseContext(), DisconnectHandlerService.class));
                    }

                    if(new GeneralUtils(context).isServiceRunning(FailOverrideHandlerService.class)){
                        stopService(new Intent(getBaseContext(), FailOverrideHandlerService.class));
                    }

                }
                // userModifiedAlwaysOn records whether the user's choice differs from the portal
                // setting. Portal on and user turns it off gives true; portal off and user turns
                // it on gives true; matching the portal gives false.
                if (!enterpriseDao.hasOtherAlwaysOnEnterprise(enterpriseName)) {
                    if(GeneralUtils.isVersionAboveOne(enterprise)){
                        if(enterprise.isAlwaysONEnabledInPortal()){
                            if(!isChecked){
                                enterprise.setUserModifiedAlwaysOn(true);
                            }else{
                                enterprise.setUserModifiedAlwaysOn(false);
                            }
                            AppLogger.debug(TAG,"User modified alwaysON status "+enterprise.isUserModifiedAlwaysOn());
                        }else{
                            if(!isChecked){
                                enterprise.setUserModifiedAlwaysOn(false);
                            }else{
                                enterprise.setUserModifiedAlwaysOn(true);
                            }
                            AppLogger.debug(TAG,"user modified alwaysON status: "+enterprise.isUserModifiedAlwaysOn());
                        }
                    }
                    enterprise.getApplicationControl().setAlwaysOn(isChecked);
                    // Enabling always-on for a newer enterprise that has no settings creates
                    // defaults: disconnect allowed, interval 120 and fail open.
                    if(GeneralUtils.isVersionAboveOne(enterprise)) {
                        if (isChecked && enterprise.getApplicationControl().getAlwaysConnected() == null) {
                            AlwaysConnected alwaysConnected = new AlwaysConnected();
                            alwaysConnected.setAllowDisconnect(true);
                            alwaysConnected.setDisconnectInterval(120L);
                            alwaysConnected.setFailMode(FailMode.Open.toString());
                            enterprise.getApplicationControl().setAlwaysConnected(alwaysConnected);
                        }
                    }
                    enterpriseDao.saveEnterprise(enterprise);
                    // The gateway is resolved after the enterprise is saved. When enabling, its
                    // UUID becomes the default VPN profile.
                    final Gateway gateway = resolveGateway(enterprise);
                    AppLogger.debug(TAG, "UUID: " + gateway.getUuid());

                    if (isChecked) {
                        binding.restrictedAccessToggle.setClickable(true);
                        saveDefaultConnectionInfo(enterprise, gateway);
                        // Set default VPN profile UUID
                        sharedPreferencesManager.put("pref_default_vpn_profile", gateway.getUuid().toString());
                    }
                    sharedPreferencesManager.put("pref_always_on", isChecked);
                    ConnectionInfo connectionInfo = new ConnectionDao(getBaseContext()).getConnectionInfo("pref_current_connection_info");
                    // When always-on was just enabled and no VPN is up on an untrusted network,
                    // MainActivity is restarted in a fresh task with the START_PROFILE action and
                    // the gateway UUID to connect. Otherwise the screen goes back when it was
                    // launched with a non-empty "go_back_to_main_activity" extra, or else shows a
                    // success message.
                    if (!isVpnConnected() && isChecked && !connectionInfo.isTrustedNetwork()) {
                        Intent startVpnIntent = new Intent(context, MainActivity.class);
                        startVpnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startVpnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startVpnIntent.setAction("com.verizon.trustedconnection.action.START_PROFILE");
                        startVpnIntent.putExtra("com.verizon.trustedconnection.VPN_PROFILE_ID", gateway.getUuid().toString());
                        startActivity(startVpnIntent);
                    } else if (launchIntent.hasExtra("go_back_to_main_activity") && !TextUtils.isEmpty(launchIntent.getStringExtra("go_back_to_main_activity"))) {
                        onBackPressed();
                    }else {
                        if (!isFinishing()) {
                            new DialogHelper(this)
                                    .showDialog(hostActivity, binding.getRoot().getContext(), getString(R.string.updated_success), null, null, DialogType.SUCCESS);
                        }
                    }
                } else {
                    // Another enterprise already holds always-on, so the toggle is cleared and an
                    // error is shown; nothing is saved on this path.
                    ToggleButton toggleView = (ToggleButton) view;
                    toggleView.setChecked(false);
                    if (!isFinishing()) {
                        new DialogHelper(this)
                                .showDialog(hostActivity, binding.getRoot().getContext(), getString(R.string.enterprise_with_always_on), null, null, DialogType.ERROR);
                    }
                }
            }
        });
        binding.restrictedAccessToggle.setOnClickListener(this::onRestrictAccessToggled);
        // Bind to VPN Service
        Intent intent = new Intent(this, VpnStateService.class);
        // BIND_AUTO_CREATE creates the service if needed; vpnServiceConnection finishes the setup
        // asynchronously.
        bindService(intent, vpnServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The listener is removed before unbinding, and the shared DialogHelper instance is released
     * before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // Stop listening for VPN state changes
        if (vpnService != null) {
            vpnService.unregisterListener(this);
        }
        unbindService(vpnServiceConnection);
        DialogHelper.getInstance(this).releaseInstance();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Hides any open soft keyboard each time the screen returns to the foreground.
        GeneralUtils.hideKeyboard(this);
        super.onResume();
    }

    /**
     * Called by VpnStateService on state changes. Only BLOCKED gives feedback: an alert with an
     * 8000 ms timeout saying restricted mode is active.
     */
    @Override
    public void stateChanged() {
        AppLogger.debug(TAG, "VPN state changed: " + vpnService.getState());
        if (vpnService != null && vpnService.getState() == VpnStateService.State.BLOCKED) {
            if (!isFinishing()) {
                new DialogHelper(this).setTimeoutMillis(8000)
                        .showDialog(hostActivity, binding.getRoot().getContext(), getString(R.string.restricted_mode_activated), null, null, DialogType.SUCCESS);
            }
        }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission from API 33; below that level this always returns
     * true. When the permission is missing, the explanatory dialog is shown as a side effect, so
     * any caller that gets false has already prompted the user.
     */
    public boolean hasNotificationPermission() {
        if (Build.VERSION.SDK_INT >= 33) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                showPostNotificationsDialog();
                return false;
            }
        }
        return true;
    }
}
