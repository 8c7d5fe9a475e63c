/*
 * Drives the enterprise settings screens with Robolectric through the SettingsTestBase helpers.
 * Each test opens a screen with intent extras, clicks its rows, and checks the intent that was
 * started, the dialog text, or the enterprise data read back through acme(). Connection state is
 * set with connectThrough, recordConnection and the shared state service. Later steps reopen a
 * screen so it reads state changed earlier, which makes the order inside each test matter. The
 * restricted-access tests run real service instances and poll with short sleeps, because some
 * results appear only after a delay.
 */
package com.eltator.sase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.app.Dialog;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import app.connection.dao.ConnectionDao;
import app.connection.dao.VpnProfileDao;

import com.eltator.sase.SaseApplication;
import com.eltator.sase.models.entities.AlwaysConnected;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.services.FailOverrideHandlerService;
import com.eltator.sase.services.ssl.SslVpnService;
import com.eltator.sase.utils.PreferenceStore;
import com.verizon.trustedconnection.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.logic.VpnStateService;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The enterprise settings: the enterprise list, managing one enterprise, account details,
 * always-on with restricted access, auto-disconnect and tunnel monitoring.
 */
public class EnterpriseScreensTest extends SettingsTestBase {

    @Test
    public void settingsListsEnterprisesOpensTheirScreensAndShowsResults() {
        SettingsActivity settings = open(SettingsActivity.class);
        RecyclerView list = view(settings, R.id.enterprise_list);
        // The fixture holds one enterprise, ACME, so the list starts with one row; the delete test
        // later expects zero.
        assertEquals(1, list.getAdapter().getItemCount());
        click(settings, R.id.add_enterprise_button);
        next(settings, RegisterActivity.class);
        click(settings, R.id.troubleshoot_button);
        // next returns the intent of the screen the click started, so its extras can be checked.
        assertEquals(ACME, next(settings, TroubleshootActivity.class).getStringExtra("enterpriseName"));
        // Clicking the row itself, not a button, opens the manage screen for that enterprise.
        list.getChildAt(0).performClick();
        assertEquals(ACME, text(follow(settings, ManageEnterpriseActivity.class), R.id.tv_enterprise_name));

        // The success dialog reads its name from "enterpriseName" and the delete dialog from
        // "enterprise_name"; both texts must equal the formatted strings.
        open(SettingsActivity.class, "success_message", "ok", "enterpriseName", ACME);
        assertEquals(string(R.string.registration_success, ACME), dialogText());
        open(SettingsActivity.class, "delete_success_message", "ok", "enterprise_name", "Old");
        assertEquals(string(R.string.deleted_successfully, "Old"), dialogText());
    }

    @Test
    public void manageEnterpriseOpensItsScreensCollectsEipAndClearsStoredData() {
        // Each click is followed at once by next, so every extras check looks at the intent from
        // that click.
        ManageEnterpriseActivity manage = open(ManageEnterpriseActivity.class, "enterpriseName", ACME);
        click(manage, R.id.rl_account_details);
        assertEquals("alice", next(manage, AccountDetailsActivity.class).getStringExtra("username"));
        click(manage, R.id.rl_server_access_server);
        assertEquals(ACME, next(manage, SaseGatewayActivity.class).getStringExtra("enterpriseName"));
        click(manage, R.id.rl_reregister);
        assertEquals("localhost:8443", next(manage, RegisterActivity.class).getStringExtra("serverUrl"));
        click(manage, R.id.rl_reset_password);
        assertEquals("alice-pass", next(manage, ResetPasswordActivity.class).getStringExtra("password"));
        click(manage, R.id.rl_collect_eip);
        // Collect EIP is checked only through the preference flag it sets.
        assertTrue(SaseApplication.getPreferenceStore().getBoolean("pref_collect_eip_triggered", false));

        // A cookie must exist before clearing, otherwise the later empty check would prove
        // nothing.
        assertFalse(TextUtils.isEmpty(acme().getCookie()));
        click(manage, R.id.rl_clear_data);
        confirm();
        assertTrue(TextUtils.isEmpty(acme().getCookie()));
        // A freshly opened screen shows the clear row disabled once the data is gone.
        assertFalse(view(open(ManageEnterpriseActivity.class, "enterpriseName", ACME), R.id.rl_clear_data).isEnabled());
    }

