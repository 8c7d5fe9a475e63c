/*
 * Drives the home screen's connect cycle. The power button, or an intent from a background service
 * or a sign-in screen, sets connectionInfo and runs it through profile sync, prelogin, gateway
 * login and VPN consent until VpnStateService is asked to connect. Each step is recorded in the
 * shared ConnectionFlow, which this screen and the RetryManager both listen to. VpnStateService
 * callbacks then move the flow to COMPLETED, FAILED or NOT_STARTED and start or stop the services
 * tied to the tunnel. connectionInfo is saved under the current key at most steps so that later
 * intents can reread it, and intents are acted on only once the service binding exists.
 */
package com.eltator.sase.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.dorroria.data.vpnprofile.VpnProfile;
import com.eltator.sase.apis.ConnectApi;
import com.eltator.sase.apis.ConnectionFlow;
import com.eltator.sase.apis.RetryManager;
import com.eltator.sase.enums.DialogType;
import com.eltator.sase.models.RegisterRequest;
import com.eltator.sase.models.entities.AlwaysConnected;
import com.eltator.sase.models.entities.ApplicationControl;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.entities.Gateway;
import com.eltator.sase.models.entities.GroupedGateway;
import com.eltator.sase.models.entities.Node;
import com.eltator.sase.models.responses.GeneralResponse;
import com.eltator.sase.models.responses.TunnelResponse;
import com.eltator.sase.services.DisconnectHandlerService;
import com.eltator.sase.services.FailOverrideHandlerService;
import com.eltator.sase.services.KeepAliveService;
import com.eltator.sase.services.PostEIPService;
import com.eltator.sase.services.PostMetricReportingService;
import com.eltator.sase.services.ProbingOptimalGatewayService;
import com.eltator.sase.services.TunnelMonitorService;
import com.eltator.sase.services.WssNotificationService;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.AutoDisconnectAlertWorker;
import com.eltator.sase.utils.AutoDisconnectWorker;
import com.eltator.sase.utils.CryptoManager;
import com.eltator.sase.utils.DialogHelper;
import com.eltator.sase.utils.EnterpriseLogoLoader;
import com.eltator.sase.utils.GeneralUtils;
import com.eltator.sase.utils.MdmConfig;
import com.eltator.sase.utils.NetworkUtils;
import com.eltator.sase.utils.PasswordExpiryUtils;
import com.verizon.trustedconnection.R;

import org.strongswan.android.logic.VpnStateService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.connection.dao.ConnectionDao;
import app.connection.dao.EnterpriseDao;
import app.connection.dao.VpnProfileDao;
import app.databinding.HomeBinding;
import app.network.ApiCallHelper;
import app.network.ApiServiceFactory;
import app.network.CertificateStore;
import app.network.GatewayLogin;
import app.network.ProfileSyncManager;
import callbacks.ApiCallback;
import callbacks.ConnectionListener;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Home screen: the current enterprise with its gateways (or gateway groups) and the power button.
 * Connecting runs ConnectionFlow: profile sync when the enterprise profile's lifetime is up,
 * prelogin, gateway login (password, OTP/TOTP and SAML screens come back here with their extras),
 * VPN consent, then VpnStateService.connect. Every background intent (START_PROFILE, RECONNECT,
 * TRUSTED_NETWORK, ...) lands here; VpnStateService state changes update the screen and start or
 * stop the services that run while connected.
 */
