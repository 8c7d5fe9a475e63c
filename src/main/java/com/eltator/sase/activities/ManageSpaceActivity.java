/*
 * Shows how much space the app's data directory uses, split into database, files and other totals,
 * and offers an erase-all button. updateStorageUsage walks the directory tree through
 * calculateSize, which rounds each file up to whole filesystem blocks and adds subtree totals to
 * the database and files buckets by path text. The VPN state service is bound on create. Clicking
 * erase checks isVpnConnected and shows either a notice that blocks the erase or a confirmation
 * that runs clearAppData. stateChanged closes whichever dialog no longer fits the new VPN state.
 */
package com.eltator.sase.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StatFs;
import android.view.MenuItem;
import android.view.View;

import com.verizon.trustedconnection.R;
import com.eltator.sase.SaseApplication;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.PreferenceStore;
import com.eltator.sase.utils.GeneralUtils;

import java.io.File;
import java.io.IOException;

import app.databinding.ManageSpaceBinding;

import org.strongswan.android.logic.VpnStateService;

public class ManageSpaceActivity extends Activity implements VpnStateService.VpnStateListener {

    ManageSpaceBinding binding;
    protected PreferenceStore appSettings;
    Context appContext;
    AlertDialog vpnConnectedDialog;
    AlertDialog clearDataDialog;
    Activity activity;
    /**
     * Byte totals filled by calculateSize during updateStorageUsage; each pass resets them to zero
     * first.
     */
    long databasesSize = 0;
    long logsSize = 0;
    long otherSize = 0;
    private VpnStateService vpnService;

    private void updateStorageUsage(Context context) {
        // The parent of the files directory is the app's data root, so the walk covers databases,
        // files and any other subfolders.
        File dir = context.getFilesDir().getParentFile();
        databasesSize = 0;
        logsSize = 0;
        otherSize = 0;
        if (dir != null) {
            // Block size of the filesystem holding the data root; every file size is rounded with
            // it.
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            long blockSize = statFs.getBlockSizeLong();
            long totalBytes = calculateSize(dir, blockSize);

            // Other is whatever part of the tree total the databases and files buckets don't
            // claim.
            otherSize = totalBytes - databasesSize - logsSize;
            otherSize = Math.max(otherSize, 0); // Ensure non-negative value


            binding.tvAppUsage.setText(GeneralUtils.formatBytes(totalBytes));
            binding.tvDatabase.setText(GeneralUtils.formatBytes(databasesSize));
            binding.tvFiles.setText(GeneralUtils.formatBytes(logsSize));
            binding.tvOthers.setText(GeneralUtils.formatBytes(otherSize));
        }
    }

