/*
 * Runs an SSL VPN session as an Android VpnService, driven by intents from the app and by
 * callbacks from native code. onStartCommand resolves a profile from the intent and hands it over
 * through setNextProfile to a worker thread (run). That thread is started only after the bound
 * state service connects. The worker stops any current session, then either brings up a blocking
 * interface or starts the native tunnel on its own executor. The native side fills a BuilderCache
 * through BuilderAdapter to establish the TUN device, and reports status, traffic and cipher
 * through updateStatus, updateStatRx/Tx and currentCipher. States go to the shared state service,
 * whose listener callback refreshes the foreground notification.
 */
package com.eltator.sase.services.ssl;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.dorroria.data.vpnprofile.VpnProfile;
import com.verizon.trustedconnection.R;
import com.eltator.sase.SaseApplication;
import com.eltator.sase.enums.ConnectionType;
import com.eltator.sase.enums.SslVpnType;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.PreferenceStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import h3.VpnProfileStore;

import org.strongswan.android.logic.SimpleFetcher;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.logic.VpnStateService.ErrorState;
import org.strongswan.android.logic.VpnStateService.State;
import org.strongswan.android.utils.IPRange;
import org.strongswan.android.utils.IPRangeSet;
import org.strongswan.android.utils.Utils;

/**
 * The service object is itself the worker thread's Runnable. Its own monitor (synchronized (this))
 * is the hand-off point between onStartCommand, the worker and the start task's failure check.
 */
public class SslVpnService extends VpnService implements Runnable, VpnStateService.VpnStateListener {

    /**
     * action indicating that the VPN is to be disconnected
     */
    public static final String DISCONNECT_ACTION = "com.eltator.sase.CharonVpnService.DISCONNECT";

    /** action indicating that VPN is to be blocked (start the process)*/
    public static final String BLOCK_ACTION = "com.eltator.sase.CharonVpnService.BLOCK";

    /** VPN state notification ID */
    public static final int VPN_STATE_NOTIFICATION_ID = 1;

    /** state of connection when it is in handshake and error occurred. */
    static final int STATE_SSL_VPN_HANDSHAKE_FAILED = 3;
    /** state of connection when it is in tunnel and connection is lost. */
    static final int STATE_SSL_VPN_PEER_CLOSED = 5;
    /** state of connection when it has been disconnected. */
    static final int STATE_SSL_VPN_DISCONNECTED = 6;

    /** connecting to the server failed. */
    static final int STATE_SSL_VPN_CONNECT_FAILED = 2;
    /**
     * Status codes the native side passes to updateStatus; the switch there maps each of the
     * values 1 to 8 to a state for the state service.
     */
    static final int STATE_SSL_VPN_CONNECTED = 1;
    /**
     * The write error is the only code mapped to GRACEFUL_RECONNECT rather than RECONNECT.
     */
    static final int SSLVPN_SERVICE_SSL_WRITE_ERROR = 8;
    static final int STATE_GENERIC_ERROR = 7;
    static final int STATE_SSL_VPN_AUTH_FAILED = 4;

    /**
     * intent extra flagging a retried connection attempt
     */
    public static final String KEY_IS_RETRY = "retry";

    /**
     * VPN service action used for system services
     */
    private static final String VPN_SERVICE_ACTION = "android.net.VpnService";

    /**
     * Logging tag
     */
    private static final String TAG = "SslVpnService";

    /**
     * notification channel to use on Android O devices
     */
    private static final String NOTIFICATION_CHANNEL = "com.eltator.sase.CharonVpnService.VPN_STATE_NOTIFICATION";

    /**
     * next VPN profile to connect
     */
    private VpnProfile mNextProfile;

    /**
     * current VPN configuration
     */
    private VpnProfile mCurrentProfile;

    /**
     * Tenant name taken from the enterpriseName extra of a normal start intent and passed to the
     * native start. Intents of other actions leave it unchanged, so it keeps the last value set.
     */
    private String enterpriseName;

    /**
     * VPN profile data source
     */
    private VpnProfileStore mDatabaseWrapper;

    /**
     * Notification Handler
     */
    private Handler mHandler;

    /**
     * Show notification
     */
    private volatile boolean mShowNotification;

    /**
     * Additional handler thread used for connecting to the daemon
     */
    private Thread mConnectionHandler;

    /**
     * The builder currently used to establish the VPN
     */
    private final BuilderAdapter mBuilderAdapter = new BuilderAdapter();

    /**
     * List of allowed or disallowed applications
     */
    private Set<String> mPackages;

    /**
     * Whether to block selected or allow them
     */
    private boolean mAllow;

    /**
     * Current certificate in use
     */
    private volatile String mCurrentCertificateAlias;

    /**
     * Set from the current profile each time the worker starts a session, together with
     * mCurrentCertificateAlias.
     */
    private volatile String mCurrentUserCertificateAlias;

    /**
     * Connection parameters copied by the start task just before the native call. mUserName and
     * mUserPassword come from the profile, and mServerIp is a copy of mGatewayIp, which comes from
     * the start intent.
     */
    private String mUserName;
    private String mUserPassword;
    private String mGatewayIp;
    private String mServerIp;
    /**
     * Profile port, or 4443 when the profile's port is 0.
     */
    private int mServerPort;

    /**
     * Bound state service. It is null until onServiceConnected runs and again after
     * onServiceDisconnected, so every use goes through mServiceLock and a null check.
     */
    private VpnStateService mService;

    /**
     * The binding is made in onCreate; this callback is what lets the worker thread run at all.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (mServiceLock) {
                mService = ((VpnStateService.LocalBinder) service).getService();
                mService.registerListener(SslVpnService.this);
                // The worker starts only here. Profiles queued by onStartCommand before the
                // binding completes wait in mNextProfile with mProfileUpdated set, and the first
                // loop pass picks them up.
                mConnectionHandler.start();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (mServiceLock) {
                // Only the reference is dropped; the worker keeps running, and setState, setError
                // and startConnection then do nothing.
                mService = null;
            }
        }
    };

    /**
     * Lock guarding access to the state service
     */
    private final Object mServiceLock = new Object();

    /**
     * Set only by onDestroy. The worker checks it only after handling a null profile, so it exits
     * on that path.
     */
    private volatile boolean mTerminate;
    /**
     * Wake-up flag, guarded by the service monitor. setNextProfile sets it and the worker clears
     * it before acting, so several quick calls collapse into one pass that uses the latest
     * mNextProfile.
     */
    private volatile boolean mProfileUpdated;
    /**
     * True from a deliberate stop until the next session starts. While set, setErrorDisconnect
     * drops error reports, so failure codes caused by the stop itself are not shown as errors.
     */
    private volatile boolean mIsDisconnecting;