public class MainActivity extends BaseActivity implements VpnStateService.VpnStateListener,
        ConnectionFlow.StateListener {
    public static final String TAG = "MainActivity";

    /**
     * ConnectionDao keys for two ConnectionInfo copies. The current one is rewritten at most steps
     * of a flow. The default one is saved only while always-on is set, and it is read back by the
     * optimal-probe restart and as a fallback when the current copy has no enterprise name.
     */
    private static final String CURRENT_INFO = "pref_current_connection_info";
    private static final String DEFAULT_INFO = "pref_default_connection_info";
    /**
     * Unique work names, so that REPLACE in scheduleAutoDisconnect keeps at most one pending alert
     * and one pending disconnect, and onDisconnected can cancel both by name.
     */
    private static final String AUTO_DISCONNECT_WORK = "auto_disconnect";
    private static final String AUTO_DISCONNECT_ALERT_WORK = "auto_disconnect_alert";
    /**
     * Request code of the VPN consent screen; prepareVpnService also passes it to onActivityResult
     * directly when consent is already held.
     */
    private static final int PREPARE_VPN_SERVICE = 0;

    HomeBinding binding;
    /**
     * Read from pref_always_on in onCreate and again at each connection start. It decides whether
     * the connection is also saved as the default and what retry count a failure gets in
     * onStateChanged.
     */
    boolean alwaysOn;
    /**
     * Restored from pref_reconnect_on and set by a RECONNECT intent. While it is set, a failed
     * flow starts retries and the binding callback reconnects; resetReconnect clears it once the
     * tunnel connects.
     */
    boolean reconnectOn;
    boolean tunnelOrderReconnectOn;
    /**
     * Set in loadEnterprise when the user's expiry date gives a negative count from
     * calculateDaysUntilExpiry; an empty expiry leaves it false.
     */
    boolean passwordExpired;
    /**
     * Retries the connection after a failed flow. It listens to connectionFlow and reports to
     * retryCallback, which shows the retry dialogs.
     */
    RetryManager apiClient;
    /**
     * State of the current attempt; startConnectionFlow refuses to start while isInProgress is
     * true, and updateScreen derives the status text from it.
     */
    ConnectionFlow connectionFlow;
    /**
     * The connection being worked on. Each entry point replaces it, either from the store or from
     * the spinner selection.
     */
    ConnectionInfo connectionInfo;
    ConnectionDao connectionStore;
    Enterprise enterprise;
    EnterpriseDao enterpriseRepository;
    Context context;
    Activity activity;

    private DialogHelper dialogHelper;
    private ConnectionRetryCallback retryCallback;
    /**
     * Null until the binding connects and again after the service disconnects; each use in this
     * class checks it or goes through isVpnConnected first.
     */
    private VpnStateService vpnService;
    /**
     * Becomes true once onServiceConnected has run. Until then onNewIntent only stores the intent
     * for the binding callback to handle, and onResume does not reload the enterprise.
     */
    private boolean bound;
    /** Re-created after a configuration change: the intent it brings was handled already. */
    private boolean restored;
    /** Connect bundle kept while the VPN consent screen is open. */
    private Bundle pendingBundle;
    /** Flow state set once the pending bundle is handed to VpnStateService. */
    private ConnectionFlow.State pendingState;
    /** Set while ProfileSyncManager runs; whichever of its listener or a 1003 callback comes first continues. */
    private boolean profileSyncPending;
    /** Gateway groups or, when the enterprise has none, its gateways, as listed in the spinner. */
    private final List<Object> gatewayItems = new ArrayList<>();
    /**
     * Package name plus ".action.". handleIntent acts only on actions with this prefix and matches
     * what follows it, e.g. "<package>.action.RECONNECT" is matched as "RECONNECT". It also forms
     * the key of the stored trusted-network flag.
     */
    private String actionPrefix;

    /**
     * Binding to VpnStateService, made at the end of onCreate and released in onDestroy.
     */
    private final ServiceConnection vpnServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only the local binder yields the service object. Registering the listener and
            // calling stateChanged at once brings the screen in line with a tunnel that was
            // already up before this screen bound.
            if (service instanceof VpnStateService.LocalBinder) {
                vpnService = ((VpnStateService.LocalBinder) service).getService();
                vpnService.registerListener(MainActivity.this);
                stateChanged();
            }
            // Intents that arrived before the binding are handled now, when the tunnel state is known.
            bound = true;
            // getIntent is the launch intent, or the last intent stored by onNewIntent before the
            // binding existed.
            if (!restored) {
                handleIntent(getIntent());
            }
            // A reconnect pending from before a restart (pref_reconnect_on) resumes here, once the
            // tunnel state is known. It is skipped when a tunnel is up or coming up, when a flow
            // already runs (e.g. one just started by the handled intent), or when there is no
            // enterprise to connect to.
            if (reconnectOn && !isVpnConnected() && !connectionFlow.isInProgress() && !TextUtils.isEmpty(connectionInfo.getEnterpriseName())) {
                AppLogger.debug(TAG, "Reconnect after restart");
                startConnectionFlow(true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the service gone, isVpnConnected and the state handlers treat the tunnel as
            // absent until the binding returns.
            vpnService = null;
        }
    };

    /**
     * Sets up the views, the flow and its listeners, and reads the stored connection. It then
     * binds VpnStateService, whose callback handles the launch intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated and set first, because initLoaderView looks up the loader icon in
        // the content view and every listener below uses the binding's views.
        binding = HomeBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        initLoaderView();
        // A saved state means the system re-created this screen, so the binding callback skips the
        // launch intent.
        restored = savedInstanceState != null;
        context = this;
        activity = this;
        actionPrefix = getPackageName() + ".action.";
        connectionStore = new ConnectionDao(this);
        // The same EnterpriseDao that BaseActivity created, under a second name.
        enterpriseRepository = enterpriseDao;
        dialogHelper = new DialogHelper(this);
        apiClient = new RetryManager();
        retryCallback = new ConnectionRetryCallback(this, dialogHelper);
        // Both the RetryManager and this screen listen to the flow, so each state change reaches
        // both of them.
        apiClient.setCallback(retryCallback);
        connectionFlow = new ConnectionFlow();
        connectionFlow.addListener(apiClient);
        connectionFlow.addListener(this);
        // The retry flags come from preferences so that they outlive the screen; resetReconnect
        // clears pref_reconnect_on once a tunnel connects.
        alwaysOn = sharedPreferencesManager.getBoolean("pref_always_on", false);
        reconnectOn = sharedPreferencesManager.getBoolean("pref_reconnect_on", false);
        // The last saved current connection. loadEnterprise below picks its enterprise and selects
        // its group or gateway in the spinner.
        connectionInfo = connectionStore.getConnectionInfo(CURRENT_INFO);

        binding.header.settingsButton.setOnClickListener(v -> open(SettingsActivity.class));
        binding.header.more.setOnClickListener(v -> openConnectionStatus());
        binding.header.llCertificateWarning.setOnClickListener(v -> open(InstallCaCertificateActivity.class));
        binding.layoutConnected.connectionStatus.setOnClickListener(v -> openConnectionStatus());
        binding.registerButton.btnRegister.setOnClickListener(v -> open(RegisterActivity.class));
        binding.powerLayout.powerButton.setOnClickListener(v -> onPowerClicked());
        // Copies the chosen label into the grouped-gateway text. The adapter's items are the
        // labels loadEnterprise builds, so the text is that label.
        binding.serverSelection.enterpriseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                binding.serverSelection.groupedGateway.setText(String.valueOf(parent.getItemAtPosition(position)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // A launch intent naming an enterprise shows that one; without a name, loadEnterprise
        // falls back to the current, always-on or first enterprise.
        loadEnterprise(getIntent().getStringExtra("enterpriseName"));
        // The launch intent is handled in the binding callback rather than here, because its
        // handling needs the tunnel state.
        bindService(new Intent(this, VpnStateService.class), vpnServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * setIntent stores the intent so that the binding callback handles it if the service is not
     * bound yet; once bound, the intent is handled at once.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (bound) {
            handleIntent(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The CA certificate check runs on every return, since the install screen may have added
        // certificates in the meantime.
        showCertificateWarning();
        // The settings screens may have changed the enterprises, their gateways or the remembered password.
        if (bound && !isVpnConnected() && !connectionFlow.isInProgress()) {
            // Keeps the shown enterprise; with none shown, the null name lets loadEnterprise
            // choose one.
            loadEnterprise(enterprise != null ? enterprise.getEnterpriseName() : null);
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before unbinding, so the service keeps no reference to this
        // destroyed screen.
        if (vpnService != null) {
            vpnService.unregisterListener(this);
        }
        unbindService(vpnServiceConnection);
        super.onDestroy();
    }

    /**
     * Acts on the action and the extras the background parts and the sign-in screens send. Each
     * intent is handled once: its action and extras are dropped afterwards.
     */
    private void handleIntent(Intent intent) {
        // The action and the extras are checked separately: one intent can carry both, and the
        // action runs first. An action without the prefix skips the switch, and only its extras
        // are read.
        String action = intent.getAction();
        AppLogger.debug(TAG, "handleIntent: " + action);
        if (action != null && action.startsWith(actionPrefix)) {
            switch (action.substring(actionPrefix.length())) {
                case "START_PROFILE" -> startProfile();
                case "START_PROFILE_OPTIMAL" -> startOptimalProfile(intent);
                case "RECONNECT" -> reconnect();
                case "RESTRICTED" -> activateFailCloseMode();
                case "TRUSTED_NETWORK" -> onTrustedNetwork(intent.getBooleanExtra("IS_TRUSTED_NETWORK", false),
                        intent.getBooleanExtra("IS_EIP_SUPPORTED", false));
                // AUTO_DISCONNECT passes byUser false, so the always-on disconnect timer is not
                // started; DISCONNECT counts as the user's own.
                case "AUTO_DISCONNECT" -> disconnect(false);
                case "DISCONNECT" -> disconnect(true);
                default -> AppLogger.debug(TAG, "Unhandled action " + action);
            }
        }

        // At most one extras case runs per intent, checked in this order. The profile-sync
        // callback comes before cancellation because it carries operation_cancelled itself when
        // its screen was cancelled.
        String password = intent.getStringExtra("password");
        if (intent.hasExtra("auto_profile_sync_callback")) {
            continueAfterProfileSync(intent.hasExtra("operation_cancelled"), password);
        } else if (intent.hasExtra("operation_cancelled")) {
            // A cancel from any other screen ends the flow.
            cancelConnectionFlow();
        } else if (intent.hasExtra("tunnel_response")) {
            // OTP and TOTP screens return the login's tunnel XML. fromLogin is true, so a response
            // without a tunnel password fails the flow instead of starting another login.
            processTunnelResponse(intent.getStringExtra("tunnel_response"), true);
        } else if (intent.hasExtra("connect_saml_response")) {
            AppLogger.debug(TAG, "SAML login done, prelogin again");
            // The connection is reread from the store, where handleSamlRedirection saved the
            // prelogin uuid that this second prelogin sends.
            connectionInfo = connectionStore.getConnectionInfo(CURRENT_INFO);
            preLogin();
        } else if (intent.hasExtra("connect_get_password_callback") && !TextUtils.isEmpty(password)) {
            // Reached only with a non-empty password; an empty one falls through to the later
            // cases.
            connectionInfo = connectionStore.getConnectionInfo(CURRENT_INFO);
            setPassword(password);
            // is_forbidden is echoed back from the extras authLogin gave the login screen when it
            // asked after a 403.
            authLogin(intent.hasExtra("is_forbidden"));
        } else if (intent.hasExtra("success_message") && intent.hasExtra("registered_enterpriseName")) {
            // A registration screen returns the new enterprise's name; it is shown at once and
            // named in the success dialog.
            String registered = intent.getStringExtra("registered_enterpriseName");
            loadEnterprise(registered);
            dialogHelper.showDialog(activity, binding.getRoot().getContext(),
                    String.format(getString(R.string.registration_success), registered), null, null, DialogType.SUCCESS);
        } else if (intent.hasExtra("enterpriseName") && !connectionFlow.isInProgress()) {
            // A plain enterprise switch is ignored while a flow runs, so the shown enterprise does
            // not change under a running connection.
            loadEnterprise(intent.getStringExtra("enterpriseName"));
        }
        // Replacing the intent with a bare one drops its action and extras, so neither a
        // re-created screen nor a later binding acts on them a second time.
        setIntent(new Intent(this, MainActivity.class));
        updateScreen();
    }

    /**
     * Shows the named enterprise (or the current, always-on or first one) with its gateway groups,
     * or its gateways when it has no groups; with no enterprise only the register footer shows.
     */
    private void loadEnterprise(String enterpriseName) {
        // With no registered enterprise, only the register footer shows; otherwise the server
        // selection and the power button show.
        List<String> names = enterpriseRepository.getEnterpriseNames();
        boolean none = names == null || names.isEmpty();
        binding.registerButton.getRoot().setVisibility(none ? View.VISIBLE : View.GONE);
        binding.serverSelection.getRoot().setVisibility(none ? View.GONE : View.VISIBLE);
        binding.powerLayout.getRoot().setVisibility(none ? View.GONE : View.VISIBLE);
        // Cleared before the early return, so buildConnectionInfo finds nothing to connect to when
        // there are no enterprises.
        gatewayItems.clear();
        if (none) {
            enterprise = null;
            return;
        }
        // Fallback order for a missing or unknown name: the current connection's enterprise, then
        // the always-on enterprise, then the first name. E.g. with names [A, B], no current
        // connection and B always-on, B is shown.
        if (TextUtils.isEmpty(enterpriseName) || !names.contains(enterpriseName)) {
            Enterprise alwaysOnEnterprise = enterpriseRepository.getAlwaysOnEnterprise();
            if (names.contains(connectionInfo.getEnterpriseName())) {
                enterpriseName = connectionInfo.getEnterpriseName();
            } else if (alwaysOnEnterprise != null) {
                enterpriseName = alwaysOnEnterprise.getEnterpriseName();
            } else {
                enterpriseName = names.get(0);
            }
        }
        enterprise = getEnterprise(enterpriseName);
        if (enterprise == null) {
            return;
        }
        List<GroupedGateway> groups = enterpriseRepository.getGatewayGroups(enterprise);
        // Groups take precedence: an enterprise with at least one group lists only its groups,
        // never its separate gateways.
        if (!groups.isEmpty()) {
            gatewayItems.addAll(groups);
        } else if (enterprise.getGateways() != null && enterprise.getGateways().getGatewayList() != null) {
            List<Gateway> gateways = new ArrayList<>(enterprise.getGateways().getGatewayList());
            // Sorting works on a copy, so the enterprise's own gateway list keeps its stored
            // order.
            Collections.sort(gateways, new GatewayPriorityComparator(this));
            gatewayItems.addAll(gateways);
        }
        List<String> labels = new ArrayList<>();
        int selected = 0;
        // Labels are added in the same order as gatewayItems, so buildConnectionInfo can map a
        // spinner position back to its item. The last label equal to the current connection's
        // group or gateway name is selected; with no match, the first is.
        for (Object item : gatewayItems) {
            String label = item instanceof GroupedGateway ? ((GroupedGateway) item).getName() : ((Gateway) item).getName();
            if (label != null && label.equals(connectionInfo.getGroupOrGatewayName())) {
                selected = labels.size();
            }
            labels.add(label);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.serverSelection.enterpriseSpinner.setAdapter(adapter);
        // setSelection is skipped for an empty list, where no position exists.
        if (!labels.isEmpty()) {
            binding.serverSelection.enterpriseSpinner.setSelection(selected);
        }
        EnterpriseLogoLoader.showEnterpriseLogo(context, enterprise, binding.header.logo);
        Enterprise.User user = enterprise.getUser();
        binding.serverSelection.userName.setText(user != null ? user.getName() : "");
        // With no user, or an empty expiry, passwordExpired stays false.
        passwordExpired = user != null && !TextUtils.isEmpty(user.getPasswordExpires())
                && PasswordExpiryUtils.calculateDaysUntilExpiry(user.getPasswordExpires()) < 0;
    }

    /**
     * Connection info for the gateway or group selected in the spinner of the shown enterprise.
     */
    private ConnectionInfo buildConnectionInfo() {
        int position = binding.serverSelection.enterpriseSpinner.getSelectedItemPosition();
        // Returns null without an enterprise or a user, or when the spinner position lies outside
        // gatewayItems, e.g. -1 when nothing is selected.
        if (enterprise == null || enterprise.getUser() == null || position < 0 || position >= gatewayItems.size()) {
            return null;
        }
        Object item = gatewayItems.get(position);
        ConnectionInfo info = new ConnectionInfo();
        String url = null;
        Gateway gateway;
        // A group connects through its top gateway and its own host, and is marked grouped so that
        // startVpn may use a node the server proposes.
        if (item instanceof GroupedGateway group) {
            gateway = enterpriseRepository.getTopGroupGateway(group);
            info.setGrouped(true);
            info.setGroupedGateway(group);
            info.setGroupOrGatewayName(group.getName());
            url = group.getHost();
        } else {
            gateway = (Gateway) item;
            info.setGroupOrGatewayName(gateway.getName());
        }
        // URL precedence: the group's host, then the gateway's captive-portal URL, then the
        // enterprise's server URL. E.g. a single gateway without a portal connects to the server
        // URL.
        if (TextUtils.isEmpty(url) && gateway.getCaptivePortal() != null) {
            url = gateway.getCaptivePortal().getUrl();
        }
        info.setConnectUrl(TextUtils.isEmpty(url) ? enterprise.getServerUrl() : url);
        info.setEnterpriseName(enterprise.getEnterpriseName());
        info.setUsername(enterprise.getUser().getName());
        info.setApiVersion(enterprise.getVersion());
        info.setGateway(gateway);
        // The gateway's UUID names the VPN profile that startVpn later hands to VpnStateService
        // under "_uuid".
        info.setVpnProfileUuid(gateway.getUuid().toString());
        info.setFqdn(GeneralUtils.isFqdnPreferredIke());
        info.setEipPostureInterval(15);
        info.setMetricInterval(5);
        ApplicationControl control = enterprise.getApplicationControl();
        // The stored password is copied only when the enterprise remembers credentials; otherwise
        // authLogin asks for one.
        if (control != null && control.isRememberCredential()) {
            info.setPassword(enterprise.getUser().getPassword());
        }
        return info;
    }

    /**
     * One button acts by state: a tunnel that is up or coming up is disconnected, a running flow
     * is cancelled, and otherwise a new flow starts from the spinner's selection.
     */
    private void onPowerClicked() {
        if (isVpnConnected()) {
            disconnect(true);
        } else if (connectionFlow.isInProgress()) {
            cancelConnectionFlow();
        } else {
            ConnectionInfo info = buildConnectionInfo();
            // Without a usable selection, connectionInfo keeps its previous value and nothing
            // starts.
            if (info == null) {
                return;
            }
            connectionInfo = info;
            startConnectionFlow(false);
        }
    }

    /**
     * Starts connecting with connectionInfo: a profile sync first when the enterprise profile's
     * lifetime is up (not on a reconnect), then prelogin.
     */
    void startConnectionFlow(boolean reconnect) {
        // Keeps every flow and view change on the main thread whatever thread calls in.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Delayed retries call in from a timer thread.
            runOnUiThread(() -> startConnectionFlow(reconnect));
            return;
        }
        AppLogger.debug(TAG, "startConnectionFlow: reconnect " + reconnect);
        // A second start while one runs is dropped, e.g. a retry that fires while the user's own
        // attempt is still at prelogin.
        if (connectionFlow.isInProgress()) {
            AppLogger.debug(TAG, "Already in a connection flow: " + connectionFlow.getState());
            return;
        }
        // Reread because an intent may have pointed connectionInfo at an enterprise other than the
        // one shown.
        enterprise = enterpriseRepository.getEnterprise(connectionInfo.getEnterpriseName());
        if (enterprise == null || connectionInfo.getGateway() == null) {
            AppLogger.error(TAG, "No enterprise or gateway to connect to");
            return;
        }
        // Reread because the settings screen may have changed it since onCreate; it decides
        // whether this connection is also saved as the default.
        alwaysOn = sharedPreferencesManager.getBoolean("pref_always_on", false);
        // STARTED is set before any request, so isInProgress stops a second start for the rest of
        // the flow.
        connectionFlow.setState(ConnectionFlow.State.STARTED);
        connectionStore.saveConnectionInfo(connectionInfo, CURRENT_INFO);
        if (alwaysOn) {
            connectionStore.saveConnectionInfo(connectionInfo, DEFAULT_INFO);
        }
        showProgress(getString(R.string.connecting_to) + " " + connectionInfo.getGroupOrGatewayName() + "...");
        ApplicationControl control = enterprise.getApplicationControl();
        // A sync check runs only on a fresh start for an enterprise with a lifetime and an earlier
        // sync time, and checkProfileExpiry decides whether the lifetime is up. Reconnects go
        // straight to prelogin.
        if (!reconnect && control != null && control.getLifetime() != null && enterprise.getLastProfileSync() != null) {
            profileSyncPending = true;
            ProfileSyncManager syncManager = new ProfileSyncManager(context, activity);
            syncManager.setListener(new ProfileSyncManager.SyncListener() {
                @Override
                public void onStart() {
                    // The sync listener's calls are posted to the UI thread, since they touch
                    // views and the flow.
                    runOnUiThread(() -> showProgress(getString(R.string.syncing_profile)));
                }

                @Override
                public void onComplete() {
                    runOnUiThread(() -> continueAfterProfileSync(false, null));
                }

                @Override
                public void onFailure(Throwable t) {
                    AppLogger.error(TAG, "Profile sync failed: " + t.getMessage());
                    // A failed sync still goes on to prelogin with the profile already stored.
                    runOnUiThread(() -> continueAfterProfileSync(false, null));
                }
            });
            syncManager.checkProfileExpiry(connectionInfo, enterprise);
        } else {
            preLogin();
        }
    }

    /**
     * After a profile sync, from its listener or from a screen it opened (1003): goes on with
     * prelogin, with the password that screen returned, unless the user cancelled.
     */
    private void continueAfterProfileSync(boolean cancelled, String password) {
        // A screen's 1003 may also reach a new instance of this screen, whose flow has not started.
        if (!profileSyncPending && connectionFlow.isInProgress()) {
            // E.g. a 1003 that arrives after the listener already continued finds the flag cleared
            // and the flow running, and is dropped. With no flow running, the intent goes on as a
            // fresh start.
            return;
        }
        profileSyncPending = false;
        if (cancelled) {
            cancelConnectionFlow();
            return;
        }
        // Reread because the sync may have saved a new profile for the enterprise.
        enterprise = enterpriseRepository.getEnterprise(connectionInfo.getEnterpriseName());
        if (!TextUtils.isEmpty(password)) {
            setPassword(password);
        }
        preLogin();
    }

    /**
     * The password the login screen returned; kept with the enterprise when it remembers credentials.
     */
    private void setPassword(String password) {
        // Saved at once, so that any later reread of the current connection keeps the password.
        connectionInfo.setPassword(password);
        connectionStore.saveConnectionInfo(connectionInfo, CURRENT_INFO);
        enterprise = enterpriseRepository.getEnterprise(connectionInfo.getEnterpriseName());
        // The enterprise's copy changes only when it remembers credentials, which matches
        // buildConnectionInfo and startProfile, the only places that read it back.
        if (enterprise != null && enterprise.getUser() != null && enterprise.getApplicationControl() != null
                && enterprise.getApplicationControl().isRememberCredential()) {
            enterprise.getUser().setPassword(password);
            enterpriseRepository.saveEnterprise(enterprise);
        }
    }

    /**
     * Prelogin to the connect URL. 2xx gives a tunnel response; 401/403 go to the gateway login
     * (403 after clearing the password); 503 shows the maintenance dialog; 307 opens the SAML page.
     */
    private void preLogin() {
        // A missing enterprise, gateway or URL fails the flow before any request is sent.
        if (enterprise == null || connectionInfo.getGateway() == null || TextUtils.isEmpty(connectionInfo.getConnectUrl())) {
            AppLogger.error(TAG, "preLogin: nothing to connect to");
            connectionFlow.setState(ConnectionFlow.State.FAILED);
            return;
        }
        // Also reached straight from the SAML and profile-sync intents, where this screen may not
        // have marked the flow as started.
        if (!connectionFlow.isInProgress()) {
            connectionFlow.setState(ConnectionFlow.State.STARTED);
        }
        String enterpriseName = connectionInfo.getEnterpriseName();
        String username = connectionInfo.getUsername();
        String uuid = connectionInfo.getUuid();
        ApplicationControl control = enterprise.getApplicationControl();
        // Password-less login is requested whenever credentials are not remembered, including for
        // an enterprise without application control.
        boolean passwordLessLogin = control == null || !control.isRememberCredential();
        RegisterRequest registerRequest = new RegisterRequest();
        // Groups ask the server to look for the best gateway.
        registerRequest.setLookForBest(connectionInfo.isGrouped());
        registerRequest.setAction("prelogin");
        registerRequest.setEntName(enterpriseName);
        registerRequest.setUsername(username);
        registerRequest.setLatitude(latitude);
        registerRequest.setLongitude(longitude);
        if (control != null && control.isIpStickiness()) {
            String previousIp = GeneralUtils.getPreviousTunnelIp(context, connectionInfo.getGateway().getUuid());
            registerRequest.setPreferredGwFqdn(connectionInfo.getGatewayFqdn());
            registerRequest.setPreferredGwIp(connectionInfo.getGatewayIp());
            registerRequest.setTunnelIp(TextUtils.isEmpty(previousIp) ? "0.0.0.0" : previousIp);
        }
        ConnectApi apiService;
        // Under MDM the request carries a Basic authorization header built from the enterprise and
        // user names; otherwise the service is given the user name.
        if (MdmConfig.isMdmEnabled()) {
            String authHeader = new CryptoManager().buildBasicAuthHeader(enterpriseName, username);
            apiService = ApiServiceFactory.buildService(ConnectApi.class, connectionInfo.getConnectUrl(), authHeader, false, false);
        } else {
            apiService = ApiServiceFactory.createService(ConnectApi.class, connectionInfo.getConnectUrl(), username, null);
        }
        String publicIp = TextUtils.isEmpty(enterprise.getPublicIp()) ? "" : enterprise.getPublicIp();
        // A stored private IP takes precedence; otherwise the local address for the current
        // network type is used.
        String privateIp = sharedPreferencesManager.getString("private_ip", "");
        if (TextUtils.isEmpty(privateIp)) {
            privateIp = GeneralUtils.getLocalIpAddress(NetworkUtils.getNetworkTypeId(context));
        }
        String requestId = sharedPreferencesManager.getString("pref_request_id", "");
        // The arguments follow ConnectApi.preLogin's parameter order. The enterprise version is
        // sent rounded down to an integer, and a missing request id or uuid is sent as an empty
        // string or null.
        Call<String> call = apiService.preLogin(
                registerRequest.getAction(), TextUtils.isEmpty(requestId) ? "" : requestId, privateIp, publicIp, registerRequest.getCbUrl(),
                registerRequest.getEntName(), registerRequest.getUsername(), registerRequest.isLookForBest(),
                registerRequest.getOsType(), registerRequest.getOsVersion(), registerRequest.getClientVersion(),
                registerRequest.getLatitude(), registerRequest.getLongitude(), "",
                GeneralUtils.prepareEapId(username, enterpriseName, connectionInfo.isFqdn()),
                connectionInfo.getGateway().getIpsecProfileId(), TextUtils.isEmpty(uuid) ? null : uuid, true, passwordLessLogin,
                registerRequest.getPreferredGwFqdn(), registerRequest.getPreferredGwIp(), registerRequest.getPreferredTunnelIp(), true,
                GeneralUtils.parseIntRoundDown(enterprise.getVersion()), GeneralUtils.getDeviceModel(), MdmConfig.getMdmDeviceId(), MdmConfig.isMdmEnabled());
        // The listener receives every HTTP status in onResponse together with the error body, so
        // redirects and errors are sorted here and only transport failures reach onFailure.
        ApiCallHelper.enqueueWithListener(call, 0, new ApiCallback<>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response, String errorBody) {
                call.cancel();
                // The callbacks may run off the main thread, so all handling is posted to the UI
                // thread.
                runOnUiThread(() -> {
                    if (response.isSuccessful()) {
                        processTunnelResponse(response.body(), false);
                    } else if (response.code() == 403) {
                        AppLogger.debug(TAG, "preLogin: 403, password cleared");
                        connectionInfo.setPassword("");
                        authLogin(true);
                    } else if (response.code() == 401) {
                        authLogin(false);
                    } else if (response.code() == 503) {
                        showMaintenance();
                    } else if (response.code() == 307 && errorBody != null) {
                        handleSamlRedirection(errorBody);
                    } else {
                        AppLogger.debug(TAG, "preLogin: " + response.code());
                        connectionFlow.setState(ConnectionFlow.State.FAILED);
                    }
                });
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                AppLogger.error(TAG, "preLogin: onFailure: " + t.getMessage());
                call.cancel();
                // A transport failure fails the flow, which lets onStateChanged start retries.
                runOnUiThread(() -> connectionFlow.setState(ConnectionFlow.State.FAILED));
            }
        }, false);
    }

    /**
     * Gateway login with the connection's password; with none, LoginActivity asks for it and sends
     * it back (connect_get_password_callback). OTP and TOTP screens return tunnel_response.
     */
    private void authLogin(boolean is403) {
        String password = connectionInfo.getPassword();
        // Without a password, the login screen opens with what it needs to send back
        // connect_get_password_callback; the flow stays in progress meanwhile, which keeps the
        // spinner locked.
        if (TextUtils.isEmpty(password)) {
            Map<String, String> data = new HashMap<>();
            data.put("enterpriseName", connectionInfo.getEnterpriseName());
            data.put("username", connectionInfo.getUsername());
            data.put("serverUrl", connectionInfo.getConnectUrl());
            data.put("vpn_profile_uuid", connectionInfo.getVpnProfileUuid());
            if (is403) {
                data.put("is_forbidden", "is_forbidden");
            }
            data.put("type", "connect_api");
            hideProgress();
            new GeneralUtils(activity.getBaseContext()).startActivity(activity, LoginActivity.class, data);
            return;
        }
        GatewayLogin<String> gatewayLogin = new GatewayLogin<>();
        gatewayLogin.setGateway(connectionInfo.getGroupOrGatewayName());
        gatewayLogin.setListener(new ConnectionListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResponse(Response response, int statusCode) {
                // The response body is taken as text and parsed as tunnel XML with fromLogin true.
                String body = response != null && response.body() != null ? response.body().toString() : null;
                runOnUiThread(() -> processTunnelResponse(body, true));
            }

            @Override
            public void onFailure(Response response, int statusCode, String message) {
                runOnUiThread(() -> {
                    // A 403 clears the password and asks again as forbidden. Any other HTTP
                    // failure shows the maintenance dialog, which also resets the flow to
                    // NOT_STARTED.
                    if (statusCode == 403) {
                        AppLogger.debug(TAG, "Gateway login 403: " + message);
                        connectionInfo.setPassword("");
                        authLogin(true);
                    } else {
                        showMaintenance();
                    }
                });
            }

            @Override
            public void onFailure(Throwable t, int statusCode) {
                AppLogger.error(TAG, "Gateway login failed: " + t.getMessage());
                // A transport failure of the login fails the flow, which may start retries.
                runOnUiThread(() -> connectionFlow.setState(ConnectionFlow.State.FAILED));
            }

            @Override
            public void onError() {
                // Empty credentials: clearing the password makes the next authLogin open the login
                // screen instead of sending the same empty value again.
                runOnUiThread(() -> {
                    connectionInfo.setPassword("");
                    authLogin(is403);
                });
            }

            @Override
            public void onCompleted() {
            }
        });
        gatewayLogin.login(activity, connectionInfo, password, sharedPreferencesManager);
    }

    /**
     * Tunnel response of a prelogin or a login: a trusted network stops here, a tunnel password
     * starts the VPN, otherwise a prelogin goes on to the gateway login.
     */
    private void processTunnelResponse(String tunnelXmlData, boolean fromLogin) {
        // A null or unparsable body fails the flow.
        TunnelResponse tunnelResponse = tunnelXmlData == null ? null : GeneralUtils.parseXml(tunnelXmlData, TunnelResponse.class);
        if (tunnelResponse == null) {
            AppLogger.error(TAG, "Tunnel response is null");
            connectionFlow.setState(ConnectionFlow.State.FAILED);
            return;
        }
        // Saved before branching, so later intents and services read this response from the
        // current connection.
        connectionInfo.setTunnelResponse(tunnelResponse);
        connectionInfo.setTrustedNetwork(tunnelResponse.isTrustedNetwork());
        connectionStore.saveConnectionInfo(connectionInfo, CURRENT_INFO);
        // A non-empty cookie replaces the enterprise's stored one; an empty or missing one keeps
        // the old cookie.
        if (enterprise != null && !TextUtils.isEmpty(tunnelResponse.getCookie())) {
            enterprise.setCookie(tunnelResponse.getCookie());
            enterpriseRepository.saveEnterprise(enterprise);
        }
        // Trust is checked first: a trusted response that also carries a tunnel password still
        // only reports the trusted network.
        if (tunnelResponse.isTrustedNetwork()) {
            onTrustedNetwork(true, false);
        } else if (!TextUtils.isEmpty(tunnelResponse.getTunnelPassword())) {
            startVpn(tunnelResponse.getTunnelPassword());
        } else if (!fromLogin) {
            AppLogger.debug(TAG, "No tunnel password, auth type " + GeneralUtils.getAuthType(tunnelResponse));
            authLogin(false);
        } else {
            AppLogger.error(TAG, "Login gave no tunnel password");
            connectionFlow.setState(ConnectionFlow.State.FAILED);
        }
    }

    /**
     * Hands the tunnel to VpnStateService: profile UUID, tunnel password, port and gateway address
     * (the first server-proposed node for a group not switched by the prober, else the host of the
     * gateway's first host).
     */
    private void startVpn(String tunnelPassword) {
        Gateway gateway = connectionInfo.getGateway();
        if (gateway == null) {
            connectionFlow.setState(ConnectionFlow.State.FAILED);
            return;
        }
        // The default address is the host of the gateway's first host URL.
        String gatewayIp = GeneralUtils.replaceHostInUrl(null, enterpriseRepository.getFirstHost(gateway), true);
        TunnelResponse tunnelResponse = connectionInfo.getTunnelResponse();
        // A group not yet switched by the prober takes the first node with a WAN address in the
        // server's redirection. E.g. with node A having no addresses and node B having two, B's
        // first address is used; with no such node, the default stays.
        if (connectionInfo.isGrouped() && !connectionInfo.isProbedDomain() && tunnelResponse != null && tunnelResponse.getRedirection() != null && tunnelResponse.getRedirection().getNodes() != null
                && tunnelResponse.getRedirection().getNodes().getNodeList() != null) {
            for (Node node : tunnelResponse.getRedirection().getNodes().getNodeList()) {
                if (node.getWanAddresses() != null && node.getWanAddresses().getWanAddressList() != null
                        && !node.getWanAddresses().getWanAddressList().isEmpty()) {
                    gatewayIp = node.getWanAddresses().getWanAddressList().get(0);
                    break;
                }
            }
        }
        // A TLS preference picks the gateway's TLS settings; anything else, including an unset
        // preference, picks DTLS.
        boolean tls = "TLS".equalsIgnoreCase(sharedPreferencesManager.getString("pref_preferred_connection_type", ""));
        Gateway.SslSettings ssl = tls ? gateway.getTls() : gateway.getDtls();
        // The chosen address is saved and written into the VPN profile's credentials before the
        // bundle is built.
        connectionInfo.setGatewayIp(gatewayIp);
        connectionStore.saveConnectionInfo(connectionInfo, CURRENT_INFO);
        new VpnProfileDao(context).updateProfileCredentials(connectionInfo, false);
        Bundle profileInfo = new Bundle();
        profileInfo.putString("_uuid", connectionInfo.getVpnProfileUuid());
        profileInfo.putString("password", tunnelPassword);
        // The port is null when the gateway has no settings for the chosen transport.
        profileInfo.putString("port", ssl != null ? ssl.getPort() : null);
        profileInfo.putString("gateway_ip", gatewayIp);
        profileInfo.putString("enterpriseName", connectionInfo.getEnterpriseName());
        // PREPARE_VPN marks the consent step; RUNNING follows only once the bundle reaches the
        // service.
        connectionFlow.setState(ConnectionFlow.State.PREPARE_VPN);
        prepareVpnService(profileInfo, ConnectionFlow.State.RUNNING);
    }

    /**
     * Asks for VPN consent when needed; the bundle is connected once it is given.
     */
    private void prepareVpnService(Bundle profileInfo, ConnectionFlow.State nextState) {
        // The bundle and the next state are kept in fields because the consent result arrives
        // later, in onActivityResult.
        pendingBundle = profileInfo;
        pendingState = nextState;
        Intent intent;
        try {
            // prepare returns null when consent is already held and the consent screen's intent
            // otherwise; an IllegalStateException is shown as the lockdown message.
            intent = VpnService.prepare(this);
        } catch (IllegalStateException e) {
            AppLogger.debug(TAG, "VPN: " + e.getMessage());
            failPrepare(R.string.vpn_not_supported_during_lockdown);
            return;
        }
        if (intent == null) {
            // Consent already held: the result path runs at once, as if the consent screen had
            // returned RESULT_OK.
            onActivityResult(PREPARE_VPN_SERVICE, RESULT_OK, null);
            return;
        }
        try {
            startActivityForResult(intent, PREPARE_VPN_SERVICE);
        } catch (ActivityNotFoundException e) {
            failPrepare(R.string.vpn_not_supported);
        }
    }

    /**
     * The flow resets to NOT_STARTED rather than FAILED, so onStateChanged starts no retries for a
     * consent problem.
     */
    private void failPrepare(int message) {
        pendingBundle = null;
        connectionFlow.setState(ConnectionFlow.State.NOT_STARTED);
        dialogHelper.showDialog(activity, binding.getRoot().getContext(), getString(message), null, null, DialogType.ERROR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PREPARE_VPN_SERVICE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Consent given with a bundle but no bound service fails the flow. Otherwise the flow
        // moves to the stored next state (RUNNING, or BLOCK_COMPLETED for fail-close) before
        // connect, so stateChanged judges the service's reply against it. A refusal, or a bundle
        // already dropped by a cancel, goes to failPrepare.
        if (resultCode == RESULT_OK && pendingBundle != null && vpnService == null) {
            AppLogger.error(TAG, "VpnStateService not bound");
            connectionFlow.setState(ConnectionFlow.State.FAILED);
        } else if (resultCode == RESULT_OK && pendingBundle != null) {
            connectionFlow.setState(pendingState);
            vpnService.connect(pendingBundle, true);
            pendingBundle = null;
        } else {
            failPrepare(R.string.vpn_not_supported_no_permission);
        }
    }

    /**
     * START_PROFILE (always-on, boot, network change): connects the default connection unless the
     * tunnel is up or the network is trusted. A tunnel still connecting is no reason: the system's
     * always-on start tries its most recent profile without a gateway address, which fails.
     */
    private void startProfile() {
        // The valid default connection is preferred; the current one is the fallback.
        ConnectionInfo info = connectionStore.getValidDefaultConnectionInfo(false);
        if (info == null) {
            info = connectionStore.getConnectionInfo(CURRENT_INFO);
        }
        // Unlike isVpnConnected, only CONNECTED counts here, so a tunnel still CONNECTING does not
        // block the start.
        boolean up = isVpnConnected() && vpnService.getState() == VpnStateService.State.CONNECTED;
        if (info.getGateway() == null || up || info.isTrustedNetwork()) {
            AppLogger.debug(TAG, "START_PROFILE: nothing to start");
            return;
        }
        connectionInfo = info;
        // Loading the enterprise sets the enterprise field that the remembered-password lookup
        // below reads.
        loadEnterprise(info.getEnterpriseName());
        // The default connection is kept without the password: fill in the remembered one.
        ApplicationControl control = enterprise != null ? enterprise.getApplicationControl() : null;
        if (TextUtils.isEmpty(info.getPassword()) && control != null && control.isRememberCredential() && enterprise.getUser() != null) {
            info.setPassword(enterprise.getUser().getPassword());
        }
        startConnectionFlow(false);
    }

    /**
     * START_PROFILE_OPTIMAL: a similar server hands over its tunnel password and cookie, so the
     * tunnel restarts with them; otherwise the prober saved a rewritten default connection.
     */
    private void startOptimalProfile(Intent intent) {
        String tunnelPassword = intent.getStringExtra("tunnel_password");
        // Three cases. is_similar with a tunnel password restarts the tunnel directly and skips
        // prelogin; no is_similar reconnects the default connection; is_similar without a password
        // does nothing.
        if (intent.hasExtra("is_similar") && !TextUtils.isEmpty(tunnelPassword)) {
            connectionInfo = connectionStore.getConnectionInfo(CURRENT_INFO);
            if (enterprise != null && !TextUtils.isEmpty(intent.getStringExtra("cookie"))) {
                enterprise.setCookie(intent.getStringExtra("cookie"));
                enterpriseRepository.saveEnterprise(enterprise);
            }
            startVpn(tunnelPassword);
        } else if (!intent.hasExtra("is_similar")) {
            connectionInfo = connectionStore.getConnectionInfo(DEFAULT_INFO);
            // the prober rewrote the connect URL to the lower-delay gateway's host
            Gateway probed = enterpriseRepository.getGatewayByHostUrl(
                    GeneralUtils.replaceHostInUrl(null, connectionInfo.getConnectUrl(), true), connectionInfo);
            // The rewritten host selects the matching gateway and its profile UUID; with no match,
            // the stored gateway stays.
            if (probed != null) {
                connectionInfo.setGateway(probed);
                connectionInfo.setVpnProfileUuid(probed.getUuid().toString());
            }
            // Passing reconnect true skips the profile-sync check.
            startConnectionFlow(true);
        }
    }

    /**
     * RECONNECT (tunnel monitor, keepalive failure, trust lost, disconnect timer): connects the
     * current connection again.
     */
    private void reconnect() {
        // The default connection is used when the current one has no enterprise name.
        connectionInfo = connectionStore.getConnectionInfo(CURRENT_INFO);
        if (TextUtils.isEmpty(connectionInfo.getEnterpriseName())) {
            connectionInfo = connectionStore.getConnectionInfo(DEFAULT_INFO);
        }
        // A reconnect means the network no longer counts as trusted, so keep-alive stops before
        // connecting.
        connectionInfo.setTrustedNetwork(false);
        stopService(new Intent(this, KeepAliveService.class));
        // Enables retries should this flow fail. E.g. with always-on off, a failed reconnect gets
        // setMaxRetries(5); the flag clears once the tunnel connects.
        reconnectOn = true;
        startConnectionFlow(true);
    }

    /**
     * TRUSTED_NETWORK: on a trusted network the tunnel is dropped and KeepAliveService (and
     * PostEIPService when EIP is supported) run; when trust is lost, always-on connects again.
     */
    private void onTrustedNetwork(boolean trusted, boolean eipSupported) {
        AppLogger.debug(TAG, "Trusted network: " + trusted);
        if (TextUtils.isEmpty(connectionInfo.getEnterpriseName())) {
            connectionInfo = connectionStore.getConnectionInfo(DEFAULT_INFO);
        }
        connectionInfo.setTrustedNetwork(trusted);
        // Stored under the action's own name, the prefix plus TRUSTED_NETWORK.
        sharedPreferencesManager.put(actionPrefix + "TRUSTED_NETWORK", trusted);
        if (trusted) {
            // Records when keep-alive began, in wall-clock milliseconds, for KeepAliveService to
            // read from the current connection.
            connectionInfo.setKeepAliveStartTime(System.currentTimeMillis());
            connectionStore.saveConnectionInfo(connectionInfo, CURRENT_INFO);
            if (isVpnConnected()) {
                vpnService.disconnect();
            }
            hideProgress();
            // TRUSTED_NETWORK is set after the tunnel is dropped, so the disconnect is not taken
            // as a failure of a running flow.
            connectionFlow.setState(ConnectionFlow.State.TRUSTED_NETWORK);
            startService(new Intent(this, KeepAliveService.class));
            if (eipSupported) {
                startService(new Intent(this, PostEIPService.class));
            }
            dialogHelper.showDialog(activity, binding.getRoot().getContext(),
                    getString(R.string.trusted_network_detected_message), null, null, DialogType.WARNING);
        } else if (NetworkUtils.getNetworkTypeId(context) == 0) {
            // No network: the stored trust stays, so that NetworkChangeReceiver restarts
            // keep-alive when the same network comes back.
            updateScreen();
        } else {
            // Trust lost while a network is present: the cleared flag is saved, keep-alive stops
            // and the flow resets. With always-on, startProfile connects the default connection;
            // without it, the user connects by hand.
            connectionStore.saveConnectionInfo(connectionInfo, CURRENT_INFO);
            stopService(new Intent(this, KeepAliveService.class));
            connectionFlow.setState(ConnectionFlow.State.NOT_STARTED);
            if (sharedPreferencesManager.getBoolean("pref_always_on", false)) {
                startProfile();
            }
        }
    }

    /**
     * RESTRICTED (fail-close): raises the blocking profile, which drops all traffic.
     */
    private void activateFailCloseMode() {
        VpnProfileDao vpnProfileDao = new VpnProfileDao(context);
        // The blocking profile is created on first use and reused afterwards.
        if (!vpnProfileDao.hasBlockingProfile()) {
            vpnProfileDao.createBlockingProfile();
        }
        VpnProfile blockingProfile = vpnProfileDao.getBlockingProfile();
        // Not raised over a tunnel that is up or coming up, nor without a blocking profile that
        // has a UUID.
        if (isVpnConnected() || blockingProfile == null || blockingProfile.getUuid() == null) {
            AppLogger.debug(TAG, "Restricted mode not activated");
            return;
        }
        Bundle profileInfo = new Bundle();
        profileInfo.putString("_uuid", blockingProfile.getUuid().toString());
        // Only the profile UUID is sent, with no password, port or gateway; BLOCK_COMPLETED
        // follows once consent is given.
        prepareVpnService(profileInfo, ConnectionFlow.State.BLOCK_COMPLETED);
    }

    /**
     * Stops the tunnel. A user's disconnect of an always-on connection that allows it starts
     * DisconnectHandlerService, which reconnects after the enterprise's interval.
     */
    private void disconnect(boolean byUser) {
        AppLogger.debug(TAG, "disconnect: byUser " + byUser);
        // Pending retries stop first, so a retry does not reconnect right after the disconnect.
        if (apiClient.isRetryEnabled()) {
            apiClient.stop();
        }
        AlwaysConnected alwaysConnected = enterprise != null && enterprise.getApplicationControl() != null
                ? enterprise.getApplicationControl().getAlwaysConnected() : null;
        // The timer starts only for a user's disconnect of an always-on connection whose
        // enterprise allows disconnecting; the interval's start time is saved for
        // DisconnectHandlerService.
        if (byUser && sharedPreferencesManager.getBoolean("pref_always_on", false) && alwaysConnected != null
                && alwaysConnected.isAllowDisconnect()) {
            connectionInfo.setDisconnectIntervalStartTime(System.currentTimeMillis());
            connectionStore.saveConnectionInfo(connectionInfo, CURRENT_INFO);
            startService(new Intent(this, DisconnectHandlerService.class));
        }
        // With no service or a disabled tunnel there is nothing to stop, so the flow only resets.
        if (vpnService == null || vpnService.getState() == VpnStateService.State.DISABLED) {
            connectionFlow.setState(ConnectionFlow.State.NOT_STARTED);
            return;
        }
        // DISCONNECTING lets stateChanged turn the DISABLED that follows into NOT_STARTED instead
        // of FAILED.
        connectionFlow.setState(ConnectionFlow.State.DISCONNECTING);
        vpnService.disconnect();
    }

    /**
     * Clears the pending sync and the consent bundle so a late consent result finds nothing to
     * connect, stops retries, and resets to NOT_STARTED, which starts no retries.
     */
    private void cancelConnectionFlow() {
        profileSyncPending = false;
        pendingBundle = null;
        if (apiClient.isRetryEnabled()) {
            apiClient.stop();
        }
        connectionFlow.setState(ConnectionFlow.State.NOT_STARTED);
    }

    /**
     * VpnStateService changes: CONNECTED completes the flow and starts the connected services,
     * DISABLED after a connect attempt fails it, after a disconnect ends it. The engine reports a
     * failure of a connect or of a running tunnel as (GRACEFUL_)RECONNECT, which fails the flow too.
     */
    @Override
    public void stateChanged() {
        if (vpnService == null) {
            return;
        }
        VpnStateService.State state = vpnService.getState();
        VpnStateService.ErrorState error = vpnService.getErrorState();
        AppLogger.debug(TAG, "VPN state: " + state + " error: " + error + " flow: " + connectionFlow.getState());
        // pref_on_connection records that onConnected has run for this tunnel, so the connected
        // services start once and onDisconnected runs only after a connection.
        boolean onConnection = sharedPreferencesManager.getBoolean("pref_on_connection", false);
        if (state == VpnStateService.State.CONNECTED && error == VpnStateService.ErrorState.NO_ERROR) {
            // E.g. a repeated CONNECTED while already marked connected at COMPLETED is ignored,
            // but a new flow at RUNNING is handled even if the flag stayed set.
            if (!onConnection || connectionFlow.getState() == ConnectionFlow.State.RUNNING) {
                onConnected();
            }
        } else if (state == VpnStateService.State.DISABLED || state == VpnStateService.State.RECONNECT
                || state == VpnStateService.State.GRACEFUL_RECONNECT) {
            if (onConnection) {
                onDisconnected();
            }
            // RECONNECT and GRACEFUL_RECONNECT count as engine failures; DISABLED counts as a
            // failure only when it carries an error.
            boolean engineFailure = state != VpnStateService.State.DISABLED;
            ConnectionFlow.State flow = connectionFlow.getState();
            // Traced: RUNNING with DISABLED and no error changes nothing; RUNNING with AUTH_FAILED
            // gives AUTH_FAILED; COMPLETED with DISABLED is a normal end and is left as it is;
            // COMPLETED with RECONNECT gives FAILED, which may start retries.
            if (flow == ConnectionFlow.State.RUNNING && (engineFailure || error != VpnStateService.ErrorState.NO_ERROR)
                    || flow == ConnectionFlow.State.COMPLETED && engineFailure) {
                connectionFlow.setState(error == VpnStateService.ErrorState.AUTH_FAILED
                        ? ConnectionFlow.State.AUTH_FAILED : ConnectionFlow.State.FAILED);
            } else if (connectionFlow.getState() == ConnectionFlow.State.DISCONNECTING) {
                connectionFlow.setState(ConnectionFlow.State.NOT_STARTED);
            }
        }
        updateScreen();
    }

    private void onConnected() {
        AppLogger.debug(TAG, "Tunnel connected");
        // Set first, so that a repeated CONNECTED is ignored once the flow is COMPLETED.
        sharedPreferencesManager.put("pref_on_connection", true);
        connectionInfo = connectionStore.getConnectionInfo(CURRENT_INFO);
        // Stamped with elapsedRealtime, the clock that updateScreen's connection timer uses as its
        // base.
        connectionInfo.setStartTime(SystemClock.elapsedRealtime());
        connectionStore.saveConnectionInfo(connectionInfo, CURRENT_INFO);
        enterprise = enterpriseRepository.getEnterprise(connectionInfo.getEnterpriseName());
        if (enterprise != null) {
            // The enterprise records this as its last connection.
            enterpriseRepository.setLastConnectionInfo(enterprise, connectionInfo);
        }
        // A connected tunnel ends the disconnect interval and the fail-override handling.
        stopService(new Intent(this, DisconnectHandlerService.class));
        stopService(new Intent(this, FailOverrideHandlerService.class));
        startService(new Intent(this, WssNotificationService.class));
        startService(new Intent(this, PostMetricReportingService.class));
        ApplicationControl control = enterprise != null ? enterprise.getApplicationControl() : null;
        if (enterprise != null && enterprise.getEipAgentProfile() != null) {
            startService(new Intent(this, PostEIPService.class));
        }
        if (connectionInfo.isGrouped()) {
            // Only grouped connections are probed for a lower-delay gateway.
            startService(new Intent(this, ProbingOptimalGatewayService.class));
        }
        if (control != null && control.getTunnelMonitoring() != null && control.getTunnelMonitoring().isTunnelMonitorStatus()) {
            startService(new Intent(this, TunnelMonitorService.class));
        }
        // Auto-disconnect is scheduled only for a positive interval in minutes.
        if (control != null && control.isAutoDisconnect() && control.getAutoDisconnectInterval() > 0) {
            scheduleAutoDisconnect(control.getAutoDisconnectInterval());
        }
        // COMPLETED is set only when the flow is not already there, so listeners see no repeated
        // state.
        if (connectionFlow.getState() != ConnectionFlow.State.COMPLETED) {
            connectionFlow.setState(ConnectionFlow.State.COMPLETED);
        }
        // The tunnel is up, so the reconnect flags and their preference are cleared.
        resetReconnect();
    }

    private void onDisconnected() {
        AppLogger.debug(TAG, "Tunnel down");
        sharedPreferencesManager.put("pref_on_connection", false);
        // Both auto-disconnect works are cancelled by name, so a later tunnel does not inherit
        // this tunnel's timers.
        if (enterprise != null && enterprise.getApplicationControl() != null && enterprise.getApplicationControl().isAutoDisconnect()) {
            WorkManager workManager = WorkManager.getInstance(getApplicationContext());
            workManager.cancelUniqueWork(AUTO_DISCONNECT_WORK);
            workManager.cancelUniqueWork(AUTO_DISCONNECT_ALERT_WORK);
        }
        stopService(new Intent(this, WssNotificationService.class));
        stopService(new Intent(this, TunnelMonitorService.class));
        stopService(new Intent(this, ProbingOptimalGatewayService.class));
    }

    /**
     * Alert a minute before the enterprise's auto-disconnect interval (minutes), then disconnect.
     */
    private void scheduleAutoDisconnect(int minutes) {
        WorkManager workManager = WorkManager.getInstance(getApplicationContext());
        // E.g. 30 minutes gives an alert after 29 and the disconnect after 30; with 1 minute no
        // alert is scheduled, since it would be due at once.
        if (minutes > 1) {
            workManager.enqueueUniqueWork(AUTO_DISCONNECT_ALERT_WORK, ExistingWorkPolicy.REPLACE,
                    new OneTimeWorkRequest.Builder(AutoDisconnectAlertWorker.class).setInitialDelay(minutes - 1, TimeUnit.MINUTES).build());
        }
        // REPLACE restarts the countdown when a new tunnel connects.
        workManager.enqueueUniqueWork(AUTO_DISCONNECT_WORK, ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(AutoDisconnectWorker.class).setInitialDelay(minutes, TimeUnit.MINUTES).build());
    }

    /**
     * Flow state changes, possibly from a network thread: starts retries for always-on and
     * refreshes the screen.
     */
    @Override
    public void onStateChanged(ConnectionFlow.State state) {
        runOnUiThread(() -> {
            // Retries start only on FAILED or AUTH_FAILED, with always-on or a pending reconnect,
            // and not while a retry already runs.
            if ((state == ConnectionFlow.State.FAILED || state == ConnectionFlow.State.AUTH_FAILED)
                    && (alwaysOn || reconnectOn) && !apiClient.isRetryEnabled()) {
                // Always-on passes 0 to setMaxRetries; a reconnect without always-on passes 5.
                apiClient.setMaxRetries(alwaysOn ? 0 : 5);
                apiClient.start(context);
                if (alwaysOn && state == ConnectionFlow.State.AUTH_FAILED) {
                    // Always-on retries no authentication failure: the login-failed message shows
                    // while the retry is on, and stopping it enables the power button to sign in again.
                    new RetryFailureTask(retryCallback, 9).run();
                    apiClient.stop();
                }
            }
            updateScreen();
        });
    }

    private void updateScreen() {
        // Unlike isVpnConnected, CONNECTING counts as not connected here, so the timer and the
        // connected header wait for the tunnel.
        boolean connected = vpnService != null && vpnService.getState() == VpnStateService.State.CONNECTED
                && vpnService.getErrorState() == VpnStateService.ErrorState.NO_ERROR;
        boolean trusted = connectionInfo != null && connectionInfo.isTrustedNetwork();
        // Text precedence: connected, then disconnecting, then connecting for any flow in
        // progress, then disabled.
        int stateText = connected ? R.string.state_connected
                : connectionFlow.getState() == ConnectionFlow.State.DISCONNECTING ? R.string.state_disconnecting
                : connectionFlow.isInProgress() ? R.string.state_connecting : R.string.state_disabled;
        // The connected panel also shows on a trusted network, where no tunnel runs.
        binding.layoutConnected.getRoot().setVisibility(connected || trusted ? View.VISIBLE : View.GONE);
        binding.layoutConnected.trustedNetwork.setVisibility(trusted ? View.VISIBLE : View.GONE);
        binding.layoutConnected.connectionStatusText.setText(stateText);
        binding.serverSelection.clickToConnect.setText(stateText);
        // The spinner is locked while connected or connecting, so the selection stays consistent
        // with connectionInfo.
        binding.serverSelection.enterpriseSpinner.setEnabled(!connected && !connectionFlow.isInProgress());
        binding.powerLayout.powerButton.setSelected(connected);
        if (connected) {
            binding.layoutConnected.connectionHeader.tvEnterpriseName.setText(connectionInfo.getEnterpriseName());
            binding.layoutConnected.connectionHeader.tvGatewayName.setText(connectionInfo.getGroupOrGatewayName());
            binding.layoutConnected.connectionHeader.tvUsername.setText(connectionInfo.getUsername());
            // The timer counts from the start time onConnected saved.
            binding.layoutConnected.connectionTimer.setBase(connectionInfo.getStartTime());
            binding.layoutConnected.connectionTimer.start();
        } else {
            binding.layoutConnected.connectionTimer.stop();
        }
        // The loader stays up while a flow runs and hides once it ends.
        hideProgressIfIdle();
    }

    /**
     * Up or coming up, without an error.
     */
    boolean isVpnConnected() {
        // An error state counts as not connected, even if the service reports CONNECTED.
        if (vpnService == null || vpnService.getErrorState() != VpnStateService.ErrorState.NO_ERROR) {
            return false;
        }
        return vpnService.getState() == VpnStateService.State.CONNECTED || vpnService.getState() == VpnStateService.State.CONNECTING;
    }

    /**
     * Clearing the preference too keeps the binding callback from reconnecting after the next
     * restart.
     */
    void resetReconnect() {
        reconnectOn = false;
        tunnelOrderReconnectOn = false;
        sharedPreferencesManager.put("pref_reconnect_on", false);
    }

    /**
     * Keeps the loader up while any flow step is still running.
     */
    void hideProgressIfIdle() {
        if (!connectionFlow.isInProgress()) {
            hideProgress();
        }
    }

    /**
     * Shows the shown enterprise's logo with the message over the screen.
     */
    private void showProgress(String message) {
        EnterpriseLogoLoader.showEnterpriseLogo(context, enterprise, binding.loader.logoImage);
        binding.loader.loaderText.setText(message);
        binding.loader.loaderView.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        binding.loader.loaderView.setVisibility(View.GONE);
    }

    private void showMaintenance() {
        // The flow resets to NOT_STARTED, not FAILED, so maintenance starts no retries.
        connectionFlow.setState(ConnectionFlow.State.NOT_STARTED);
        GeneralUtils.showMaintenanceDialog(activity, context, connectionInfo, isVpnConnected());
    }

    /**
     * 307 from prelogin: keeps the prelogin uuid and opens the SAML page, which returns
     * connect_saml_response.
     */
    private void handleSamlRedirection(String errorBody) {
        // An unparsable body, or one without a prelogin location, fails the flow.
        GeneralResponse generalResponse = GeneralUtils.parseXml(errorBody, GeneralResponse.class);
        if (generalResponse == null || generalResponse.getPreLogin() == null || generalResponse.getPreLogin().getLocation() == null) {
            connectionFlow.setState(ConnectionFlow.State.FAILED);
            return;
        }
        // The prelogin uuid is saved, so the prelogin that follows the SAML page sends it.
        connectionInfo.setUuid(generalResponse.getPreLogin().getUuid());
        connectionStore.saveConnectionInfo(connectionInfo, CURRENT_INFO);
        Map<String, String> data = new HashMap<>();
        data.put("url", generalResponse.getPreLogin().getLocation());
        data.put("vpn_profile_uuid", connectionInfo.getVpnProfileUuid());
        data.put("type", "connect_api");
        data.put("enterpriseName", connectionInfo.getEnterpriseName());
        hideProgress();
        new GeneralUtils(context).startActivity(activity, WebActivity.class, data);
    }

    /**
     * Shows the header's certificate warning while a CA certificate of the app's local store is in
     * neither the device's user nor system store, as the install screen finds them.
     */
    private void showCertificateWarning() {
        CertificateStore certificateStore = new CertificateStore();
        // The listener may run off the main thread, so the view change is posted; an empty list
        // hides the warning.
        certificateStore.setListener(certificates -> runOnUiThread(() ->
                binding.header.llCertificateWarning.setVisibility(certificates.isEmpty() ? View.GONE : View.VISIBLE)));
        certificateStore.loadInBackground(false);
    }

    private void openConnectionStatus() {
        // Opens only with a tunnel that is up or coming up; tablets get the fragment screen.
        if (isVpnConnected()) {
            open(GeneralUtils.isTablet(context) ? ConnectionStatusFragmentsActivity.class : ConnectionStatusActivity.class);
        }
    }

    private void open(Class<?> screen) {
        // Opens the screen without extras.
        new GeneralUtils(activity.getBaseContext()).startActivity(activity, screen, null);
    }
}