    /**
     * Returns the directory's own length plus each child's recursive size. A directory whose
     * listing returns null contributes 0 and is not added to a bucket.
     */
    private long calculateSize(File dir, long blockSize) {
        long totalSize = 0;
        File[] files = dir.listFiles();

        if (files != null) {
            totalSize = dir.length();
            for (File file : files) {
                if (file.isDirectory()) {
                    totalSize += calculateSize(file, blockSize);
                } else {
                    long fileSize = file.length();
                    // Adds one block even for exact multiples. With 4096-byte blocks, a 5000-byte
                    // file counts as 8192 bytes, a 4096-byte file also as 8192, and an empty file
                    // as 4096.
                    long blocks = (fileSize / blockSize) + 1; // Account for fractional blocks
                    totalSize += blocks * blockSize;
                }
            }
            // Buckets are chosen by path text after the subtree is summed. The topmost path
            // containing "databases" or "files" adds its whole subtree, which holds the rest.
            if (dir.getPath().contains("databases") && !dir.getParent().contains("databases")) {
                databasesSize += totalSize;
                AppLogger.debugAtLevel3("ManageSpaceActivity", "*** Databases *** " + dir.getPath() + " uses " + totalSize + " bytes, Convert bytes: " + GeneralUtils.formatBytes(totalSize));
            }
            // For example, a path ending in "/files" is added to the logs bucket, while its child
            // "/files/logs" is skipped because its parent path already contains "files".
            if (dir.getPath().contains("files") && !dir.getParent().contains("files")) {
                logsSize += totalSize;
                AppLogger.debugAtLevel3("ManageSpaceActivity", "*** Logs *** " + dir.getPath() + " uses " + totalSize + " bytes, Convert bytes: " + GeneralUtils.formatBytes(totalSize));
            }
        }

        return totalSize;
    }
    /**
     * @return TRUE if the VPN is connected or connecting.
     */
    private boolean isVpnConnected() {
        AppLogger.debug("ManageSpaceActivity", "VPN: isConnected()");
        if (vpnService == null) {
            AppLogger.debug("ManageSpaceActivity", "VPN: mService null");
            return false;
        }
        // An error state overrides the state value, so a failed session never blocks the erase.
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
     * Service connection to get initial connection status.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            AppLogger.debug("ManageSpaceActivity", "onServiceConnected");
            VpnStateService.LocalBinder localBinder = (VpnStateService.LocalBinder) service;
            vpnService = localBinder.getService();
            // Registering makes stateChanged fire, which lets open dialogs close when the VPN
            // state changes.
            vpnService.registerListener(ManageSpaceActivity.this);
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            vpnService = null;
        }
    };

    private void onConnectedDialogOk(DialogInterface dialog, int whichButton) {
        if (!ManageSpaceActivity.this.isFinishing()) {
            dialog.dismiss();
        }
    }

    private void onConnectedDialogCancel(DialogInterface dialog, int whichButton) {
        if (!ManageSpaceActivity.this.isFinishing()) {
            dialog.dismiss();
        }
    }

    private void onClearConfirmed(DialogInterface dialog, int whichButton) {
        clearAppData();
        if (!ManageSpaceActivity.this.isFinishing()) {
            dialog.dismiss();
        }
    }

    private void onClearCancelled(DialogInterface dialog, int whichButton) {
        if (!ManageSpaceActivity.this.isFinishing()) {
            dialog.dismiss();
        }
    }

    /**
     * The dialog is chosen at click time from the current VPN state. Each click builds a new
     * dialog and stores it in the field that stateChanged inspects.
     */
    private void onClearDataClicked(View view) {
        String message;
        String onConfirmationTitle;
        if (isVpnConnected()) {
            AppLogger.debug("ManageSpaceActivity","VPN is connected, Restrict the user to clear the data");
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.all_ok, (dialog, whichButton) -> onConnectedDialogOk(dialog, whichButton));
            builder.setNegativeButton(R.string.cancel, (dialog, whichButton) -> onConnectedDialogCancel(dialog, whichButton));
            vpnConnectedDialog = builder.create();
            message = getResources().getString(R.string.gateway_connected);
            onConfirmationTitle = getResources().getString(R.string.vpn_connected_title);
            vpnConnectedDialog.setMessage(message);
            vpnConnectedDialog.setTitle(onConfirmationTitle);
            vpnConnectedDialog.show();
        } else {
            AppLogger.debug("ManageSpaceActivity","VPN is not connected, Allow user to clear the data");
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.all_yes_confirmation, (dialog, whichButton) -> onClearConfirmed(dialog, whichButton));
            builder.setNegativeButton(R.string.all_no, (dialog, whichButton) -> onClearCancelled(dialog, whichButton));
            clearDataDialog = builder.create();
            message = getResources().getString(R.string.clear_data_message);
            onConfirmationTitle = getResources().getString(R.string.erase_all_data);
            clearDataDialog.setMessage(message);
            clearDataDialog.setTitle(onConfirmationTitle);
            clearDataDialog.setIcon(R.drawable.ic_dangerous);
            // Not cancelable, so only its two buttons or stateChanged close it.
            clearDataDialog.setCancelable(false);
            clearDataDialog.show();
        }
    }

    /**
     * Runs the package manager's clear command for this package in a separate process, then
     * recomputes the usage display. An IOException only prints its stack trace.
     */
    public void clearAppData() {
        String packageName = getApplicationContext().getPackageName();
        Runtime runtime = Runtime.getRuntime();
        try {
            String command = "pm clear "+packageName;
            runtime.exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
        updateStorageUsage(appContext);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.binding = ManageSpaceBinding.inflate(getLayoutInflater());
        View view = binding.getRoot();
        setContentView(view);
        appContext = getApplicationContext();
        this.activity = this;
        // getActionBar() is dereferenced directly, so the theme must provide an action bar; the up
        // arrow is handled in onOptionsItemSelected.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        this.appSettings = SaseApplication.getPreferenceStore();
        updateStorageUsage(appContext);
        this.binding.buttonEraseAll.setOnClickListener(view1 -> onClearDataClicked(view1));

        // Until the binding completes, vpnService is null and an erase click treats the VPN as
        // disconnected.
        bindService(new Intent(this, VpnStateService.class), serviceConnection, BIND_AUTO_CREATE);

    }

    @Override
    protected void onDestroy() {
        if (vpnService != null) {
            vpnService.unregisterListener(this);
        }
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home/up item is consumed; every other item returns false.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void stateChanged() {
        // A change to CONNECTED closes an open erase confirmation, and a change to DISABLED closes
        // the connected notice, so neither dialog stays up after its reason has passed.
        if (vpnService != null) {
            if (vpnService.getState().equals(VpnStateService.State.CONNECTED)) {
                if (clearDataDialog != null && clearDataDialog.isShowing()) {
                    clearDataDialog.dismiss();
                }
            }
            if (vpnService.getState().equals(VpnStateService.State.DISABLED)) {
                if (vpnConnectedDialog != null && vpnConnectedDialog.isShowing()) {
                    vpnConnectedDialog.dismiss();
                }
            }
        }
    }
}
