/*
 * Guides the user through downloading CA certificates and installing them by hand from system
 * settings. onCreate picks a device-specific step animation, shows the certificate directory as a
 * link and wires the buttons. The download button checks storage permission, asking for it below
 * Android 11, then clears the directory and loads certificates on a background thread.
 * CertListCallback saves each loaded certificate on its own pool thread into a map keyed by alias.
 * A timer task polls that map every 500 ms and, on the UI thread, re-enables the button and shows
 * a success, failure or already-trusted dialog.
 */
package com.eltator.sase.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.verizon.trustedconnection.R;
import com.eltator.sase.enums.DialogType;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.CertificateUtils2;
import com.eltator.sase.utils.DialogHelper;
import com.eltator.sase.utils.FileUtils;
import com.eltator.sase.utils.GeneralUtils;

import app.databinding.InstallCaCertificateBinding;
import dialogs.MessageDialog;
import app.callbacks.CertificateListener;
import app.network.CertificateStore;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InstallCaCertificateActivity extends BaseActivity {
    /**
     * Holds the certificate directory path, which onCreate shows as the tappable download-folder
     * link when it is not empty.
     */
    private String certificateInfo = "";
    private InstallCaCertificateBinding binding;
    /**
     * Both activity and context are set to this in onCreate, so they are only valid after it runs;
     * the nested callbacks use activity from worker and timer threads to post work back to the UI
     * thread.
     */
    private Activity activity;
    private String enterpriseName;
    private Context context;


    /**
     * Disables the button until a result runnable re-enables it, so a second tap cannot start an
     * overlapping download while results are still being polled.
     */
    private void startCertificateDownload() {
        binding.downloadCertificatesButton.setEnabled(false);
        // Old files are deleted first so the directory holds only certificates saved by this run.
        FileUtils.deleteFilesIn(CertificateUtils2.getCertificatesDirectory());
        ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
        downloadExecutor.submit(this::downloadCertificates);
        // shutdown lets the one submitted task finish and then ends the single worker thread
        // instead of leaving it idle.
        downloadExecutor.shutdown();
    }

    /**
     * Builds HTML text numbered from 1, with a blank line between steps; three entries a, b, c
     * become "1. a<br/><br/>2. b<br/><br/>3. c". ChromeOS devices use their own instruction array.
     */
    private String buildInstructions(String certificatesFolderName) {
        String[] installInstructions = getResources().getStringArray(R.array.android11_import_certificate_instruction);
        if (GeneralUtils.isChromeOsArcDevice(context))
            installInstructions = getResources().getStringArray(R.array.android11_import_certificate_instruction_chromebook);
        String instructionsString = "";
        for (int i = 0; i < installInstructions.length; i++) {
            // Only entries holding the %1$s placeholder get the folder name, wrapped in italic and
            // underline tags; other entries pass through String.format untouched.
            if (installInstructions[i].contains("%1$s")) {
                String formattedFolderName = "<i><u>" + certificatesFolderName + "</u></i>";
                installInstructions[i] = String.format(installInstructions[i], formattedFolderName);
            }
            instructionsString += (i + 1) + ". " + installInstructions[i];
            if (i < installInstructions.length - 1)
                instructionsString += "<br/><br/>";
        }
        return instructionsString;
    }

    /**
     * Runs on the executor thread from startCertificateDownload; the store reports back through
     * CertListCallback.onCertificatesLoaded.
     */
    private void downloadCertificates() {
        CertificateStore certificateStore = new CertificateStore();
        certificateStore.setListener(new CertListCallback());
        certificateStore.loadInBackground(false);
    }

    private void openDownloadFolder(View view) {
        Intent downloadIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
        // Wrapped in a chooser so the user can pick which app views the downloads.
        startActivity(Intent.createChooser(downloadIntent, getString(R.string.open_download_folder)));
    }

    private void onTrustClick(View view) {
        showInstructionsDialog();
    }

    private void openSystemSettings(View view) {
        Intent i = new Intent(Settings.ACTION_SETTINGS);
        startActivity(i);

    }

    private void openEnterpriseSettings(View view) {
        Map<String, String> map = new HashMap<>();
        map.put("enterpriseName", enterpriseName);
        new GeneralUtils(this).startActivityWithFlags(
                this, SettingsActivity.class, map, true);
    }

    /**
     * Sends a full down and up pair so the back press is handled as if the hardware key had been
     * pressed and released.
     */
    private void sendBackKeyPress(View view) {
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void dismissDialog(Dialog dialog, View view) {
        view.getId();
        // Skips dismissal once the activity is finishing, where touching its dialog is no longer
        // needed.
        if (!isFinishing()) {
            dialog.dismiss();
        }
    }

    /**
     * Opens from the info icon with the numbered install steps; the single OK button closes it
     * through dismissDialog.
     */
    private void showInstructionsDialog() {
        DialogHelper dialogHelper = new DialogHelper(this);
        Dialog dialog = dialogHelper.createDialog(
                context,
                buildInstructions(CertificateUtils2.getCertificatesFolderName()),
                getString(R.string.all_ok),
                null,
                DialogType.GENERAL,
                true,
                getResources().getString(R.string.trust_certificate)
        );

        dialogHelper.setButtonClickListener(view -> dismissDialog(dialog, view));
        if (!isFinishing()) dialog.show();
    }

    /**
     * From Android 11 (API 30) the write permission is not checked and the result is always true.
     * Below that, a missing grant starts the system request with code 3457 and returns false, and
     * the download then starts from onRequestPermissionsResult.
     */
    public boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true;
        } else {
            int writePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (writePermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new
                        String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3457);
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = InstallCaCertificateBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        activity = this;
        context = this;
        enterpriseName = getIntent().getStringExtra("enterpriseName");

        // Defaults to the Pixel animation; Samsung and Xiaomi, matched case-insensitively, get
        // their own, and a ChromeOS device overrides any manufacturer choice.
        int certSteps = R.drawable.cert_install_steps_pixel7;

        switch (Build.MANUFACTURER.toLowerCase()) {
            case "samsung":
                certSteps = R.drawable.cert_install_steps_samsung;
                break;
            case "xiaomi":
                certSteps = R.drawable.cert_install_steps_xiaomi;
                break;
        }

        if (GeneralUtils.isChromeOsArcDevice(this)) certSteps = R.drawable.cert_install_steps_chromebook;

        // Glide caches the animation on disk and shows the main logo while it loads.
        Glide.with(this)
                .asDrawable()
                .load(certSteps)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.main_logo)
                .into(binding.icGifInstallSteps);

        certificateInfo = CertificateUtils2.getCertificatesDirectory();
        // With no directory path the link keeps its layout text and has no click handler.
        if ((!TextUtils.isEmpty(certificateInfo))) {
            binding.downloadFolderLink.setText(certificateInfo);
            binding.downloadFolderLink.setPaintFlags(binding.downloadFolderLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            binding.downloadFolderLink.setOnClickListener(this::openDownloadFolder);
        }

        binding.downloadCertificatesButton.setOnClickListener(view -> {
            // When permission is still missing, nothing starts here; the request result callback
            // starts the download instead.
            if (hasStoragePermission()) {
                startCertificateDownload();
            }
        });
        binding.icInfo.setOnClickListener(this::onTrustClick);
        binding.icSystemSettings.setOnClickListener(this::openSystemSettings);
        binding.toolbar.settingsButton.setOnClickListener(this::openEnterpriseSettings);
        binding.toolbar.backButton.setOnClickListener(this::sendBackKeyPress);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * requestCode is not checked; the current grant state decides. When access is granted the
     * download starts. When it is denied and the system will not show a rationale, a message
     * dialog names the missing permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            startCertificateDownload();
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            MessageDialog messageDialog = new MessageDialog(activity);
            messageDialog.setMessage(getString(R.string.permission_required)
                    + ": " + getString(R.string.write_external_storage));
            messageDialog.show(getSupportFragmentManager(), "Dialog");

        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        // Hides any soft keyboard left open from a previous screen before the activity resumes.
        GeneralUtils.hideKeyboard(this);
        super.onResume();
    }

    private class CertListCallback implements CertificateListener {
        private static final String LOG_TAG = "InstallCaCertificateActivity";

        /**
         * Each call makes its own CertificateUtils2 with a callback that writes the outcome for
         * this alias into the shared map.
         */
        private void storeCertificate(ConcurrentHashMap certificatesMap, int alias,
                                      X509Certificate certificate) {
            CertificateUtils2 certificateUtils2 = new CertificateUtils2();
            certificateUtils2.setListener(new CertResultCallback(certificatesMap));
            certificateUtils2.saveCertificate(alias, certificate);
        }

        @Override
        public void onCertificatesLoaded(HashMap<Integer, X509Certificate> certificates) {
            // The empty check must come first, because newFixedThreadPool rejects a size of zero;
            // an empty result means nothing new needs trusting.
            if (!certificates.isEmpty()) {
                ConcurrentHashMap certificatesMap = new ConcurrentHashMap();
                // One thread per certificate, so every save runs at once.
                ExecutorService certificateExService = Executors.newFixedThreadPool(certificates.size());
                for (int cert : certificates.keySet()) {
                    final X509Certificate certificate = certificates.get(cert);
                    certificateExService.submit(() -> storeCertificate(certificatesMap, cert, certificate));
                }
                // Single-element arrays let the timer task keep the unchanged-poll count and the
                // last seen map size across runs.
                final int[] count = {0};
                final int[] lastListSize = {0};
                Timer pollTaskTimer = new Timer();
                // First poll after 100 ms, then every 500 ms; twenty unchanged polls take about
                // ten seconds.
                pollTaskTimer.schedule(
                        new CertPollTask(count, pollTaskTimer, certificatesMap,
                                lastListSize, certificates), 100, 500);
                certificateExService.shutdown();
            } else
                activity.runOnUiThread(new AlreadyTrustedRunnable());
        }

        /**
         * Called from the save threads, hence the concurrent map. A success stores the returned
         * string and an error stores false, and a repeated alias overwrites its earlier entry.
         */
        private class CertResultCallback implements CertificateUtils2.CertificateCallback {
            private final ConcurrentHashMap certificates;

            CertResultCallback(ConcurrentHashMap _certificates) {
                certificates = _certificates;
            }

            @Override
            public void onError(final int certId, String s) {
                certificates.put(certId, Boolean.FALSE);
            }

            @Override
            public void onSuccess(final int certId, String s) {
                certificates.put(certId, s);
            }
        }

        /**
         * Posted to the UI thread when the store returns no certificates; it re-enables the button
         * and warns that the certificates are already trusted.
         */
        private class AlreadyTrustedRunnable implements Runnable {
            public void run() {
                binding.downloadCertificatesButton.setEnabled(true);
                if (!isFinishing()) {
                    DialogHelper dialogHelper = new DialogHelper(this);
                    dialogHelper.showDialog(
                            activity,
                            binding.getRoot().getContext(),
                            getString(R.string.ca_certificates_already_trusted),
                            null,
                            null,
                            DialogType.WARNING
                    );
                }
            }

        }

        /**
         * Runs on the Timer thread and touches the UI only through runOnUiThread; cancelling the
         * timer stops any further polls.
         */
        private class CertPollTask extends TimerTask {
            private final ConcurrentHashMap certificatesMap;
            private final int[] count;
            private final Timer pollTaskTimer;
            private final int[] lastListSize;
            private final HashMap certificates;

            CertPollTask(int[] _count, Timer _pollTaskTimer,
                         ConcurrentHashMap _certificatesMap, int[] _lastListSize, HashMap _certificates) {
                count = _count;
                pollTaskTimer = _pollTaskTimer;
                certificatesMap = _certificatesMap;
                lastListSize = _lastListSize;
                certificates = _certificates;

            }

            @Override
            public void run() {
                if (count[0] == 20) {
                    // gives up after 20 polls without any new result
                    activity.runOnUiThread(new DownloadFailedRunnable());
                    pollTaskTimer.cancel();
                } else {
                    // A poll with the same size as last time adds to count, and growth resets it.
                    // An empty map changes neither, so the give-up count only starts once a first
                    // result arrives. For example, with 3 certificates, sizes 0, 2, 2, 3 give
                    // counts 0, 0, 1, and the last poll finishes.
                    if (!certificatesMap.isEmpty() && lastListSize[0] == certificatesMap.size())
                        count[0]++;
                    else if (lastListSize[0] < certificatesMap.size()) {
                        lastListSize[0] = certificatesMap.size();
                        count[0] = 0;
                    }

                    AppLogger.debugAtLevel3(LOG_TAG, "Count: " + count[0] + " lastListSize: " + lastListSize[0]);

                    // Results are keyed by alias, so the map reaches the loaded count only once
                    // every alias has reported; a failed save is recorded as false.
                    if (certificatesMap.size() == certificates.size()) {
                        activity.runOnUiThread(certificatesMap.containsValue(Boolean.FALSE)
                                ? new DownloadFailedRunnable() : new DownloadSuccessRunnable());
                        pollTaskTimer.cancel();
                    }
                }
            }

            /**
             * Shown when any save reported an error or when polling gave up; it re-enables the
             * download button.
             */
            private class DownloadFailedRunnable implements Runnable {
                public void run() {
                    binding.downloadCertificatesButton.setEnabled(true);
                    if (!isFinishing()) {
                        DialogHelper dialogHelper = new DialogHelper(this);
                        dialogHelper.showDialog(
                                activity,
                                binding.getRoot().getContext(),
                                getString(R.string.ca_certificates_download_failed),
                                null,
                                null,
                                DialogType.ERROR
                        );
                    }
                }
            }

            /**
             * Shown when every alias saved without error; it re-enables the button so the user can
             * download again.
             */
            private class DownloadSuccessRunnable implements Runnable {
                @Override
                public void run() {
                    binding.downloadCertificatesButton.setEnabled(true);
                    if (!isFinishing()) {
                        DialogHelper dialogHelper = new DialogHelper(this);
                        dialogHelper.showDialog(
                                activity,
                                binding.getRoot().getContext(),
                                getString(R.string.ca_certificates_download_success),
                                null,
                                null,
                                DialogType.SUCCESS
                        );
                    }
                }
            }
        }
    }
}
