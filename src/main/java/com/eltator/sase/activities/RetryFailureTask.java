/*
 * Runs on the UI thread after a failed retry and decides which message, if any, MainActivity
 * shows. Nothing is shown while the activity is finishing or the shared dialog is already up.
 * Otherwise, with retries enabled, a setup without always-on stops the retries and re-enables the
 * power button, while always-on shows at most one timed error, chosen by error code or password
 * expiry. Error code 1 also shows the no-internet dialog. The progress indicator is hidden unless
 * tunnel-order reconnect is on.
 */
package com.eltator.sase.activities;

import com.verizon.trustedconnection.R;
import com.eltator.sase.enums.DialogType;
import com.eltator.sase.utils.AppLogger;

// Retry Failure Task: Handles different failure scenarios
class RetryFailureTask implements Runnable {
    final ConnectionRetryCallback retryCallback;
    final int errorCode;

    RetryFailureTask(ConnectionRetryCallback retryCallback, int errorCode) {
        this.retryCallback = retryCallback;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        // The skip branch still falls through to the progress handling at the end.
        if ((retryCallback.mainActivity.isFinishing() || retryCallback.dialogHelper.isShowing())) {
            // skip
        } else {
            if (retryCallback.mainActivity.apiClient.isRetryEnabled()) {
                // The always-on preference is read fresh here rather than taken from
                // MainActivity's alwaysOn field.
                boolean isAlwaysOn = retryCallback.mainActivity.sharedPreferencesManager.getBoolean("pref_always_on", false);
                AppLogger.debug(MainActivity.TAG, "onRetryFailure: errorCode: " + errorCode + " isAlwaysOn: " + isAlwaysOn);

                if (!isAlwaysOn) {
                    retryCallback.mainActivity.apiClient.stop();
                    retryCallback.mainActivity.binding.powerLayout.powerButton.setEnabled(true);
                } else if (errorCode == 8) {
                    retryCallback.dialogHelper.setTimeoutMillis(8000)
                            .showDialog(retryCallback.mainActivity.activity, retryCallback.mainActivity.binding.getRoot().getContext(),
                                    retryCallback.mainActivity.getString(R.string.captive_portal_failed_reconnect_on), null, null, DialogType.ERROR);
                }else if (retryCallback.mainActivity.passwordExpired) {
                    retryCallback.dialogHelper.setTimeoutMillis(8000)
                            .showDialog(retryCallback.mainActivity.activity, retryCallback.mainActivity.binding.getRoot().getContext(),
                                    retryCallback.mainActivity.getString(R.string.password_expired), null, null, DialogType.ERROR);
                }  else if (errorCode == 9 && !retryCallback.mainActivity.tunnelOrderReconnectOn) {
                    retryCallback.dialogHelper.setTimeoutMillis(8000)
                            .showDialog(retryCallback.mainActivity.activity, retryCallback.mainActivity.binding.getRoot().getContext(),
                                    retryCallback.mainActivity.getString(R.string.login_failed_message), null, null, DialogType.ERROR);
                }
            }

            // This runs whether or not retries are enabled, so with always-on and an expired
            // password, both the expired dialog and this one are requested through the same
            // helper.
            if (!retryCallback.mainActivity.isFinishing() && errorCode == 1) {
                retryCallback.dialogHelper.showDialog(retryCallback.mainActivity.activity, retryCallback.mainActivity.binding.getRoot().getContext(),
                        retryCallback.mainActivity.getString(R.string.dialog_reconnect_failed_no_internet), null, null, DialogType.ERROR);
            }
        }
        AppLogger.debug(MainActivity.TAG, "Retry onRetryFailure: " + retryCallback.mainActivity.tunnelOrderReconnectOn);
        // Runs on every path, including the skip branch above.
        if (!retryCallback.mainActivity.tunnelOrderReconnectOn) {
            retryCallback.mainActivity.hideProgressIfIdle();
        }
    }
}
