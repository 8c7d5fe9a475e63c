/*
 * Reacts to the retry manager's events for MainActivity, reading and writing that activity's
 * fields directly. onStart disables the power button during an always-on retry. onRetry dismisses
 * any open dialog and starts the connection flow again when no flow is running and an enterprise
 * is known. onError passes the failure to a RetryFailureTask on the UI thread. onStopped may
 * re-enable the button, then calls resetReconnect. The DialogHelper is shared with
 * RetryFailureTask, which checks whether it is showing before it reports anything.
 */
package com.eltator.sase.activities;

import android.text.TextUtils;

import com.eltator.sase.apis.RetryManager;
import com.eltator.sase.services.DisconnectHandlerService;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.DialogHelper;
import com.eltator.sase.utils.GeneralUtils;

// Connection Retry Callback: Handles connection retry logic
class ConnectionRetryCallback implements RetryManager.RetryCallback {
    final MainActivity mainActivity;
    final DialogHelper dialogHelper;

    ConnectionRetryCallback(MainActivity mainActivity, DialogHelper dialogHelper) {
        this.mainActivity = mainActivity;
        this.dialogHelper = dialogHelper;
    }

    private void enablePowerButton() {
        mainActivity.binding.powerLayout.powerButton.setEnabled(true);
    }

    private void disablePowerButton() {
        if (!mainActivity.isFinishing()) {
            mainActivity.binding.powerLayout.powerButton.setEnabled(false);
        }
    }

    @Override
    public void onStopped() {
        AppLogger.debug(MainActivity.TAG, "Retry Attempt Finish, enable power button");
        // The button is re-enabled only for always-on mode on a network that is not trusted;
        // resetReconnect runs in every case.
        if (mainActivity.alwaysOn && mainActivity.connectionInfo != null && !mainActivity.connectionInfo.isTrustedNetwork()) {
            mainActivity.runOnUiThread(this::enablePowerButton);
        }
        mainActivity.resetReconnect();
    }

    @Override
    public void onError(int errorCode) {
        AppLogger.debug(MainActivity.TAG, "Retry onRetryFailure");
        // The failure is handled on the UI thread because RetryFailureTask touches views and
        // dialogs.
        mainActivity.runOnUiThread(new RetryFailureTask(this, errorCode));
    }

    @Override
    public void onRetry(int remainingAttempts) {
        AppLogger.debug(MainActivity.TAG, "Retry Connection");
        AppLogger.debug(MainActivity.TAG, "Retry Remaining Attempts: " + remainingAttempts);

        if (dialogHelper.isShowing()) {
            dialogHelper.dismissDialog();
        }

        if (!mainActivity.connectionFlow.isInProgress()) {
            // An empty enterprise name falls back to the stored default connection info before the
            // enterprise lookup below.
            if (TextUtils.isEmpty(mainActivity.connectionInfo.getEnterpriseName())) {
                mainActivity.connectionInfo = mainActivity.connectionStore.getConnectionInfo("pref_default_connection_info");
            }

            mainActivity.enterprise = mainActivity.enterpriseRepository.getEnterprise(mainActivity.connectionInfo.getEnterpriseName());
            // A flow starts only if the enterprise exists and has a name, the VPN is down, and
            // DisconnectHandlerService is not running; otherwise the API client's retries are
            // stopped.
            if (mainActivity.enterprise != null && !TextUtils.isEmpty(mainActivity.enterprise.getEnterpriseName())
                    && !mainActivity.isVpnConnected()
                    && !new GeneralUtils(mainActivity.context).isServiceRunning(DisconnectHandlerService.class)) {

                mainActivity.reconnectOn = mainActivity.sharedPreferencesManager.getBoolean("pref_reconnect_on", false);
                // The argument is true only when the reconnect preference is on and always-on is
                // off.
                mainActivity.startConnectionFlow(mainActivity.reconnectOn && !mainActivity.alwaysOn);
            } else {
                mainActivity.apiClient.stop();
            }
        } else {
            AppLogger.debug(MainActivity.TAG, "onRetry: Already in a connectionFlow: " + mainActivity.connectionFlow.getState());
        }
    }

    @Override
    public void onStart() {
        AppLogger.debug(MainActivity.TAG, "Retry Attempted Started");
        // The power button is disabled only in always-on mode while DisconnectHandlerService is
        // not running.
        if (mainActivity.alwaysOn && !new GeneralUtils(mainActivity.context).isServiceRunning(DisconnectHandlerService.class)) {
            mainActivity.runOnUiThread(this::disablePowerButton);
        }
    }
}
