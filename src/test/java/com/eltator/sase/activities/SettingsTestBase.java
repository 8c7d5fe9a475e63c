package com.eltator.sase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import app.connection.dao.ConnectionDao;
import app.connection.dao.EnterpriseDao;

import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.utils.EnterpriseResponseHandler;
import com.eltator.sase.utils.GeneralUtils;
import com.verizon.trustedconnection.R;

import devicestubs.DeviceRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.strongswan.android.logic.VpnStateService;

/**
 * Shared set-up of the settings screen tests: the enterprise "Acme" stored through the code's own
 * path (its profile XML from the portal, parsed and saved as RegisterResponseHandler does), the
 * VPN state service the screens bind to, and helpers to open screens, follow the screen a click
 * starts and answer the app's dialogs.
 */
@RunWith(DeviceRunner.class)
public abstract class SettingsTestBase {
    protected static final String ACME = "Acme";
    protected Application app;
    protected VpnStateService state;
    protected String profileXml;

    @Before
    public void storeEnterprise() throws Exception {
        app = RuntimeEnvironment.getApplication();
        state = Robolectric.setupService(VpnStateService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VpnStateService.class), state.onBind(null));
        try (InputStream in = getClass().getResourceAsStream("/acme-profile.xml")) {
            profileXml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        store(profileXml);
    }

    /** Stores the enterprise from its profile XML, as a registration or a profile sync does. */
    protected void store(String xml) {
        Enterprise enterprise = GeneralUtils.parseXml(xml, Enterprise.class);
        EnterpriseResponseHandler.saveEnterprise(app, enterprise, ACME, "localhost:8443", "alice-pass", xml);
    }

    protected EnterpriseDao dao() {
        return new EnterpriseDao(app);
    }

    protected Enterprise acme() {
        return dao().getEnterprise(ACME);
    }

    /** Records the named gateway of Acme as the current connection, as MainActivity does. */
    protected ConnectionInfo recordConnection(String gatewayName) {
        ConnectionInfo info = new ConnectionInfo();
        info.setEnterpriseName(ACME);
        info.setGateway(dao().getGatewayByName(acme(), gatewayName));
        new ConnectionDao(app).saveConnectionInfo(info, "pref_current_connection_info");
        return info;
    }

    /** Marks the tunnel as up through the named gateway of Acme. */
    protected void connectThrough(String gatewayName) {
        recordConnection(gatewayName);
        state.setState(VpnStateService.State.CONNECTED);
    }

    /** Opens a screen with string extras given as name, value pairs. */
    protected <T extends Activity> T open(Class<T> screen, String... extras) {
        Intent intent = new Intent(app, screen);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return open(screen, intent);
    }

    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** The intent of the screen that {@code from} started last, checking which screen it is. */
    protected static Intent next(Activity from, Class<? extends Activity> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Opens the screen that {@code from} started last. */
    protected <T extends Activity> T follow(Activity from, Class<T> screen) {
        return open(screen, next(from, screen));
    }

    protected static <V extends View> V view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** Clicks a view of the screen and runs what the click posted. */
    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static void select(Activity activity, int id, int position) {
        ((Spinner) activity.findViewById(id)).setSelection(position);
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the app's latest dialog. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return ((TextView) dialog.findViewById(R.id.dialog_header)).getText().toString();
    }

    /** Answers the app's latest dialog with its done (yes) button. */
    protected static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_done).performClick();
        idle();
    }

    protected String string(int id, Object... args) {
        return app.getString(id, args);
    }
}