    @Test
    public void deleteIsRefusedWhileConnectedTrustedOrAlwaysOnAndOtherwiseRemovesTheEnterprise() {
        // First refusal: while connected through "east", re-registration is disabled and delete
        // shows the connected message.
        connectThrough("east");
        ManageEnterpriseActivity manage = open(ManageEnterpriseActivity.class, "enterpriseName", ACME);
        assertFalse(view(manage, R.id.rl_reregister).isEnabled());
        click(manage, R.id.rl_delete_account);
        assertEquals(string(R.string.restrict_delete_on_connect), dialogText());

        // Second refusal: disconnected, but the current connection saved under the
        // current-connection key is marked as a trusted network.
        state.setState(VpnStateService.State.DISABLED);
        ConnectionDao connections = new ConnectionDao(app);
        ConnectionInfo current = recordConnection("east");
        current.setTrustedNetwork(true);
        connections.saveConnectionInfo(current, "pref_current_connection_info");
        // A new screen is opened for each step so it reads the newly saved state.
        click(open(ManageEnterpriseActivity.class, "enterpriseName", ACME), R.id.rl_delete_account);
        assertEquals(string(R.string.restrict_delete_on_tn), dialogText());

        // Third refusal: trust is cleared and always-on is set on the enterprise together with an
        // AlwaysConnected object.
        current.setTrustedNetwork(false);
        connections.saveConnectionInfo(current, "pref_current_connection_info");
        Enterprise acme = acme();
        acme.getApplicationControl().setAlwaysOn(true);
        acme.getApplicationControl().setAlwaysConnected(new AlwaysConnected());
        dao().saveEnterprise(acme);
        click(open(ManageEnterpriseActivity.class, "enterpriseName", ACME), R.id.rl_delete_account);
        assertEquals(string(R.string.restrict_delete_always_on), dialogText());

        // Only with none of the three conditions does delete ask for confirmation, remove the
        // enterprise and finish the screen.
        acme.getApplicationControl().setAlwaysOn(false);
        dao().saveEnterprise(acme);
        manage = open(ManageEnterpriseActivity.class, "enterpriseName", ACME);
        click(manage, R.id.rl_delete_account);
        confirm();
        assertFalse(dao().isEnterpriseName(ACME));
        assertTrue(manage.isFinishing());
        assertEquals(0, ((RecyclerView) view(open(SettingsActivity.class), R.id.enterprise_list)).getAdapter().getItemCount());
    }

    @Test
    public void rememberCredentialsOffClearsThePasswordAndTheRowsOpenTheirScreens() throws InterruptedException {
        // The stored password must be present before the switch is turned off.
        assertEquals("alice-pass", acme().getUser().getPassword());
        AccountDetailsActivity details = open(AccountDetailsActivity.class, "enterpriseName", ACME, "username", "alice");
        assertEquals("localhost:8443", text(details, R.id.server_url_text));
        click(details, R.id.remember_credential_switch);
        // awaitUntil polls for up to about 10 seconds.
        awaitUntil(() -> ShadowDialog.getLatestDialog() != null); // the saved dialog follows after 500 ms
        assertEquals(string(R.string.updated_success), dialogText());
        assertFalse(acme().getApplicationControl().isRememberCredential());
        // Turning remembering off clears both the flag and the stored password.
        assertEquals("", acme().getUser().getPassword());
        details = open(AccountDetailsActivity.class, "enterpriseName", ACME, "username", "alice");
        assertFalse(((CompoundButton) view(details, R.id.remember_credential_switch)).isChecked());
        assertEquals("", text(details, R.id.password_input));
        assertFalse(view(details, R.id.auto_disconnect_row).isEnabled());
        click(details, R.id.always_connected_row);
        next(details, AlwaysConnectedActivity.class);

        // Once connected, a newly opened screen disables the remember switch.
        connectThrough("east");
        details = open(AccountDetailsActivity.class, "enterpriseName", ACME, "username", "alice");
        assertFalse(view(details, R.id.remember_credential_switch).isEnabled());
    }

