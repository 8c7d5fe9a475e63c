/*
 * Backs a troubleshooting screen for exporting and clearing diagnostic logs, choosing a log level
 * and a fail mode, toggling and collecting EIP, and opening the CA certificate list. onCreate
 * wires each control to values kept in sharedPreferencesManager, then binds VpnStateService. Once
 * the service is bound, some controls are disabled if the tunnel is connected or connecting.
 * Export and clear run on single-thread executors: exportLogs dumps logcat, rotates and gathers
 * app log files into one zip in the Download folder, then posts back to the UI thread to hide the
 * loader and show a dialog. A fail-mode change asks for confirmation, saves the choice and
 * restarts from the splash screen.
 */
package com.eltator.sase.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;

import com.verizon.trustedconnection.R;
import com.eltator.sase.enums.ConnectionType;
import com.eltator.sase.enums.DialogType;
import com.eltator.sase.enums.FailMode;
import com.eltator.sase.enums.LogType;
import com.eltator.sase.enums.LoggerDisplayLevel;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.DialogHelper;
import com.eltator.sase.utils.EipProfileHelper;
import com.eltator.sase.utils.EnterpriseLogoLoader;
import com.eltator.sase.utils.GeneralUtils;
import com.eltator.sase.utils.LogRotator;

import app.ui.LogSpinnerAdapter;
import dialogs.MessageDialog;
import app.connection.dao.VpnProfileDao;
import app.databinding.TroubleshootBinding;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.ui.TrustedCertificatesActivity;

public class TroubleshootActivity extends BaseActivity implements VpnStateService.VpnStateListener {
    /**
     * Preferred connection type read in onCreate; if no value is stored, the first ConnectionType
     * value is stored and used.
     */
    String connectionType;
    /**
     * Zip path set by exportLogs on the export thread and read later by showExportSuccess on the
     * UI thread, so it must be assigned before the success dialog is posted.
     */
    String exportedLogPath = "";
    /**
     * Stays null when the launching intent has no enterpriseName extra; the EIP collector and logo
     * loader receive it as it is.
     */
    Enterprise enterprise;
    /**
     * Both this field and activity hold this instance; they are set in onCreate before any
     * listener or background task reads them.
     */
    private Context context;
    private Activity activity;
    /**
     * Holds a display name ("Low", "Medium" or "High") rather than the stored "1"–"3" code, so the
     * log-level listener can compare it with spinner items.
     */
    private String selectedLogLevel = "";
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; isVpnConnected treats
     * null as not connected.
     */
    private VpnStateService vpnService;
    private ArrayList<String> connectionTypes;
    private ArrayList<String> logLevels;
    private TroubleshootBinding binding;
    private ArrayList<String> failModes;
    private LogSpinnerAdapter connectionTypeAdapter;
    private LogSpinnerAdapter logLevelAdapter;
    private LogSpinnerAdapter failModeAdapter;

