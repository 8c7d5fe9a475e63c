package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.dorroria.data.vpnprofile.VpnProfile;
import com.eltator.sase.services.ssl.SslVpnService;
import com.verizon.trustedconnection.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bound service holding the tunnel's state, error and current profile. SslVpnService reports
 * changes from its worker and native threads; registered listeners are told on the main thread.
 * Screens start and stop the tunnel through connect and disconnect.
 */
public class VpnStateService extends Service {

    private final List<VpnStateListener> mListeners = new CopyOnWriteArrayList<>();
    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile State mState = State.DISABLED;
    private volatile ErrorState mError = ErrorState.NO_ERROR;
    private volatile VpnProfile mProfile;

    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        BLOCKED,
        RECONNECT,
        GRACEFUL_RECONNECT
    }

    public enum ErrorState {
        NO_ERROR,
        AUTH_FAILED,
        HANDSHAKE_FAILED,
        GENERIC_ERROR,
        SSL_WRITE_ERROR
    }

    /**
     * Told on the main thread after the state or error changed.
     */
    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void registerListener(VpnStateListener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        mListeners.remove(listener);
    }

    public State getState() {
        return isBlocking() ? State.BLOCKED : mState;
    }

    public ErrorState getErrorState() {
        return isBlocking() ? ErrorState.NO_ERROR : mError;
    }

    /**
     * The blocking profile starts no connection: SslVpnService raises its drop-all interface and
     * reports DISABLED with a generic error, which stands for BLOCKED until a disconnect or the
     * next profile's start.
     */
    private boolean isBlocking() {
        VpnProfile profile = mProfile;
        return mState == State.DISABLED && profile != null && State.BLOCKED.name().equalsIgnoreCase(profile.getName());
    }

    public VpnProfile getProfile() {
        return mProfile;
    }

    /**
     * String resource describing the current error (0 when there is none).
     */
    public int getErrorText() {
        switch (getErrorState()) {
            case NO_ERROR:
                return 0;
            case AUTH_FAILED:
                return R.string.login_failed_message;
            default:
                return R.string.failed_to_connect;
        }
    }

    /**
     * Seconds until an automatic retry; retries are left to the screens here, so always 0.
     */
    public int getRetryIn() {
        return 0;
    }

    /**
     * Starts SslVpnService for the profile whose UUID is under "_uuid"; the other extras it reads
     * (password, port, gateway_ip, enterpriseName) are passed on from the bundle. A connection not
     * started from scratch is flagged as a retry.
     */
    public void connect(Bundle profileInfo, boolean fromScratch) {
        Intent intent = new Intent(this, SslVpnService.class);
        intent.putExtras(profileInfo);
        intent.putExtra(SslVpnService.KEY_IS_RETRY, !fromScratch);
        startService(intent);
    }

    /**
     * Asks SslVpnService to stop the tunnel; it then reports DISABLED. A blocking interface is
     * closed, so BLOCKED ends here.
     */
    public void disconnect() {
        startService(new Intent(this, SslVpnService.class).setAction(SslVpnService.DISCONNECT_ACTION));
        if (isBlocking()) {
            mProfile = null;
            mError = ErrorState.NO_ERROR;
            notifyListeners();
        }
    }

    /**
     * A new connection to the profile begins: CONNECTING with no error.
     */
    public void startConnection(VpnProfile profile) {
        mProfile = profile;
        mError = ErrorState.NO_ERROR;
        mState = State.CONNECTING;
        notifyListeners();
    }

    public void setState(State state) {
        if (mState != state) {
            mState = state;
            notifyListeners();
        }
    }

    public void setError(ErrorState error) {
        if (mError != error) {
            mError = error;
            notifyListeners();
        }
    }

    private void notifyListeners() {
        mHandler.post(() -> {
            for (VpnStateListener listener : mListeners) {
                listener.stateChanged();
            }
        });
    }
}