    @Test
    public void alwaysOnAndRestrictedAccessAreStoredAndShownAgain() {
        PreferenceStore prefs = SaseApplication.getPreferenceStore();
        AlwaysConnectedActivity screen = open(AlwaysConnectedActivity.class, "enterpriseName", ACME);
        // The first toggle turns always-on on with fail mode "Open", sets pref_always_on and
        // starts MainActivity carrying the default profile id.
        click(screen, R.id.toggle_always_on);
        assertTrue(acme().getApplicationControl().isAlwaysOn());
        assertEquals("Open", acme().getApplicationControl().getAlwaysConnected().getFailMode());
        assertTrue(prefs.getBoolean("pref_always_on", false));
        Intent start = next(screen, MainActivity.class);
        assertEquals(prefs.getString("pref_default_vpn_profile", ""),
                start.getStringExtra("com.verizon.trustedconnection.VPN_PROFILE_ID"));

        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        recordConnection("east");
        screen = open(AlwaysConnectedActivity.class, "enterpriseName", ACME);
        assertTrue(((ToggleButton) view(screen, R.id.toggle_always_on)).isChecked());
        // Turning restricted access on switches the fail mode to "Close".
        click(screen, R.id.toggle_restricted_access);
        assertEquals("Close", acme().getApplicationControl().getAlwaysConnected().getFailMode());
        // The blocking profile's UUID picks the blocking connection out of the started services.
        String blocking = new VpnProfileDao(app).getBlockingProfile().getUUID().toString();
        // The user grants the system's VPN consent.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Intent connect;
        // Started services are taken in order until one carries the blocking UUID in "_uuid";
        // running out fails the test.
        do {
            connect = shadowOf(app).getNextStartedService();
            assertNotNull("the blocking profile is not connected", connect);
        } while (!blocking.equals(connect.getStringExtra("_uuid")));

        screen = open(AlwaysConnectedActivity.class, "enterpriseName", ACME);
        assertTrue(((ToggleButton) view(screen, R.id.toggle_restricted_access)).isChecked());
        click(screen, R.id.toggle_always_on);
        assertFalse(acme().getApplicationControl().isAlwaysOn());
        // The default of true means this passes only if the key was actually written as false.
        assertFalse(prefs.getBoolean("pref_always_on", true));
    }