    //sharedPreference
    protected PreferenceStore sharedPreferencesManager;
    /**
     * Holds the preferred connection type read inside the start task.
     */
    String preferredConnectionType;

    /**
     * Search domains of the current session, shared by every BuilderCache of this service. run
     * fills it from the profile, BuilderCache.addSearchDomain appends to it, and every applyData
     * reads it.
     */
    private List<String> mSearchDomain = new ArrayList<>();


    /**
     * The counters are static, so they persist across service instances in the process; resetStats
     * zeroes them at each session start. Each callback adds one packet and its byte count.
     */
    private static long rxPackets = 0;
    private static long txPackets = 0;
    private static long txBytes = 0;
    private static long rxBytes = 0;

    /**
     * FLAG_IMMUTABLE is added on Android 12 and later, where every PendingIntent must declare
     * its mutability.
     */
    private int pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;

    @Override
    public void onCreate() {

        // Handler on the main looper. The worker posts its notification calls here so that
        // startForeground and stopForeground run on the main thread, in the order they were
        // posted.
        mHandler = new Handler(Looper.getMainLooper());
        sharedPreferencesManager = SaseApplication.getPreferenceStore();

        // The VPN manager is initialised only when the application reports no connected VPN.
        // mDatabaseWrapper then holds whatever manager the application returns.
        if (!SaseApplication.isVpnConnected()) {
            SaseApplication.initVpnManager();
        }
        mDatabaseWrapper = SaseApplication.getVpnManager();

        // The thread is created but not started; onServiceConnected starts it once the state
        // service binding exists.
        mConnectionHandler = new Thread(this);
        bindService(new Intent(this, VpnStateService.class), mServiceConnection,
                Service.BIND_AUTO_CREATE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentFlag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }
        this.createNotificationChannel();
    }

