/*
 * Drives the troubleshooting and manage-space screens through the open, click, select and confirm
 * helpers of SettingsTestBase. It checks what each action leaves behind: a stored preference, a
 * file in the files or Download folder, a blocking profile, or the next dialog or activity. The
 * first test stores its choices, leaves the screen and reopens it to show that the widgets are
 * restored from the stored values. The log tests poll the file system in short bounded waits,
 * because the effect of a click may appear after the click returns.
 */
package com.eltator.sase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.CompoundButton;
import android.widget.Spinner;

import app.connection.dao.VpnProfileDao;

import com.eltator.sase.SaseApplication;
import com.eltator.sase.utils.PreferenceStore;
import com.verizon.trustedconnection.R;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.ui.TrustedCertificatesActivity;

/**
 * Troubleshooting (log export and clearing, log level, EIP, fail mode, CA certificates) and the
 * manage-space screen.
 */
public class TroubleshootScreensTest extends SettingsTestBase {

    @Test
    public void logLevelEipAndFailModeAreStoredAndShownAgain() {
        PreferenceStore prefs = SaseApplication.getPreferenceStore();
        TroubleshootActivity screen = open(TroubleshootActivity.class, "enterpriseName", ACME);
        // Fail mode starts as Open before any choice is made, so the later Close shows that the
        // selection was stored.
        assertEquals("Open", prefs.getString("pref_fail_mode", ""));
        // Spinner position 2 is stored as the string "3", one more than the position.
        select(screen, R.id.spinner_log_level, 2);
        assertEquals("3", prefs.getString("pref_log_level", ""));
        click(screen, R.id.eip_on_off);
        assertTrue(prefs.getBoolean("pref_eip_on", false));
        select(screen, R.id.fail_mode, 1);
        // Choosing Close is followed by a confirmation dialog, and the stored mode and the
        // blocking VPN profile are checked once it is accepted.
        confirm();
        assertEquals("Close", prefs.getString("pref_fail_mode", ""));
        assertNotNull(new VpnProfileDao(app).getBlockingProfile());
        // Leaving the screen must start SplashActivity, and reopening it then reads back the
        // stored values.
        next(screen, SplashActivity.class);

        screen = open(TroubleshootActivity.class, "enterpriseName", ACME);
        // Position 2 matches the stored "3", so the spinner is restored from the value minus one.
        assertEquals(2, ((Spinner) view(screen, R.id.spinner_log_level)).getSelectedItemPosition());
        assertTrue(((CompoundButton) view(screen, R.id.eip_on_off)).isChecked());
        assertEquals(1, ((Spinner) view(screen, R.id.fail_mode)).getSelectedItemPosition());
        // The enterprise name passed as the extra must reach the header of the certificates
        // screen.
        click(screen, R.id.rl_ca_certificates);
        assertEquals(ACME, text(follow(screen, TrustedCertificatesActivity.class), R.id.tv_enterprise_name));
    }

    @Test
    public void clearLogsDeletesTheLogFiles() throws Exception {
        // One rotated archive holding a single byte gives clear-logs something to delete.
        File log = new File(app.getFilesDir(), "versa_sase_app.log1.gz");
        Files.write(log.toPath(), new byte[] {1});
        TroubleshootActivity screen = open(TroubleshootActivity.class, "enterpriseName", ACME);
        click(screen, R.id.ll_clear_logs);
        confirm();
        // Waits at most 100 × 20 ms, about 2 s, and stops early once the file is gone.
        for (int i = 0; i < 100 && log.exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(log.exists());
    }

    @Test
    public void exportLogsWritesAZipToDownloads() throws Exception {
        File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
        TroubleshootActivity screen = open(TroubleshootActivity.class, "enterpriseName", ACME);
        click(screen, R.id.ll_export_logs);
        // Polls at most 250 × 20 ms, about 5 s, for any name ending in .zip.
        for (int i = 0; i < 250 && !hasZip(downloads); i++) {
            Thread.sleep(20);
        }
        assertTrue(hasZip(downloads));
    }

    @Test
    public void manageSpaceShowsStorageAndRefusesEraseWhileConnected() throws Exception {
        // The manifest must name this activity as the app's manage-space activity.
        assertEquals(ManageSpaceActivity.class.getName(), app.getApplicationInfo().manageSpaceActivityName);
        ManageSpaceActivity screen = open(ManageSpaceActivity.class);
        assertNotEquals("0", text(screen, R.id.tv_app_usage));
        assertNotEquals("0", text(screen, R.id.tv_database));
        // a folder inside the files folder is counted once
        File folder = new File(app.getFilesDir(), "exports");
        folder.mkdirs();
        Files.write(new File(folder, "big.log").toPath(), new byte[1 << 20]);
        // A fresh screen recomputes logsSize. The 1 MiB file (1 << 20 = 1,048,576 bytes) must
        // raise it by at least 1 MiB and by less than 2 MiB, so the subfolder is neither skipped
        // nor counted twice.
        long grown = open(ManageSpaceActivity.class).logsSize - screen.logsSize;
        assertTrue(String.valueOf(grown), grown >= 1 << 20 && grown < 2 << 20);
        connectThrough("east");
        // While a gateway is connected, erase-all shows the gateway-connected message instead of
        // the clear-data prompt.
        click(screen, R.id.button_erase_all);
        assertEquals(string(R.string.gateway_connected), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Once the VPN state is DISABLED, the same button offers the clear-data confirmation.
        state.setState(VpnStateService.State.DISABLED);
        click(screen, R.id.button_erase_all);
        assertEquals(string(R.string.clear_data_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static boolean hasZip(File dir) {
        // dir.list() returns null when the folder does not exist yet, and that counts as no zip.
        String[] names = dir.list();
        return names != null && Stream.of(names).anyMatch(n -> n.endsWith(".zip"));
    }
}