    @Test
    public void restrictedAccessBlocksAndTurningItOffWithAReasonOverridesItForItsInterval() throws Exception {
        // The profile gains always-on, fail mode Open and an override interval of 1, inserted just
        // before the autoDisconnect element.
        store(profileXml.replace("<autoDisconnect>", "<alwaysOn>true</alwaysOn><alwaysConnected><failMode>Open</failMode>"
                + "<failModeOverride><interval>1</interval></failModeOverride></alwaysConnected><autoDisconnect>"));
        SaseApplication.getPreferenceStore().put("pref_always_on", true);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A null prepare result means no consent screen is needed, so the tunnel can start
        // directly.
        ShadowVpnService.setPrepareResult(null);
        recordConnection("east");
        AlwaysConnectedActivity screen = open(AlwaysConnectedActivity.class, "enterpriseName", ACME);
        click(screen, R.id.toggle_restricted_access);
        // The tunnel service is built from the intent the toggle started and given start id 1; its
        // state must then reach BLOCKED.
        SslVpnService tunnel = Robolectric.buildService(SslVpnService.class, nextStarted(SslVpnService.class)).create().startCommand(0, 1).get();
        awaitState(VpnStateService.State.BLOCKED);

        // Turning restricted access off asks for a reason; confirming one restores Open and the
        // DISABLED state and starts the override service.
        click(screen, R.id.toggle_restricted_access);
        Dialog reason = ShadowDialog.getLatestDialog();
        ((EditText) reason.findViewById(R.id.et_disable_reason)).setText("Travelling");
        reason.findViewById(R.id.ll_ok).performClick();
        idle();
        assertEquals("Open", acme().getApplicationControl().getAlwaysConnected().getFailMode());
        assertEquals(VpnStateService.State.DISABLED, state.getState());
        Intent override = nextStarted(FailOverrideHandlerService.class);
        // The tunnel gets each later start command with a rising start id: 2, 3, then 4.
        tunnel.onStartCommand(nextStarted(SslVpnService.class), 0, 2);

        // after its interval the override sets Close and has the home screen restrict access again
        Robolectric.buildService(FailOverrideHandlerService.class, override).create().startCommand(0, 1);
        // Polls up to 200 times at 50 ms intervals for the activity the override service starts.
        Intent restricted = null;
        for (int i = 0; i < 200 && restricted == null; i++) {
            Thread.sleep(50);
            restricted = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("Close", acme().getApplicationControl().getAlwaysConnected().getFailMode());
        // Opening the home screen with that intent starts the tunnel again, which must return to
        // BLOCKED.
        open(MainActivity.class, restricted);
        tunnel.onStartCommand(nextStarted(SslVpnService.class), 0, 3);
        awaitState(VpnStateService.State.BLOCKED);
        // The disconnect action stops the tunnel at the end of the test.
        tunnel.onStartCommand(new Intent(app, SslVpnService.class).setAction(SslVpnService.DISCONNECT_ACTION), 0, 4);
    }

    /** The next started service of the class; others started on the way are skipped. */
    private Intent nextStarted(Class<?> service) {
        // Started intents are consumed in order, so any skipped here are gone for later calls.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        throw new AssertionError(service.getSimpleName() + " not started");
    }

    private void awaitState(VpnStateService.State expected) throws InterruptedException {
        awaitUntil(() -> state.getState() == expected);
        // The assert after waiting turns a timeout into a failure that shows expected and actual
        // state.
        assertEquals(expected, state.getState());
    }

    private static void awaitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 seconds, running pending main-looper work in each
        // round; it returns silently on timeout and leaves the check to callers.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    @Test
    public void autoDisconnectShowsTheStoredIntervalReadOnly() {
        // With auto-disconnect on in the stored profile, the screen shows it checked but not
        // editable, with the 60 minute interval.
        store(profileXml.replace("<autoDisconnect>false", "<autoDisconnect>true"));
        AccountDetailsActivity details = open(AccountDetailsActivity.class, "enterpriseName", ACME, "username", "alice");
        click(details, R.id.auto_disconnect_row);
        AutoDisconnectActivity screen = follow(details, AutoDisconnectActivity.class);
        ToggleButton toggle = view(screen, R.id.toggle_auto_disconnect);
        assertTrue(toggle.isChecked());
        assertFalse(toggle.isEnabled());
        assertEquals("60 mins", text(screen, R.id.tv_auto_disconnect_interval));
    }

    @Test
    public void tunnelMonitoringToggleIsStoredAndTheHostsAreListed() {
        AccountDetailsActivity details = open(AccountDetailsActivity.class, "enterpriseName", ACME, "username", "alice");
        click(details, R.id.tunnel_monitoring_row);
        TunnelMonitoringActivity screen = follow(details, TunnelMonitoringActivity.class);
        // The host count text and the list must agree on two hosts.
        assertEquals("2", text(screen, R.id.tv_host_count));
        assertEquals(2, ((RecyclerView) view(screen, R.id.tunnel_hosts_list)).getAdapter().getItemCount());
        click(screen, R.id.toggle_tunnel_monitoring);
        assertTrue(acme().getApplicationControl().getTunnelMonitoring().isTunnelMonitorStatus());
        // The screen is reopened to show the toggle was saved, not just flipped in the view.
        screen = open(TunnelMonitoringActivity.class, "enterpriseName", ACME);
        assertTrue(((CompoundButton) view(screen, R.id.toggle_tunnel_monitoring)).isChecked());
        assertEquals("60", text(screen, R.id.tv_tunnel_interval));
    }

    @Test
    public void closedScreensReleaseTheStateService() {
        connectThrough("east");
        for (Class<? extends Activity> screen : List.of(ConnectionStatusActivity.class, DetailsConnectionStatusActivity.class,
                StatisticsConnectionStatusActivity.class, ManageEnterpriseActivity.class, AccountDetailsActivity.class,
                AlwaysConnectedActivity.class, TunnelMonitoringActivity.class, TroubleshootActivity.class, ManageSpaceActivity.class,
                SaseGatewayActivity.class, SaseGatewayConfigActivity.class, IKEPhaseSettingActivity.class, TrafficSteeringActivity.class,
                DnsTrafficSteeringActivity.class, PrefixesTrafficSteeringActivity.class)) {
            // One set of extras covers what any listed screen reads, and each screen is built with
            // it while connected.
            Intent intent = new Intent(app, screen).putExtra("enterpriseName", ACME).putExtra("gateway_name", "east")
                    .putExtra("username", "alice").putExtra("ike_phase", "IKE");
            // setup runs the full start of the activity lifecycle and destroy ends it; no bound
            // service connection may remain, and the screen's name becomes the failure message.
            Robolectric.buildActivity(screen, intent).setup().destroy();
            assertTrue(screen.getSimpleName(), shadowOf(app).getBoundServiceConnections().isEmpty());
        }
    }
}
