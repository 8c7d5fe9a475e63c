/*
 * Stores one split-tunnel toggle value, off the UI thread, for the listener's enterprise and the
 * activity's gateway, then posts a success dialog to the UI thread.
 */
package com.eltator.sase.activities;

import android.util.Log;

class SplitTunnelSaveTask implements Runnable {
    final SplitTunnelListener listener;
    final boolean enabled;

    SplitTunnelSaveTask(SplitTunnelListener listener, boolean enabled) {
        this.listener = listener;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        try {
            TrafficSteeringActivity activity = listener.activity;
            activity.enterpriseDao.setSplitTunnel(listener.enterprise, activity.gateway.getName(), enabled);
            listener.activity.runOnUiThread(new SuccessDialogTask(this));
        } catch (RuntimeException e) {
            Log.e("SplitTunnelSaveTask", "Failed to save split-tunnel setting", e);
            // Rethrown after logging, so no dialog is posted when the save fails.
            throw e;
        } finally {
        }
    }
}