    /**
     * Bound at the end of onCreate with BIND_AUTO_CREATE and unbound in onDestroy; the connected
     * callback keeps the service and registers this activity as its state listener.
     */
    private final ServiceConnection vpnConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            AppLogger.debug("TroubleshootActivity", "onServiceConnected");
            vpnService = ((VpnStateService.LocalBinder) service).getService();
            vpnService.registerListener(TroubleshootActivity.this);
            // Controls are checked here only, when the binding completes; stateChanged has an
            // empty body, so later state changes do not re-run this check.
            disableControlsWhenConnected();
        }

        public void onServiceDisconnected(ComponentName name) {
            vpnService = null;
        }
    };

    /**
     * Deletes charon.log and the five rotated .gz archives in the app files directory; pid is
     * accepted but not used in the path list. Runs on the clear-logs executor thread, so dialogs
     * are posted with runOnUiThread.
     */
    private void clearLogFiles(String pid) {
        try {
            List<String> filePathList = new ArrayList<>();
            String rootFilesPath = context.getFilesDir().getAbsolutePath() + File.separator;
            filePathList.add(rootFilesPath + "charon.log");
            filePathList.add(rootFilesPath + "versa_sase_app.log1.gz");
            filePathList.add(rootFilesPath + "versa_sase_app.log2.gz");
            filePathList.add(rootFilesPath + "versa_sase_app.log3.gz");
            filePathList.add(rootFilesPath + "versa_sase_app.log4.gz");
            filePathList.add(rootFilesPath + "versa_sase_app.log5.gz");

            // deleteLogFile only logs a missing or undeletable file and does not throw, so the
            // success dialog is posted after the last path even if nothing was removed.
            for (int i = 0; i < filePathList.size(); i++) {
                deleteLogFile(filePathList.get(i));
                if (i == filePathList.size() - 1) {
                    // Run on UI thread
                    runOnUiThread(TroubleshootActivity.this::showClearLogsSuccess);
                }
            }
        } catch (Exception e) {
            // Run on UI thread
            e.printStackTrace();
            // Only an exception thrown while building paths or deleting reaches this branch, for
            // example a SecurityException from File.delete.
            runOnUiThread(TroubleshootActivity.this::showClearLogsError);
        }
    }

    // Function to delete a file at a specific path
    private void deleteLogFile(String filePath) {
        // Each outcome (deleted, not deleted, absent) is logged at verbose level; the method
        // reports nothing back to its caller.
        File file = new File(filePath);

        if (file.exists()) {
            boolean deleted = file.delete();
            if (deleted) {
                AppLogger.verbose("TroubleshootActivity", "File deleted, " + filePath);
            } else {
                AppLogger.verbose("TroubleshootActivity", "File not deleted, " + filePath);
            }
        } else {
            AppLogger.verbose("TroubleshootActivity", "File not exist, " + filePath);
        }
    }

    /**
     * Runs on the export executor thread for one process id. It writes a logcat dump to
     * Download/<app name without spaces>_<suffix>/system_log, archives the current app log, writes
     * device and enterprise dumps, then zips up to nine files into the Download folder. The
     * finally block removes the temporary logcat file, the current log and the two folders, but
     * only after a successful zip.
     */
    private void exportLogs(String pid) {
        String logcatOutputPath = "";
        String currentLog = null;
        File folder = null, subfolder = null;
        boolean downloadSuccessful = false;
        String filter = "";
        try {
            // Use the Downloads folder or another accessible directory
            File externalDownloadDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Download");
            // mkdirs returns false when the directory already exists; the result is ignored and
            // later writes fail into the IOException branch if the directory truly cannot be made.
            externalDownloadDir.mkdirs(); // Ensure this directory exists
            String folderNamePrefix = getString(R.string.app_name).replace(" ", "");
            folder = new File(externalDownloadDir, folderNamePrefix + "_" + "7.5.16");
            folder.mkdirs(); // Create the folder if it doesn't exist
            subfolder = new File(folder, "system_log");
            subfolder.mkdirs(); // Create the folder if it doesn't exist

            // The log type is fixed to All here, so only the "*:V" case of the switch below is
            // ever taken, which passes every priority through.
            LogType logType = LogType.All;
            logcatOutputPath = subfolder.getAbsolutePath() + File.separator + "versa_sase_app_system_" + logType + ".log";

            // Determine the filter based on the selected log type
            switch (logType) {
                case Error:
                    filter = "*:E";
                    break;
                case Warn:
                    filter = "*:W";
                    break;
                case Info:
                    filter = "*:I";
                    break;
                case Debug:
                    filter = "*:D";
                    break;
                case All:
                    filter = "*:V";
                    break;
            }

            Runtime runtime = Runtime.getRuntime();
            // -d makes logcat dump the buffer and exit instead of streaming, so waitFor returns;
            // --pid limits output to the given process.
            Process process = runtime.exec(new String[]{"logcat", "-d", "-b system", "-f", logcatOutputPath, "--format=long", "--pid=" + pid, filter});
            process.waitFor();
            String zipFileLocation = "";
            // Zip the log file
            String zipFileName = getString(R.string.app_name).replace(" ", "") + "_7.5.16_" + System.currentTimeMillis() + ".zip";
            zipFileLocation = externalDownloadDir.getAbsolutePath() + "/" + zipFileName;
            // Saved before zipping so showExportSuccess can report the path; on failure the field
            // still holds this path but only the error dialog is shown.
            exportedLogPath = zipFileLocation;

            currentLog = context.getFilesDir().getAbsolutePath() + File.separator + "versa_sase_app.log";
            // Called before the existence checks below, because the files array must see the
            // current log and its .gz archives as left after rotation.
            LogRotator.archiveCharonLog(context, "versa_sase_app.log", false);

            String charonLog1 = context.getFilesDir().getAbsolutePath() + File.separator + "versa_sase_app.log1.gz";
            String charonLog2 = context.getFilesDir().getAbsolutePath() + File.separator + "versa_sase_app.log2.gz";
            String charonLog3 = context.getFilesDir().getAbsolutePath() + File.separator + "versa_sase_app.log3.gz";
            String charonLog4 = context.getFilesDir().getAbsolutePath() + File.separator + "versa_sase_app.log4.gz";
            String charonLog5 = context.getFilesDir().getAbsolutePath() + File.separator + "versa_sase_app.log5.gz";
            String deviceInfoFileLog = context.getFilesDir().getAbsolutePath() + File.separator + "DeviceInfo.txt";
            String enterpriseFileLog = context.getFilesDir().getAbsolutePath() + File.separator + "Enterprise.txt";

            // Writes DeviceInfo.txt and Enterprise.txt into the files directory so the existence
            // checks below can pick them up.
            LogRotator.dumpDeviceInfo(context, activity);
            LogRotator.dumpEnterpriseDetails(context);

            // One fixed slot per candidate file: 0 logcat dump, 1 current log, 2–6 the five
            // archives, 7 device info, 8 enterprise details. Slots for missing files stay null and
            // zipFiles skips them.
            String[] files = new String[9];
            // Check if the process completed successfully
            if (process.exitValue() == 0) {
                AppLogger.info("TroubleshootActivity", "Ready to export log");
                files[0] = logcatOutputPath;
            }
            if (new File(currentLog).exists()) {
                files[1] = currentLog;
            }
            if (new File(charonLog1).exists()) {
                files[2] = charonLog1;
            }
            if (new File(charonLog2).exists()) {
                files[3] = charonLog2;
            }
            if (new File(charonLog3).exists()) {
                files[4] = charonLog3;
            }
            if (new File(charonLog4).exists()) {
                files[5] = charonLog4;
            }
            if (new File(charonLog5).exists()) {
                files[6] = charonLog5;
            }
            if (new File(deviceInfoFileLog).exists()) {
                files[7] = deviceInfoFileLog;
            }
            if (new File(enterpriseFileLog).exists()) {
                files[8] = enterpriseFileLog;
            }
            downloadSuccessful = zipFiles(files, zipFileLocation);

            // Show success or error dialog on the UI thread
            runOnUiThread(new Runnable() {
                // Posted before the result dialog, so the loader is hidden first; the two-second
                // wait runs on the UI thread.
                public void run() {
                    try {
                        Thread.sleep(2000);
                        AppLogger.debug("TroubleshootActivity", "thread:hideProgressDialog");
                        binding.loader.loaderLayout.setVisibility(View.GONE);
                    } catch (InterruptedException e) {
                    }
                }
            });
            if (!downloadSuccessful) {
                runOnUiThread(TroubleshootActivity.this::showExportError);
            } else {
                // Run on UI thread
                TroubleshootActivity.this.runOnUiThread(TroubleshootActivity.this::showExportSuccess);
            }
        } catch (InterruptedException | IOException e) {
            // Run on UI thread
            AppLogger.error("TroubleshootActivity", e.getMessage());
            // The loader is hidden here because these exceptions skip the success path; the
            // finally block posts a second hide too, since downloadSuccessful is still false.
            runOnUiThread(() -> binding.loader.loaderLayout.setVisibility(View.GONE));
            runOnUiThread(TroubleshootActivity.this::showExportFailure);
        } catch (Exception e) {
            // Any other exception leaves downloadSuccessful false, so the finally block takes the
            // error path. Each failure shows one error dialog, from the branch that met it.
            AppLogger.error("TroubleshootActivity", e.getMessage());
            runOnUiThread(TroubleshootActivity.this::showExportFailure);
        } finally {
            // Deleting the logcat file first leaves system_log empty; File.delete on a directory
            // succeeds only when it is empty, so the order file, subfolder, folder matters.
            if (downloadSuccessful) {
                AppLogger.debug("TroubleshootActivity", "Downloaded Successful");
                if (!logcatOutputPath.isEmpty()) {
                    new File(logcatOutputPath).delete();
                }
                // currentLog is non-null once its path was built, so the live app log is removed
                // after it has gone into the zip.
                if (currentLog != null) {
                    new File(currentLog).delete();
                }
                // subfolder and folder are non-null here, because downloadSuccessful is set only
                // after both have been assigned.
                subfolder.delete();
                folder.delete();
            } else {
                // Runs for every unsuccessful path, including ones that already posted a hide;
                // setting GONE twice has no further effect.
                runOnUiThread(new Runnable() {
                    public void run() {
                        AppLogger.debug("TroubleshootActivity", "finally:hideProgressDialog");
                        binding.loader.loaderLayout.setVisibility(View.GONE);
                    }
                });
                AppLogger.debug("TroubleshootActivity", "Download not Successful");
            }
        }
    }

    // Helper function to convert the log level string to name
    public static String toLogLevelName(String level) {
        // Maps the stored codes "1", "2" and "3" to Low, Medium and High. Any other input,
        // including the name "Low" passed as a default by callers, falls to the default and gives
        // "Low", so the result is always one of the three names.
        String name;
        switch (level) {
            case "1":
                name = "Low";
                break;
            case "2":
                name = "Medium";
                break;
            case "3":
                name = "High";
                break;
            default:
                name = "Low";
        }
        return name;
    }

    /**
     * Fills connectionTypes from ConnectionType.values(), in declaration order, using each value's
     * toString.
     */
    private void loadConnectionTypes() {
        connectionTypes = new ArrayList<>();
        for (ConnectionType ct : ConnectionType.values()) {
            connectionTypes.add(ct.toString());
        }
    }

    /**
     * Fills failModes in FailMode.values() order; selectFailMode relies on positions 0 and 1 of
     * this list.
     */
    private void loadFailModes() {
        failModes = new ArrayList<>();
        for (FailMode fm : FailMode.values()) {
            failModes.add(fm.toString());
        }
    }

    /**
     * Fills logLevels from LoggerDisplayLevel, whose string forms are matched against the names
     * from toLogLevelName when the spinner is first set.
     */
    private void loadLogLevels() {
        logLevels = new ArrayList<>();
        for (LoggerDisplayLevel levels : LoggerDisplayLevel.values()) {
            logLevels.add(levels.toString());
        }
    }

    /**
     * Returns true only for a bound service with no error state that is CONNECTED or CONNECTING;
     * any error state counts as not connected, even while connecting.
     */
    private boolean isVpnConnected() {
        AppLogger.debug("TroubleshootActivity", "VPN: isConnected()");
        if (vpnService == null) {
            AppLogger.debug("TroubleshootActivity", "VPN: mService null");
            return false;
        }
        if (vpnService.getErrorState() != VpnStateService.ErrorState.NO_ERROR) {
            return false;
        }
        return vpnService.getState() == VpnStateService.State.CONNECTED ||
                vpnService.getState() == VpnStateService.State.CONNECTING;
    }

    /**
     * Each dialog helper below is created per call and shows a one-shot dialog with no button
     * handlers; these methods must be called on the UI thread.
     */
    private void showClearLogsSuccess() {
        DialogHelper dialogHelper = new DialogHelper(this);
        String text = String.format("Successfully cleared Logs");
        dialogHelper.showDialog(activity, binding.getRoot().getContext(), text, null, null, DialogType.SUCCESS);
    }

    private void showClearLogsError() {
        DialogHelper dialogHelper = new DialogHelper(this);
        dialogHelper.showDialog(activity, binding.getRoot().getContext(), getString(R.string.something_went_wrong), null, null, DialogType.ERROR);
    }

    private void showExportSuccess() {
        DialogHelper dialogHelper = new DialogHelper(this);
        // exportedLogPath was set by exportLogs before this is posted, so the message carries the
        // full zip path.
        String text = String.format("Successfully Exported Logs at " + exportedLogPath);
        dialogHelper.showDialog(activity, binding.getRoot().getContext(), text, null, null, DialogType.SUCCESS);
    }

    private void showExportError() {
        DialogHelper dialogHelper = new DialogHelper(this);
        dialogHelper.showDialog(activity, binding.getRoot().getContext(), getString(R.string.something_went_wrong), null, null, DialogType.ERROR);
    }

    private void showExportFailure() {
        DialogHelper dialogHelper = new DialogHelper(this);
        dialogHelper.showDialog(activity, binding.getRoot().getContext(), getString(R.string.something_went_wrong), null, null, DialogType.ERROR);
    }

    /**
     * Opens the log-level dropdown when the arrow view is tapped; the view argument is required
     * only to fit the click listener method reference.
     */
    private void clickLogLevelSpinner(View view) {
        binding.logLevelSpinner.performClick();
    }

    /**
     * Scans the running processes visible to this app and runs a full export for each one whose
     * name contains the package string, so several matching processes give several zip files.
     */
    private void exportAppProcessLogs() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = manager.getRunningAppProcesses();
        for (int i = 0; i < procInfos.size(); i++) {
            AppLogger.debug("TroubleshootActivity", "APP: " + i + " " + procInfos.get(i).processName);
            if (procInfos.get(i).processName.contains("com.verizon.trustedconnection")) {
                // exportLogs blocks on logcat and zipping, which is why this loop runs on the
                // executor thread and not the UI thread.
                exportLogs(String.valueOf(procInfos.get(i).pid));
            }
        }
    }

    /**
     * Shows the loader with the enterprise logo on the UI thread, then hands the export to a fresh
     * single-thread executor. shutdown lets the submitted task finish and only stops new tasks;
     * the loader is hidden again by exportLogs or zipFiles.
     */
    private void startExport() {
        EnterpriseLogoLoader.showEnterpriseLogo(context, enterprise, binding.loader.logoImage);

        binding.loader.loaderLayout.setVisibility(View.VISIBLE);
        binding.loader.loaderText.setText(getString(R.string.exporting_logs) + "...");
        // Execute the context-free operation in a background thread
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(() -> exportAppProcessLogs());
        executorService.shutdown();
    }

    private void disableControlsWhenConnected() {
        // Only disables; nothing in this screen enables these controls again while it is open.
        if (isVpnConnected() && vpnService != null) {
            binding.connectionTypeLayout.setEnabled(false);
            binding.connectionTypeArrow.setEnabled(false);
            binding.logLevelSpinner.setEnabled(false);
            binding.logLevelLayout.setEnabled(false);
            binding.logArrow.setEnabled(false);
        }
    }

    private void navigateToSplash() {
        // Clears the current task so the splash screen starts as the new root, which is how
        // fail-mode changes take effect.
        Intent intent = new Intent(activity, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * Upper-cases and trims, so "close", "Close " and "CLOSE" all pick position 1; every other
     * value, including an empty string, picks position 0.
     */
    private void selectFailMode(String savedSelection) {
        String failModeText = savedSelection.toUpperCase().trim();
        switch (failModeText) {
            case "CLOSE":
                binding.failModeSpinner.setSelection(1);
                break;
            default:
                binding.failModeSpinner.setSelection(0);
        }
    }

    /**
     * Stores the code form read back by toLogLevelName; for example "Medium" stores "2", which
     * maps back to "Medium". An unknown name stores nothing and leaves the old value.
     */
    private void saveLogLevel(String level) {
        switch (level.trim()) {
            case "Low":
                sharedPreferencesManager.put("pref_log_level", "1");
                break;
            case "Medium":
                sharedPreferencesManager.put("pref_log_level", "2");
                break;
            case "High":
                sharedPreferencesManager.put("pref_log_level", "3");
                break;
        }
    }

    /**
     * Prints to standard output every CN= value found in a fixed certificate subject string and
     * changes no state.
     */
    private void testCertificateCnPattern() {
        String logString = "1.2.840.113549.1.9.1=#161a737570706f72744076657273612d6e6574776f726b732e636f6d,ST=CA,OU=Secure access,O=Sample Company Ltd,L=Springfield,C=US,CN=Sample Company Root Certificate Authority";

        // In regex form the class excludes backslash and comma, so each match stops at the next
        // comma; here the only match is the final CN= and captures the rest of the string.
        String pattern = "CN=([^\\\\,]*)";

        Pattern pattern_ = Pattern.compile(pattern);
        Matcher matcher = pattern_.matcher(logString);

        while (matcher.find()) {
            // Match found, now let's print out the matched content
            System.out.println("Full match: " + matcher.group(0)); // Full match (CN=...)
            for (int i = 1; i <= matcher.groupCount(); i++) {
                System.out.println("Group " + i + ": " + matcher.group(i)); // Groups (for capturing parts)
            }
        }
    }

    /**
     * From Android 11 (API R) on this returns true without a request. Below that, a missing grant
     * starts a request with code 101 and returns false, and the export restarts from
     * onRequestPermissionsResult.
     */
    public boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true;
        } else {
            // Request permission if necessary
            int permission = this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                return false;
            }
        }
        return true;
    }

    /**
     * Writes each non-null path as a flat entry named after the text following the last "/", e.g.
     * ".../files/DeviceInfo.txt" becomes "DeviceInfo.txt". Returns true once all entries are
     * written; any exception hides the loader and returns false.
     */
    public boolean zipFiles(String[] files, String zipFileLocation) {
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFileLocation)))) {
            // One 80000-byte buffer is reused for each file and also sizes each
            // BufferedInputStream.
            byte[] data = new byte[80000];

            for (int i = 0; i < files.length; i++) {
                // Null slots are logged as "Adding: null" before being skipped by the check below.
                AppLogger.debug("Compress", "Adding: " + files[i]);
                if (files[i] != null) {
                    try (BufferedInputStream origin = new BufferedInputStream(new FileInputStream(files[i]), data.length)) {
                        String fileName = files[i].substring(files[i].lastIndexOf("/") + 1);
                        ZipEntry entry = new ZipEntry(fileName);
                        out.putNextEntry(entry);
                        int count;

                        while ((count = origin.read(data, 0, data.length)) != -1) {
                            out.write(data, 0, count);
                        }
                    }
                }
            }
            // try-with-resources closes the stream again on exit; the second close does nothing
            // further.
            out.close();
            return true;
        } catch (Exception e) {
            AppLogger.debug("TroubleshootActivity", "hideProgressDialog");
            // zipFiles is called from the export thread, so the loader is hidden through
            // runOnUiThread.
            runOnUiThread(new Runnable() {
                public void run() {
                    binding.loader.loaderLayout.setVisibility(View.GONE);
                }
            });
            AppLogger.error("TroubleshootActivity", "Catch:" + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 101 matches the storage request in checkStoragePermission; the grant is checked
        // again rather than read from resultCode.
        if (requestCode == 101) { // Storage permission
            int permission = this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission == PackageManager.PERMISSION_GRANTED) {
                startExport();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseActivity setup runs first, since sharedPreferencesManager and getEnterprise are used
        // below.
        super.onCreate(savedInstanceState);
        binding = TroubleshootBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Called after setContentView, so the loader views inside the binding exist.
        initLoaderView();

        // activity and context must be set before any listener below or a background task runs,
        // since those read them.
        activity = this;
        context = this;
        testCertificateCnPattern();
        String enterpriseName = getIntent().getStringExtra("enterpriseName");

        // With no name, enterprise stays null and the header logo is left as set in the layout.
        if (!TextUtils.isEmpty(enterpriseName)) {
            enterprise = getEnterprise(enterpriseName);
            EnterpriseLogoLoader.showEnterpriseLogo(context, enterprise, binding.header.logo);
        }

        binding.eipToggle.setChecked(sharedPreferencesManager.getBoolean("pref_eip_on", false));

        // Back Button
        binding.header.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Close Button
        binding.header.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });

        binding.eipToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton tb = (ToggleButton) v;
                boolean state = tb.isChecked();
                // The toggle has already flipped when the click arrives, so isChecked gives the
                // new state to store.
                sharedPreferencesManager.put("pref_eip_on", state);
            }
        });

        binding.collectEipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The triggered flag is stored before profile work starts, so it stays set even if
                // ensureDefaultProfile throws.
                sharedPreferencesManager.put("pref_collect_eip_triggered", Boolean.TRUE);

                EipProfileHelper eipProfileHelper = new EipProfileHelper();
                eipProfileHelper.initClient(context);
                try {
                    // Falls back to an empty user name when enterprise, its user or that user's
                    // name is missing.
                    String username = enterprise != null && enterprise.getUser() != null && !TextUtils.isEmpty(enterprise.getUser().getName()) ? enterprise.getUser().getName() : "";
                    eipProfileHelper.ensureDefaultProfile(username);

                    DialogHelper dialogHelper = new DialogHelper(this);
                    dialogHelper.showDialog(activity, binding.getRoot().getContext(), getString(R.string.troubleshoot_eip_collected), null, null, DialogType.SUCCESS);
                } catch (JSONException e) {
                    // A JSON failure is only printed; the success dialog is skipped and no error
                    // dialog is shown.
                    e.printStackTrace();
                }
            }
        });

        binding.exportLogsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts at once only if permission is present; otherwise the request result or
                // onActivityResult starts the export later.
                if (checkStoragePermission()) {
                    startExport();
                }
            }
        });

        // These lists must be filled before the adapters below are built from them and before the
        // saved selections are looked up.
        loadConnectionTypes();
        loadLogLevels();
        loadFailModes();

        // adapter
        connectionTypeAdapter = new LogSpinnerAdapter(this, connectionTypes);

        // adapter
        logLevelAdapter = new LogSpinnerAdapter(this, logLevels);
        binding.logLevelSpinner.setAdapter(logLevelAdapter);
        // Stored values are trimmed strings from connectionTypes, so a first run stores the first
        // ConnectionType value.
        connectionType = sharedPreferencesManager.getString("pref_preferred_connection_type", "");
        if (TextUtils.isEmpty(connectionType)) {
            connectionType = connectionTypes.get(0).trim();
            sharedPreferencesManager.put("pref_preferred_connection_type", connectionTypes.get(0).trim());
        }

        // The stored code is turned into a name; a missing preference yields "Low" by way of
        // toLogLevelName's default.
        String level = sharedPreferencesManager.getString("pref_log_level", "Low");
        selectedLogLevel = (toLogLevelName(level));
        // If the name is not among logLevels, the spinner stays on its default position and
        // nothing is saved.
        if (!TextUtils.isEmpty(selectedLogLevel) && logLevels.contains(selectedLogLevel.trim())) {
            binding.logLevelSpinner.setSelection(logLevels.indexOf(selectedLogLevel));
        } else if (TextUtils.isEmpty(selectedLogLevel)) {
            selectedLogLevel = logLevels.get(0).trim();
            saveLogLevel(selectedLogLevel);
        }

        // Listener Log Level
        binding.logLevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selection applied above fires this callback with a matching item, so no save
                // or dialog happens until the user picks a different level.
                if (!selectedLogLevel.equalsIgnoreCase(logLevels.get(position).trim())) {
                    saveLogLevel(logLevels.get(position).trim());

                    // Success
                    DialogHelper dialogHelper1 = new DialogHelper(this);
                    dialogHelper1.showDialog(activity, binding.getRoot().getContext(), getString(R.string.updated_success), null, null, DialogType.SUCCESS);
                }

                // Reread from preferences rather than copied from the item, so an item
                // saveLogLevel does not know leaves selectedLogLevel unchanged.
                selectedLogLevel = toLogLevelName(sharedPreferencesManager.getString("pref_log_level", "Low"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // listener for Log level   spinner arrow
        binding.logArrow.setOnClickListener(TroubleshootActivity.this::clickLogLevelSpinner);

        // listener for Fail Mode spinner arrow
        binding.failModeArrow.setOnClickListener(v -> binding.failModeSpinner.performClick());

        // adapter
        failModeAdapter = new LogSpinnerAdapter(this, failModes);
        // The adapter must be set before selectFailMode, since setSelection indexes into its
        // items.
        binding.failModeSpinner.setAdapter(failModeAdapter);
        String failMode = sharedPreferencesManager.getString("pref_fail_mode", "");
        selectFailMode(failMode);

        //listener for Fail Mode spinner
        binding.failModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // An empty stored value means no fail mode has been saved yet; the first callback
                // then stores the selected item at once, with no dialog.
                String previousFailMode = sharedPreferencesManager.getString("pref_fail_mode", "");
                DialogHelper dialogHelper = new DialogHelper(this);
                // Asks for confirmation only when switching to Close from a different, already
                // saved mode.
                if (failModes.get(position).trim().equalsIgnoreCase(FailMode.Close.toString()) &&
                        !failModes.get(position).trim().equalsIgnoreCase(previousFailMode) && !TextUtils.isEmpty(previousFailMode)) {
                    Dialog dialog = dialogHelper.createGeneralDialog(binding.getRoot().getContext(), getString(R.string.dialog_fail_close_enabled),
                            getString(R.string.all_yes_confirmation), getString(R.string.all_no));
                    dialogHelper.setButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (R.id.btn_done == v.getId()) {
                                VpnProfileDao vpnProfileDao = new VpnProfileDao(context);
                                // The mode is saved only if the blocking profile was created, but
                                // the app restarts either way.
                                boolean isCreated = vpnProfileDao.createBlockingProfile();
                                if (isCreated) {
                                    // Save fail mode
                                    sharedPreferencesManager.put("pref_fail_mode", failModes.get(position).trim());
                                }

                                // Navigate to Splash
                                navigateToSplash();

                            } else {
                                // No rest the fail mode if user select No option
                                selectFailMode(previousFailMode);
                            }
                            // Dismiss and show are skipped once the activity is finishing, as
                            // after navigateToSplash.
                            if (!isFinishing()) {
                                dialog.dismiss();
                            }
                        }
                    });

                    // Show dialog
                    if (!isFinishing()) {
                        dialog.show();
                    }
                } else if (failModes.get(position).trim().equalsIgnoreCase(FailMode.Open.toString()) &&
                        !failModes.get(position).trim().equalsIgnoreCase(previousFailMode) && !TextUtils.isEmpty(previousFailMode)) {

                    Dialog dialog = dialogHelper.createGeneralDialog(binding.getRoot().getContext(), getString(R.string.dialog_fail_open_enabled),
                            getString(R.string.all_yes_confirmation), getString(R.string.all_no));
                    dialogHelper.setButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (R.id.btn_done == v.getId()) {
                                // Save fail mode
                                sharedPreferencesManager.put("pref_fail_mode", failModes.get(position).trim());

                                // Navigate to Splash
                                navigateToSplash();

                            } else {
                                // No rest the fail mode if user select No option
                                selectFailMode(previousFailMode);
                            }
                            if (!isFinishing()) {
                                dialog.dismiss();
                            }
                        }
                    });

                    // Show dialog
                    if (!isFinishing()) {
                        dialog.show();
                    }
                } else if (TextUtils.isEmpty(previousFailMode)) {
                    sharedPreferencesManager.put("pref_fail_mode", failModes.get(position).trim());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Clear Logs
        binding.clearLogsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks before deleting; only the done button starts the background clear, and any
                // other button just closes the dialog.
                DialogHelper dialogHelper = new DialogHelper(this);
                String message = getString(R.string.confirm_clear_logs);
                Dialog dialog = dialogHelper.createGeneralDialog(binding.getRoot().getContext(), message, getString(R.string.all_yes_confirmation), getString(R.string.all_no));
                dialogHelper.setButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLogger.debug("TroubleshootActivity", "Clear Logs On Button Click");

                        if (R.id.btn_done == v.getId()) {
                            // Execute the context-free operation in a background thread
                            ExecutorService executorService = Executors.newSingleThreadExecutor();
                            executorService.submit(new Runnable() {
                                @Override
                                public void run() {
                                    // Perform file operation
                                    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                                    List<ActivityManager.RunningAppProcessInfo> procInfos = manager.getRunningAppProcesses();
                                    // Each running process whose name holds the package string
                                    // runs clearLogFiles, which deletes the same fixed files, so
                                    // the second and later passes find them absent.
                                    for (int i = 0; i < procInfos.size(); i++) {
                                        AppLogger.debug("TroubleshootActivity", "APP: " + i + " " + procInfos.get(i).processName);
                                        if (procInfos.get(i).processName.contains("com.verizon.trustedconnection")) {
                                            clearLogFiles(String.valueOf(procInfos.get(i).pid));
                                        }
                                    }
                                }
                            });
                            // shutdown lets the submitted task finish while refusing new ones, so
                            // the thread ends after the clear.
                            executorService.shutdown();
                        }

                        if (!isFinishing()) {
                            dialog.dismiss();
                        }
                    }
                });

                // Show dialog
                if (!isFinishing()) {
                    dialog.show();
                }
            }
        });

        // CA Certificates
        binding.caCertificatesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> extraData = new HashMap<>();
                // enterpriseName is captured from onCreate and may be null or empty when the
                // intent had no extra.
                extraData.put("enterpriseName", enterpriseName);
                GeneralUtils enterpriseUtils = new GeneralUtils(activity.getBaseContext());
                enterpriseUtils.startActivity(activity, TrustedCertificatesActivity.class, extraData);
            }
        });

        Intent service = new Intent(this, VpnStateService.class);
        // Bound last, after every view is set up, because onServiceConnected calls
        // disableControlsWhenConnected, which touches the binding.
        bindService(service, vpnConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Releases the shared dialog helper before the activity goes away.
        DialogHelper.getInstance(this).releaseInstance();
        // The listener is removed before unbinding, while the service reference is still valid;
        // vpnService stays null if the binding never completed.
        if (vpnService != null) {
            vpnService.unregisterListener(this);
        }
        unbindService(vpnConnection);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Read before the checks below, so this pass acts on the value saved by an earlier pass.
        boolean writeExternalStorageDenied = sharedPreferencesManager.getBoolean("pref_write_storage_denied", false);
        // The grant is read from the system rather than from grantResults, and requestCode is not
        // checked.
        int permission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Write Storage
        if (permission == PackageManager.PERMISSION_GRANTED) {
            startExport();
        }

        // See what permissions were denied
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Show a dialog stating that these permissions are required
            if (writeExternalStorageDenied) {
                MessageDialog messageDialog = new MessageDialog(activity);
                String alert = getString(R.string.permission_required) + ": " + getString(R.string.write_external_storage);
                messageDialog.setMessage(alert);
                messageDialog.show(getSupportFragmentManager(), "Dialog");
            } else {
                // Save in SharedPreferences
                sharedPreferencesManager.put("pref_write_storage_denied", Boolean.TRUE);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void stateChanged() {

    }
}