    /**
     * Hands the worker a null profile with mTerminate set, so it stops the current session and
     * ends, and releases the state service.
     */
    @Override
    public void onDestroy() {
        mTerminate = true;
        this.setNextProfile(null);
        // Unregisters the listener before unbinding so stateChanged is no longer called on a
        // destroyed service.
        if (mService != null) {
            mService.unregisterListener(this);
        }
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    /**
     * Every path ends in setNextProfile. The profile first comes from the _uuid extra, and the
     * action branches below may replace it, so an intent whose profile is not found queues null
     * and stops the current session.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = null;
        String profileUUID;

        // With a null intent nothing is queued and the current session continues; START_NOT_STICKY
        // also stops the system from restarting the service.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        // The _uuid lookup applies to every action, including DISCONNECT_ACTION, where this
        // profile is what gets queued.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String profileParent = bundle.getString("_uuid");
            Log.i(TAG, "Intent Extra: " + profileParent);
            profile = mDatabaseWrapper.findProfile(profileParent);
        }

        // This action comes from the system (always-on VPN). The profile is taken from the
        // default-profile preference; when that is unset or holds the mru marker value, the most
        // recently used profile is taken instead.
        if (VPN_SERVICE_ACTION.equals(intent.getAction())) {
            // VPN started by the system (always-on VPN)
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            String mruProfileUUID = settings.getString("pref_default_vpn_profile", null);
            if ((mruProfileUUID == null) || (mruProfileUUID.equals("pref_default_vpn_profile_mru"))) {
                mruProfileUUID = settings.getString("pref_mru_vpn_profile", null);
            }
            // This lookup replaces any profile found from the _uuid extra.
            profile = mDatabaseWrapper.findProfile(mruProfileUUID);

            // Also opens the main activity with the same profile id, clearing its task, so the UI
            // can run its own start flow; the profile is queued below as well.
            Intent mainActivity = new Intent(this, com.eltator.sase.activities.MainActivity.class);
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mainActivity.setAction("com.verizon.trustedconnection.action.START_PROFILE");

            mainActivity.putExtra("com.verizon.trustedconnection.VPN_PROFILE_ID", mruProfileUUID);

            startActivity(mainActivity);

        } else if (BLOCK_ACTION.equals(intent.getAction())) {
            AppLogger.info(TAG, "Blocking Action");
            Bundle blockingBundle = intent.getExtras();
            if (blockingBundle != null) {
                profile = mDatabaseWrapper.findProfile(blockingBundle.getString("_uuid"));
            }
        } else if (!DISCONNECT_ACTION.equals(intent.getAction())) {

            // Normal start: the profile, its password, port, gateway and tenant all come from the
            // extras.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                profileUUID = extras.getString("_uuid");
                profile = mDatabaseWrapper.findProfile(profileUUID);
                String vpnPassword = extras.getString("password");
                // Password and port are written into the profile object, which the start task
                // reads later. Nothing here is applied when the profile is not found.
                if (profile != null) {
                    profile.setPassword(vpnPassword);
                    // A missing or empty port extra gives 0, which the start task maps to 4443.
                    // For example "8443" gives 8443. A non-numeric value makes parseInt throw
                    // NumberFormatException out of onStartCommand.
                    int serverPort = 0;
                    if(extras.containsKey("port") && !TextUtils.isEmpty(extras.getString("port"))) {
                        serverPort = Integer.parseInt(extras.getString("port"));
                    }

                    profile.setPort(serverPort);
                    // The gateway is kept on the service, not the profile, and becomes the server
                    // address of the next start task.
                    mGatewayIp = extras.getString("gateway_ip");
                    enterpriseName = extras.getString("enterpriseName");

                    extras.getBoolean(KEY_IS_RETRY, false);
                    // remember the profile as the most recently used one
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                    // Records this profile as the most recently used one, which the always-on
                    // branch above falls back to.
                    SharedPreferences.Editor edit = settings.edit();
                    edit.putString("pref_mru_vpn_profile",
                            profile.getUUID().toString()).apply();
                }
            }
        }

        // A null profile here means "stop": the worker stops the session and reports DISABLED.
        this.setNextProfile(profile);

        return START_NOT_STICKY;
    }

    /**
     * Publishes the profile under the service monitor and wakes the worker. A second call before
     * the worker runs overwrites the first, so only the latest profile is acted on.
     */
    private void setNextProfile(VpnProfile profile) {
        synchronized (this) {
            mNextProfile = profile;
            mProfileUpdated = true;
            this.notifyAll();
        }
    }

    /**
     * Worker loop. Each pass runs entirely while holding the service monitor. Meanwhile
     * setNextProfile, protect_socket and the start task's failure check wait, but the native start
     * itself does not, because it runs on the executor.
     */
    @Override
    public void run() {

        while (true) {
            try {
                synchronized (this) {
                    // wait releases the monitor so setNextProfile can run; the loop guards against
                    // spurious wakeups.
                    while (!mProfileUpdated) {
                        this.wait();
                    }
                    mProfileUpdated = false;

                    Log.i(TAG, "Run() Blocking");
                    // Stopping first ensures that at most one native session runs. It must come
                    // before mNextProfile is taken, because it uses mNextProfile to prepare the
                    // builder and to decide about the blocking interface and the notification.
                    this.stopCurrentConnection();

                    if (mNextProfile != null) {
                        mCurrentProfile = mNextProfile;
                        mNextProfile = null;

                        // Certificate aliases are taken once per session from the profile that is
                        // starting.
                        mCurrentCertificateAlias = mCurrentProfile
                                .getCertificateAlias();
                        mCurrentUserCertificateAlias = mCurrentProfile
                                .getUserCertificateAlias();

                        // Tells the state service which profile is starting, before any native
                        // call; with no state service bound this does nothing.
                        startConnection(mCurrentProfile);
                        // Clears the flag set by stopCurrentConnection so that errors from the new
                        // session reach the state service again.
                        mIsDisconnecting = false;
                        SimpleFetcher.enable();
                        addNotification();
                        // Replaces the builder and cache prepared in stopCurrentConnection with
                        // fresh ones for the native side to fill. For the blocking profile, the
                        // interface is already up and its packet dropper keeps running.
                        mBuilderAdapter.setProfile(mCurrentProfile);

                        // Search domains are whitespace-separated, and literal "(null)" tokens are
                        // skipped. Each session starts with only the profile's own domains.
                        mSearchDomain = new ArrayList<>();
                        if (mCurrentProfile.getSearchDomains() != null) {
                            // Splitting on runs of whitespace gives, for example, "a.example
                            // (null) b.example" as a.example and b.example. Leading whitespace
                            // yields an empty first token, which is kept.
                            String[] split = mCurrentProfile.getSearchDomains().split("\\s+");
                            for (String domain : split) {
                                if (!"(null)".equals(domain)) {
                                    mSearchDomain.add(domain);
                                }
                            }
                        }

                        // The blocking profile is recognised only by its name, compared
                        // case-insensitively with the BLOCKED state's name. Clearing
                        // mCurrentProfile means the next stop skips the native stop call.
                        if (mCurrentProfile.getName().equalsIgnoreCase(State.BLOCKED.toString())) {
                            // the blocking profile only holds the blocking interface, no connection is started
                            setError(ErrorState.GENERIC_ERROR);
                            setState(State.DISABLED);
                            mCurrentProfile = null;
                        } else {
                            // The native start runs on its own executor so the worker can release
                            // the monitor and take the next profile while the native call is in
                            // progress. The task keeps the profile it was given, since the worker
                            // may replace or clear mCurrentProfile meanwhile.
                            VpnProfile profile = mCurrentProfile;
                            // A new single-thread executor for each session. shutdown below lets
                            // its thread end after the one task finishes, without waiting for it.
                            ExecutorService executor = Executors.newSingleThreadExecutor();
                            executor.submit(() -> {
                                // These fields are written on the executor thread and read only by
                                // the log line and native call that follow.
                                this.mServerIp = mGatewayIp;
                                // A port of 0 means unset and selects 4443. For example, an empty
                                // port extra gives 4443 and a port of 8443 gives 8443.
                                this.mServerPort = profile.getPort() != 0 ? profile.getPort() : 4443;
                                this.mUserName = profile.getUsername();
                                this.mUserPassword = profile.getPassword();

                                // Counters and stored stats start from zero for each session.
                                resetStats();

                                // DTLS is the default. TLS is chosen only when the preference
                                // exists, is non-empty and equals the TLS enum name ignoring case;
                                // for example "tls" selects TLS and "dtls" keeps DTLS.
                                int tunnelType = SslVpnType.SSL_VPN_DTLS_1_2.getVersion();
                                if(sharedPreferencesManager.contains("pref_preferred_connection_type") && !TextUtils.isEmpty(preferredConnectionType = sharedPreferencesManager.getString("pref_preferred_connection_type", "")) && preferredConnectionType.equalsIgnoreCase(ConnectionType.TLS.name())) {
                                    tunnelType = SslVpnType.SSL_VPN_TLS_1_2.getVersion();
                                }

                                AppLogger.debugAtLevel2(TAG, "Starting connection to Server: " +mServerIp+" Port: "+ mServerPort + " Proto: " + tunnelType +
                                        " User: " + mUserName + " Tenant: "+ enterpriseName);
                                // Start VPN
                                int fd = sslVpnJniStart(mBuilderAdapter, 1,  mServerIp, mServerPort, tunnelType,
                                        mUserName, mUserPassword, enterpriseName, SaseApplication.getAppContext().getFilesDir().getAbsolutePath() + File.separator + "charon.log", "3");
                                // -1 is the native failure result. Any other value is only logged,
                                // and the session's state then arrives through updateStatus.
                                if(fd != -1) {
                                    AppLogger.debug(TAG, "SSL VPN JNI START");
                                } else {
                                    AppLogger.error(TAG, "failed to start");
                                    // A failed start is reported only while its profile is still
                                    // the current one.
                                    synchronized (this) {
                                        // Runs under the service monitor, so it waits for any
                                        // worker pass in progress. It compares by identity with
                                        // the profile this task captured, so a failure of an
                                        // already-replaced session does not touch the new one.
                                        if (mCurrentProfile == profile) {
                                            setError(ErrorState.GENERIC_ERROR);
                                            setState(State.DISABLED);
                                            mCurrentProfile = null;
                                        }
                                    }
                                }
                            });
                            // shutdown does not cancel the submitted task; it only stops the
                            // executor from accepting more.
                            executor.shutdown();
                        }
                    } else {
                        // A null profile: the session is off. With mTerminate set the loop exits
                        // and the thread ends; otherwise it waits for the next profile.
                        this.setState(State.DISABLED);
                        if (mTerminate) {
                            break;
                        }
                    }
                }
            } catch (InterruptedException ignored) {
                // An interrupt while waiting stops the session and reports DISABLED; the loop then
                // continues waiting.
                this.stopCurrentConnection();
                this.setState(State.DISABLED);
            }
        }
    }

    /**
     * Posted to the main thread. mShowNotification is set there before startForeground, so
     * stateChanged refreshes only a notification that is shown. From TIRAMISU on, the call also
     * passes the system-exempted foreground service type.
     */
    private void addNotification() {
        this.mHandler.post(() -> {
            mShowNotification = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                startForeground(VPN_STATE_NOTIFICATION_ID, buildNotification(false));
            } else {
                startForeground(VPN_STATE_NOTIFICATION_ID, buildNotification(false),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
            }
        });
    }

    /**
     * Posted on the same handler as addNotification, so the two keep their relative order;
     * stopForeground(true) also removes the notification.
     */
    private void removeNotification() {
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                mShowNotification = false;
                stopForeground(true);
            }
        });
    }

    /**
     * State service listener callback. It rebuilds the notification from the service's current
     * profile, state and error only while mShowNotification is set, under the same notification id
     * as the foreground notification.
     */
    @Override
    public void stateChanged() {
        if (mShowNotification) {
            ((NotificationManager)getSystemService(
                    NOTIFICATION_SERVICE)).notify(VPN_STATE_NOTIFICATION_ID,
                    buildNotification(false));
        }
    }

    /**
     * Reset the VPN configuration and wait for a new connect call.
     */
    private void stopCurrentConnection() {
        AppLogger.info(TAG, "stopCurrentConnection");
        synchronized (this) {
            if (mNextProfile != null) {
                // prepare the builder for the next profile, blocking traffic for the blocking profile
                mBuilderAdapter.setProfile(mNextProfile);
                if ((mNextProfile.getName()).equalsIgnoreCase(State.BLOCKED.toString())) {
                    mBuilderAdapter.establishBlocking();
                }
            }

            // Only a running session is stopped natively. mCurrentProfile is already null after a
            // failed start or for the blocking profile. DISCONNECTING and mIsDisconnecting are set
            // before the native stop, so error codes that the stop triggers are suppressed.
            if (mCurrentProfile != null) {

                setState(State.DISCONNECTING);
                mIsDisconnecting = true;
                SimpleFetcher.disable();

                // The native stop is called with the monitor held, so setNextProfile and
                // protect_socket wait until it returns.
                sslVpnJniStop(1);
                AppLogger.info(TAG, "stopped");
                mCurrentProfile = null;
           }

            // With no follow-up profile, the foreground notification is removed and any
            // blocking interface is closed, also the blocking profile's, which runs no session.
            if (mNextProfile == null) {
                removeNotification();
                mBuilderAdapter.closeBlocking();
            }
        }
    }

    /**
     * Called by the native code to report a change of the VPN status.
     */
    public void updateStatus(int status) {
        Log.i(TAG, "Received VPN status= " + status);
        // Each code maps to a state; failures add an error through setErrorDisconnect, which is
        // skipped during a deliberate stop. For example, code 4 gives RECONNECT with AUTH_FAILED,
        // and code 8 gives GRACEFUL_RECONNECT with SSL_WRITE_ERROR.
        switch (status) {
            case STATE_SSL_VPN_CONNECTED: {

                AppLogger.debug(TAG, "STATE_SSL_VPN_CONNECTED: CONNECTED");
                setState(State.CONNECTED);
                break;
            }
            case STATE_SSL_VPN_CONNECT_FAILED: {

                AppLogger.debug(TAG, "STATE_SSL_VPN_CONNECT_FAILED: RECONNECT");
                // Only connect failure and a reported disconnect remove the foreground
                // notification; the other failures leave it up.
                removeNotification();
                setState(State.RECONNECT);
                setErrorDisconnect(ErrorState.HANDSHAKE_FAILED);
                break;
            }

            case STATE_SSL_VPN_AUTH_FAILED: {
                AppLogger.debug(TAG, "STATE_SSL_VPN_AUTH_FAILED: RECONNECT");
                setState(State.RECONNECT);
                setErrorDisconnect(ErrorState.AUTH_FAILED);
                break;
            }

            case STATE_SSL_VPN_HANDSHAKE_FAILED: {
                AppLogger.debug(TAG, "STATE_SSL_VPN_HANDSHAKE_FAILED: RECONNECT");
                setState(State.RECONNECT);
                setErrorDisconnect(ErrorState.HANDSHAKE_FAILED);
                break;
            }

            // Peer close reports RECONNECT without setting any error.
            case STATE_SSL_VPN_PEER_CLOSED: {
                AppLogger.debug(TAG, "STATE_SSL_VPN_PEER_CLOSED: AUTH_FAILED");
                setState(State.RECONNECT);
                break;
            }
            case STATE_SSL_VPN_DISCONNECTED: {

                // A disconnect only removes the notification and leaves the reported state
                // unchanged.
                AppLogger.debug(TAG, "STATE_SSL_VPN_DISCONNECTED: Disconnected");
                removeNotification();
                break;
            }

            case STATE_GENERIC_ERROR: {
                AppLogger.debug(TAG, "STATE_GENERIC_ERROR: RECONNECT");
                setState(State.RECONNECT);
                setErrorDisconnect(ErrorState.GENERIC_ERROR);
                break;
            }
            case SSLVPN_SERVICE_SSL_WRITE_ERROR: {
                AppLogger.debug(TAG, "SSLVPN_SERVICE_SSL_WRITE_ERROR");
                setState(State.GRACEFUL_RECONNECT);
                setErrorDisconnect(ErrorState.SSL_WRITE_ERROR);
                break;
            }

            default:
                Log.e(TAG, "Unknown status code received");
        }
    }

    /**
     * Called for each received packet: it adds one packet and adds its argument to the byte total.
     * For example, calls with 100 and 60 give 2 packets and 160 bytes. Both totals are written to
     * the preference store on every call.
     */
    public void updateStatRx(int fd) {
        AppLogger.debugAtLevel2(TAG, "Stats Rx: " + fd);
        rxPackets = rxPackets + 1;
        rxBytes = rxBytes + fd;

        sharedPreferencesManager.put("pref_ssl_vpn_stats_rx_packets", rxPackets);
        sharedPreferencesManager.put("pref_ssl_vpn_stats_rx_bytes", rxBytes);
    }

    /**
     * Same as updateStatRx for sent packets, with its own preference keys.
     */
    public void updateStatTx(int fd) {
        AppLogger.debugAtLevel2(TAG, "Stats Tx: " + fd);
        txPackets = txPackets + 1;
        txBytes = txBytes + fd;

        sharedPreferencesManager.put("pref_ssl_vpn_stats_tx_packets", txPackets);
        sharedPreferencesManager.put("pref_ssl_vpn_stats_tx_bytes", txBytes);
    }

    /**
     * Stores the cipher name as given, replacing the previous one.
     */
    public void currentCipher(String cipher) {
        AppLogger.debug(TAG, "Received current cipher: " + cipher);
        sharedPreferencesManager.put("pref_ssl_vpn_cipher", cipher);
    }

    /**
     * Start the VPN connection by instructing the currently connected service to initiate it.
     *
     * @param profile profile to start
     */
    private void startConnection(VpnProfile profile) {
        synchronized (mServiceLock) {
            if (mService != null) {
                mService.startConnection(profile);
            }
        }
    }

    /**
     * Notify the state service about a state change
     */
    private void setState(State state) {
        synchronized (mServiceLock) {
            if (mService != null) {
                mService.setState(state);
            }
        }
    }

    /**
     * Notify the state service that there is an error
     */
    private void setError(ErrorState error) {
        synchronized (mServiceLock) {
            if (mService != null) {
                mService.setError(error);
            }
        }
    }

    /**
     * Notify the state service that there is an error, unless a disconnect is in progress
     */
    private void setErrorDisconnect(ErrorState error) {
        synchronized (mServiceLock) {
            // mIsDisconnecting is volatile and is read here without the service monitor.
            if (mService != null && !mIsDisconnecting) {
                mService.setError(error);
            }
        }
    }

    /**
     * Reset stats
     */

    public void resetStats() {
        // Removing the stored totals, rather than writing zeros, means readers find no stats until
        // the first packet of the new session.
        rxPackets = 0;
        txPackets = 0;
        rxBytes = 0;
        txBytes = 0;

        sharedPreferencesManager.remove("pref_ssl_vpn_stats_tx_packets");
        sharedPreferencesManager.remove("pref_ssl_vpn_stats_tx_bytes");
        sharedPreferencesManager.remove("pref_ssl_vpn_stats_rx_packets");
        sharedPreferencesManager.remove("pref_ssl_vpn_stats_rx_bytes");
    }

    /**
     * Native methods
     */

    public native int sslVpnJniStart(BuilderAdapter builder, int service,
                                     String gw, int port,
                                     int type, String username, String password,
                                     String custName, String logPath, String logLevel);

    /**
     * stopCurrentConnection passes 1, the same value the start call receives as its service
     * argument.
     */
    public native void sslVpnJniStop(int flag);
    public native int sslVpnJniGetMtu();

    /// helpers

    public synchronized boolean protect_socket(int fd)
    {
        // Called by native code for its own sockets. VpnService.protect keeps that socket's
        // traffic off the VPN interface so the tunnel connection doesn't route through itself. The
        // method is synchronized on the service monitor, so it waits during a worker pass.
        boolean err_val = protect(fd);
        Log.i(TAG, "Protected socket err_val="+err_val);

        return err_val;
    }


    /**
     * Needs a bound state service, since it reads profile, state and error from it. The private
     * version recursively builds the public lock-screen version with publicVersion true; that copy
     * gets no actions and no profile name.
     */
    private Notification buildNotification(boolean publicVersion) {
        VpnProfile profile = mService.getProfile();
        State state = mService.getState();
        ErrorState error = mService.getErrorState();
        String name = profile != null ? profile.getName() : "";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setCategory("service").setVisibility(publicVersion ?
                        NotificationCompat.VISIBILITY_PUBLIC : NotificationCompat.VISIBILITY_PRIVATE);

        int message = 0;
        boolean showDisconnect = false;
        // Any error takes precedence over the state. The title becomes the error text, and in the
        // private version with a profile, a retry action opens the main activity to start that
        // profile again.
        if (error != ErrorState.NO_ERROR) {
            message = mService.getErrorText();
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setColor(ContextCompat.getColor(this, R.color.errorText));

            if (profile != null && !publicVersion)
            {
                mService.getRetryIn();
                builder.setProgress(0, 0, false);
                Intent disconnectIntent = new Intent(getApplicationContext(),
                        com.eltator.sase.activities.MainActivity.class);
                disconnectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                disconnectIntent.setAction("com.verizon.trustedconnection.action.START_PROFILE");
                disconnectIntent.putExtra("com.verizon.trustedconnection.VPN_PROFILE_ID", profile.getUUID().toString());

                // Its START_PROFILE action keeps this PendingIntent distinct from the disconnect
                // and content intents, despite the shared request code 0.
                PendingIntent pending = PendingIntent
                        .getActivity(getApplicationContext(), 0,
                                disconnectIntent, pendingIntentFlag);

                builder.addAction(R.drawable.progress_loader_icon, getString(R.string.retry), pending);
                showDisconnect = true;
            }
        } else {
            builder.setProgress(0, 0, false);
            // Without an error the state chooses icon, color and title. Connecting offers a
            // disconnect action. Connected makes the notification ongoing and offers disconnect
            // only when the always-on preference is off.
            switch (state) {
                case CONNECTING:
                    builder.setSmallIcon(R.drawable.progress_loader_icon);
                    builder.setColor(ContextCompat.getColor(this, R.color.warningText));
                    message = R.string.state_connecting;
                    showDisconnect = true;
                    break;
                case CONNECTED:
                    builder.setSmallIcon(R.drawable.ic_notification);
                    builder.setColor(ContextCompat.getColor(this, R.color.successText));
                    message = R.string.state_connected;
                    builder.setOngoing(true);
                    if (!sharedPreferencesManager.getBoolean("pref_always_on", false)) {
                        showDisconnect = true;
                    }
                    break;
                case DISCONNECTING:
                    message = R.string.state_disconnecting;
                    break;
                case BLOCKED: {
                    message = R.string.restricted_mode_activated;

                    builder.setSmallIcon(R.drawable.ic_notification);
                    builder.setColor(ContextCompat.getColor(this, R.color.errorText));
                    break;
                }
                // Every other state, such as DISABLED or RECONNECT, shows the disabled title.
                default:
                    message = R.string.state_disabled;
                    break;
            }
        }

        builder.setContentTitle(getString(message));

        if (!publicVersion) {
            /* add disconnect button */
            if (showDisconnect) {
                // Opens the main activity with the DISCONNECT action and the profile id; the
                // activity performs the stop.
                Intent intent = new Intent(getApplicationContext(),
                        com.eltator.sase.activities.MainActivity.class);
                intent.setAction("com.verizon.trustedconnection.action.DISCONNECT");

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // For Disconnect call
                intent.putExtra("com.verizon.trustedconnection.VPN_PROFILE_ID", profile.getUUID().toString());

                PendingIntent pending = PendingIntent
                        .getActivity(getApplicationContext(), 0,
                                intent, pendingIntentFlag);
                builder.addAction(R.drawable.ic_launcher_foreground, getString(R.string.disconnect), pending);
            }
            /* show the profile name as title */
            if (error == ErrorState.NO_ERROR && state != State.BLOCKED) {
                // The profile name is shown only in a normal state; on errors and in blocked mode
                // only the title is shown.
                builder.setContentText(name);
            }
            /* create a pretty obfuscated public version for the lockscreen */
            builder.setPublicVersion(buildNotification(true));
        }

        // Tapping the notification opens the main activity. This intent has no action, so it stays
        // distinct from the action-carrying intents above.
        Intent intent = new Intent(getApplicationContext(), com.eltator.sase.activities.MainActivity.class);
        PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, intent, pendingIntentFlag);
        builder.setContentIntent(pending);

        return builder.build();
    }

    /**
     * Create and register a new notification channel
     */
    private void createNotificationChannel() {
        // Notification channels exist only from Android O; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.permanent_notification_name);
            String description = getString(R.string.permanent_notification_description);
            // Low importance keeps the persistent notification silent, and the secret lock-screen
            // visibility keeps this channel's notifications off a secure lock screen.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                                                                  name, importance);
            channel.setDescription(description);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Get version name and build (external and internal version)
     *
     * @return version string
     */
    private static String getAndroidVersion() {
        // Combines release, display build and security patch into one line, for example "Android
        // <release> - <display>/<patch>".
        String version = "Android " + Build.VERSION.RELEASE + " - " + Build.DISPLAY;
        version += "/" + Build.VERSION.SECURITY_PATCH;
        return version;
    }

    /**
     * Get device string
     *
     * @return device string
     */
    private static String getDeviceString() {
        return Build.MODEL + " - " + Build.BRAND + "/" + Build.PRODUCT + "/" + Build.MANUFACTURER;
    }

    /**
     * Get log level
     *
     * @return log level as string
     */
    private static String getLogLevel() {
        // The logger's level as a decimal string.
        return "" + AppLogger.getLogLevel();
    }

    /**
     * Native-facing wrapper around VpnService.Builder. The native side calls the add and set
     * methods to fill mCache and then calls establish to get the TUN descriptor. setProfile must
     * run before any other call, since it creates mBuilder and mCache. All public methods
     * synchronize on the adapter so those calls don't interleave.
     */
    public class BuilderAdapter {

        /**
         * Builder for the next establish; it is replaced after each successful establish so that
         * settings don't carry over.
         */
        private VpnService.Builder mBuilder;
        private BuilderCache mCache;
        /**
         * Cache of the last established interface, kept so establishNoDns can rebuild it; mCache
         * is the one being filled for the next establish.
         */
        private BuilderCache mEstablishedCache;
        private VpnProfile mProfile;

        /**
         * Drains the blocking interface while it exists; one dropper is reused for the adapter's
         * lifetime.
         */
        private final PacketDropper mDropper = new PacketDropper();

        /**
         * Create a new builder for a VPN session with the given name.
         *
         * @return the builder object used
         */
        private VpnService.Builder createBuilder(String name) {
            // An inner Builder of the service. The session name is the profile name, and the
            // configure intent opens the main activity.
            VpnService.Builder builder = SslVpnService.this.new Builder();
            builder.setSession(name);

            Context applicationContext = SslVpnService.this.getApplicationContext();
            Intent intent = new Intent(applicationContext, com.eltator.sase.activities.MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // This intent compares equal to the notification's content intent, because flags
            // aren't part of Intent equality, so both resolve to the same PendingIntent.
            PendingIntent pending = PendingIntent.getActivity(applicationContext, 0, intent,
                    pendingIntentFlag);
            builder.setConfigureIntent(pending);

            // setMetered exists only from Android Q; on older versions the Builder's default
            // applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                /* set whether or not the VPN network is metered (or unmetered) */
                builder.setMetered(false);
            }
            return builder;
        }

        /**
         * Apply the cached data and establish the VPN interface.
         *
         * @return the ParcelFileDescriptor of the TUN device
         */
        private synchronized ParcelFileDescriptor establishIntern() {
            // Applies mCache to mBuilder and establishes. An exception, or a null result such as
            // when the app is not prepared as a VPN, returns null and leaves the builder and cache
            // unchanged.
            AppLogger.info(TAG, "Establish Intern Blocking");
            ParcelFileDescriptor fd;
            try {

                this.mCache.applyData(this.mBuilder);
                fd = this.mBuilder.establish();
                if (fd != null) {
                    // The blocking interface is closed only after the new one is established, so a
                    // failed establish leaves blocking in place.
                    closeBlocking();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            if (fd == null) {
                return null;
            }
            /* prepare a new builder for the next establish call */
            this.mBuilder = this.createBuilder(this.mProfile.getName());
            this.mEstablishedCache = this.mCache;
            this.mCache = new BuilderCache(this.mProfile);
            return fd;
        }

        /**
         * Returns false only when the cache throws IllegalArgumentException. An address that fails
         * to parse is logged inside the cache and still returns true.
         */
        public synchronized boolean addAddress(String address, int prefixLength) {
            try {

                this.mCache.addAddress(address, prefixLength);
                return true;
            } catch (IllegalArgumentException ex) {

                return false;
            }
        }

        /**
         * The cache ignores this call when the profile configured its own DNS servers, but true is
         * still returned.
         */
        public synchronized boolean addDnsServer(String address) {
            try {

                this.mCache.addDnsServer(address);
                return true;
            } catch (IllegalArgumentException ex) {

                return false;
            }
        }

        public synchronized boolean addRoute(String address, int prefixLength) {
            AppLogger.info(TAG, "BuilderAdapter addRoute: " + address + "/" + prefixLength);
            try {

                this.mCache.addRoute(address, prefixLength);
                return true;
            } catch (IllegalArgumentException ex) {

                return false;
            }
        }

        public synchronized boolean addSearchDomain(String domain) {
            try {
                AppLogger.info(TAG, "addSearchDomain: " + domain);
                this.mCache.addSearchDomain(domain);
                return true;
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }

        public synchronized void closeBlocking() {
            AppLogger.info(TAG, "Close Blocking");
            this.mDropper.stop();
        }

        /**
         * Returns a detached raw descriptor, which the native caller then owns and must close, or
         * -1 on failure.
         */
        public synchronized int establish() {
            ParcelFileDescriptor fd = this.establishIntern();
            return fd != null ? fd.detachFd() : -1;
        }

        /**
         * Builds an interface with fixed addresses and default routes for IPv4 and IPv6, then
         * drains it so the captured packets are dropped. It runs right after setProfile, which
         * stopCurrentConnection does first.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public synchronized void establishBlocking() {
            AppLogger.info(TAG, "Establish Blocking");
            this.mCache.addAddress("172.16.252.1", 32);
            this.mCache.addAddress("fd00::fd02:1", 128);
            // route all traffic into the interface
            this.mCache.addRoute("0.0.0.0", 0);
            this.mCache.addRoute("::", 0);
            // Added to the builder directly rather than to the cache, so they apply even when the
            // profile configures its own DNS servers; applyData adds the cache's servers alongside
            // them.
            this.mBuilder.addDnsServer("8.8.8.8");
            this.mBuilder.addDnsServer("2001:4860:4860::8888");
            // Puts the descriptor in blocking mode, so the dropper's read waits for packets
            // instead of returning at once.
            this.mBuilder.setBlocking(true);
            ParcelFileDescriptor fd = this.establishIntern();
            if (fd != null) {
                // drop all packets read from the blocking interface
                this.mDropper.start(fd);
            }
        }

        /**
         * Rebuilds the last established interface from mEstablishedCache with a fresh builder,
         * leaving mBuilder and mCache untouched; it returns -1 before any successful establish.
         * applyData here adds the cached DNS servers too.
         */
        public synchronized int establishNoDns() {
            if (this.mEstablishedCache == null) {
                return -1;
            }
            ParcelFileDescriptor fd;
            try {

                VpnService.Builder builder = this.createBuilder(this.mProfile.getName());
                this.mEstablishedCache.applyData(builder);
                fd = builder.establish();
            } catch (Exception ex) {
                ex.printStackTrace();
                return -1;
            }
            // if not established return error
            if (fd == null) {
                return -1;
            }
            return fd.detachFd();
        }

        /**
         * Sets the MTU of the next establish only; the packet dropper uses the cache that exists
         * when it starts.
         */
        public synchronized boolean setMtu(int mtu) {
            try {

                this.mCache.setMtu(mtu);
                return true;
            } catch (IllegalArgumentException ex) {

                return false;
            }
        }

        /**
         * Starts a fresh builder and cache, dropping anything added so far; mEstablishedCache is
         * kept for establishNoDns.
         */
        public synchronized void setProfile(VpnProfile profile) {
            this.mProfile = profile;
            this.mBuilder = this.createBuilder(this.mProfile.getName());
            this.mCache = new BuilderCache(this.mProfile);
        }

        /**
         * Reads and discards everything written to the blocking interface on its own thread.
         */
        private class PacketDropper implements Runnable {

            private Thread mThread;
            private ParcelFileDescriptor mFd;

            @Override
            public synchronized void run() {
                try {
                    FileInputStream in = new FileInputStream(this.mFd.getFileDescriptor());
                    // At this point mCache is the fresh cache created by establishIntern after
                    // establishing, so the buffer size is the profile's MTU or 1500.
                    ByteBuffer buffer = ByteBuffer.allocate(BuilderAdapter.this.mCache.mMtu);
                    while (true) {
                        // Blocks until a packet arrives; -1 at end of stream ends the loop.
                        int len = in.getChannel().read(buffer);
                        /* throw away the read data */
                        buffer.clear();
                        if (len < 0) {
                            break;
                        }
                    }
                } catch (ClosedByInterruptException ex) {
                    /* thrown when stop() is called */
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            /**
             * mFd is set before the thread starts, so run sees it.
             */
            public void start(ParcelFileDescriptor fd) {
                AppLogger.info(TAG, "Blocking: PacketDropper Started");
                this.mFd = fd;
                this.mThread = new Thread(this);
                this.mThread.start();
            }

            /**
             * Interrupting a thread blocked in an interruptible channel read closes the channel
             * and throws ClosedByInterruptException in run, ending it. join waits for that before
             * the descriptor is closed.
             */
            public void stop() {
                if (this.mFd != null) {
                    AppLogger.info(TAG, "Blocking: PacketDropper Stopped");
                    try {
                        this.mThread.interrupt();
                        this.mThread.join();
                        this.mFd.close();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    // A null mFd marks the dropper as stopped, so a second stop does nothing.
                    this.mFd = null;
                }
            }
        }

    }

    /**
     * One interface configuration: the constructor takes the profile's fixed settings, the native
     * side adds addresses, routes and DNS, and applyData turns all of it into Builder calls.
     */
    public class BuilderCache {

        private final List<IPRange> mAddresses = new ArrayList<IPRange>();
        private final List<IPRange> mRoutesIPv4 = new ArrayList<IPRange>();
        private final List<IPRange> mRoutesIPv6 = new ArrayList<IPRange>();
        private final IPRangeSet mIncludedSubnetsv4 = new IPRangeSet();
        private final IPRangeSet mIncludedSubnetsv6 = new IPRangeSet();
        private final List<InetAddress> mDnsServers = new ArrayList<InetAddress>();
        private final IPRangeSet mExcludedSubnets;
        /**
         * Bit value 1 covers IPv4 and value 2 covers IPv6. When a family's bit is set, applyData
         * adds that family's default route instead of computed subnets; for example, 3 does this
         * for both families.
         */
        private final int mSplitTunneling;
        private final SortedSet<String> mSelectedApps;
        private final VpnProfile.SelectedAppsHandling mAppHandling;
        private int mMtu;
        /**
         * Set when an address or DNS server of the family is added. A family never seen gets no
         * routes and is allowed to bypass the VPN.
         */
        private boolean mIPv4Seen, mIPv6Seen;
        /**
         * True once any profile DNS server parsed; from then on, server-pushed DNS servers are
         * ignored.
         */
        private boolean mDnsServersConfigured;

        /* cache the configuration of the given profile */
        public BuilderCache(VpnProfile profile) {

            // Included subnets are split by family so each family's routing in applyData can use
            // its own set.
            IPRangeSet subnets = IPRangeSet
                    .fromString(profile.getIncludedSubnets());
            if (subnets != null) {
                for (IPRange subnet : subnets) {
                    if (subnet.getFrom() instanceof Inet4Address) {
                        this.mIncludedSubnetsv4.add(subnet);
                    } else if (subnet.getFrom() instanceof Inet6Address) {
                        this.mIncludedSubnetsv6.add(subnet);
                    }
                }
            }

            this.mExcludedSubnets = IPRangeSet.fromString(profile.getExcludedSubnets());
            if (profile.getSplitTunneling() != null) {
                this.mSplitTunneling = profile.getSplitTunneling();
            } else {
                this.mSplitTunneling = 0;
            }
            VpnProfile.SelectedAppsHandling handling = profile.getSelectedAppsHandling();
            this.mSelectedApps = profile.getSelectedApps();
            // DISABLE has no break: it becomes EXCLUDE with an emptied list, so only this app is
            // excluded. EXCLUDE adds this app so its own traffic stays outside the tunnel, and
            // ONLY removes it so it is never routed inside.
            switch (handling) {
                case SELECTED_APPS_DISABLE:
                    handling = VpnProfile.SelectedAppsHandling.SELECTED_APPS_EXCLUDE;
                    this.mSelectedApps.clear();
                case SELECTED_APPS_EXCLUDE:
                    this.mSelectedApps.add(SslVpnService.this.getPackageName());
                    break;
                case SELECTED_APPS_ONLY:
                    this.mSelectedApps.remove(SslVpnService.this.getPackageName());
                    break;
            }
            this.mAppHandling = handling;

            // A whitespace-separated list; an entry that fails to parse is logged and skipped.
            if (profile.getDnsServers() != null && profile.getDnsServers().length() > 0) {
                String[] dnsServers = profile.getDnsServers().split("\\s+");
                for (String dnsServer : dnsServers) {
                    try {
                        this.mDnsServers.add(Utils.parseInetAddress(dnsServer));
                        this.recordAddressFamily(dnsServer);
                        // Set only after a successful parse, so a list with no valid entry still
                        // accepts DNS servers from the server.
                        this.mDnsServersConfigured = true;
                    } catch (UnknownHostException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            Integer mtu = profile.getMtu();
            // default to the Android MTU of 1500 if the profile has none
            this.mMtu = mtu == null ? 1500 : mtu;
        }

        /**
         * Parse failures reach the callers as UnknownHostException, and they log and skip the
         * address.
         */
        private boolean isIPv6(String address) throws UnknownHostException {
            InetAddress inetAddr = Utils.parseInetAddress(address);
            if (inetAddr instanceof Inet4Address) {
                return false;
            } else if (inetAddr instanceof Inet6Address) {
                return true;
            }
            return false;
        }

        public void addAddress(String address, int prefixLength) {
            try {
                this.mAddresses.add(new IPRange(address, prefixLength));
                this.recordAddressFamily(address);
            } catch (UnknownHostException ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Ignored once the profile has set DNS servers, so profile DNS servers take precedence
         * over those pushed by the server.
         */
        public void addDnsServer(String address) {
            if (this.mDnsServersConfigured) {
                return;
            }
            try {
                this.mDnsServers.add(Utils.parseInetAddress(address));
                this.recordAddressFamily(address);
            } catch (UnknownHostException ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Routes are kept per family; applyData uses them only when the profile gives no included
         * subnets for that family.
         */
        public void addRoute(String address, int prefixLength) {
            AppLogger.info(TAG, "addRoute: " + address + "/" + prefixLength);
            try {
                if (isIPv6(address)) {
                    mRoutesIPv6.add(new IPRange(address, prefixLength));
                } else {
                    mRoutesIPv4.add(new IPRange(address, prefixLength));
                }
            } catch (UnknownHostException ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Appends to the service's mSearchDomain list, not to this cache, so the domain outlives
         * the cache and is applied by every later applyData of the session. A domain pushed
         * again is kept once.
         */
        public void addSearchDomain(String domain) {
            if (!mSearchDomain.contains(domain)) {
                mSearchDomain.add(domain);
            }
        }

        /**
         * Applies addresses, DNS servers, search domains, routes per family, app rules and the
         * MTU, in that order. A non-multicast route that the Builder rejects rethrows
         * IllegalArgumentException, which establishIntern catches as a failed establish.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void applyData(VpnService.Builder builder) {
            for (IPRange address : this.mAddresses) {
                builder.addAddress(address.getFrom(), address.getPrefix());
            }
            for (InetAddress dns : this.mDnsServers) {
                builder.addDnsServer(dns);
            }

            for (String domain : mSearchDomain) {
                AppLogger.info(TAG, "builder addSearchDomain: "+domain);
                builder.addSearchDomain(domain);
            }

            /* add split tunneling or allowed/disallowed applications */
            if ((this.mSplitTunneling & 1) == 0) {
                // Android blocks a family the VPN has no address for. When no IPv4 address or DNS
                // server was added, allowFamily lets IPv4 bypass the VPN instead.
                if (mIPv4Seen) {
                    IPRangeSet included = new IPRangeSet();
                    /* if routes are included, we exclude everything else */
                    if (this.mIncludedSubnetsv4.size() > 0) {
                        // Profile-included subnets replace the server's routes entirely.
                        included.add(this.mIncludedSubnetsv4);
                    } else { /* otherwise use the routes received from the server */
                        included.addAll(this.mRoutesIPv4);
                    }
                    /* apply excluded subnets */
                    included.remove(this.mExcludedSubnets);

                    for (IPRange network : included.subnets()) {
                        try {
                            builder.addRoute(network.getFrom(), network.getPrefix());
                        } catch (IllegalArgumentException ex) {
                            // The Builder rejects some multicast routes; those are skipped, and
                            // any other rejection is rethrown.
                            if (!network.getFrom().isMulticastAddress()) {
                                throw ex;
                            }
                            /* ignore exception if the route is a multicast address */
                        }
                    }
                } else {
                    // with ALLOWED_FAMILY
                    builder.allowFamily(OsConstants.AF_INET);
                }
            } else {
                if (mIPv4Seen) {
                    builder.addRoute("0.0.0.0", 0);
                }
            }

            // Same logic as for IPv4, driven by bit value 2 and the IPv6 sets.
            if ((this.mSplitTunneling & 2) == 0) {
                if (mIPv6Seen) {
                    IPRangeSet included = new IPRangeSet();
                    if (this.mIncludedSubnetsv6.size() > 0) {
                        included.add(this.mIncludedSubnetsv6);
                    } else {
                        included.addAll(this.mRoutesIPv6);
                    }
                    /* apply excluded subnets */
                    included.remove(this.mExcludedSubnets);

                    for (IPRange network : included.subnets()) {
                        try {
                            builder.addRoute(network.getFrom(), network.getPrefix());
                        } catch (IllegalArgumentException ex) {
                            if (!network.getFrom().isMulticastAddress()) {
                                throw ex;
                            }
                        }
                    }
                } else {
                    // with ALLOWED_FAMILY
                    builder.allowFamily(OsConstants.AF_INET6);
                }
            } else {
                if (mIPv6Seen) {
                    builder.addRoute("::", 0);
                }
            }

            // An empty set leaves every app inside the VPN. Names that aren't installed are
            // skipped.
            if (this.mSelectedApps.size() > 0) {
                switch (this.mAppHandling) {
                    case SELECTED_APPS_EXCLUDE:
                        for (String app : this.mSelectedApps) {
                            try {
                                builder.addDisallowedApplication(app);
                            } catch (PackageManager.NameNotFoundException ex) {
                                // app probably not installed
                            }
                        }
                        break;
                    case SELECTED_APPS_ONLY:
                        for (String app : this.mSelectedApps) {
                            try {
                                builder.addAllowedApplication(app);
                            } catch (PackageManager.NameNotFoundException ex) {
                                // app probably not installed
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            // The MTU is the profile's, or 1500, unless the native side set one through setMtu.
            builder.setMtu(this.mMtu);
        }

        /**
         * Unparsable input leaves both family flags unchanged.
         */
        public void recordAddressFamily(String address) {
            try {
                if (isIPv6(address)) {
                    this.mIPv6Seen = true;
                } else {
                    this.mIPv4Seen = true;
                }
            } catch (UnknownHostException ex) {
                ex.printStackTrace();
            }
        }

        public void setMtu(int mtu) {
            this.mMtu = mtu;
        }
    }
}
