/*
 * Runs the app's sign-up flows end to end under Robolectric against the server that
 * EnterpriseServer starts on port 8443, one screen at a time: each test builds a screen from an
 * intent, types into its fields, clicks, then waits for the next started intent or dialog and
 * builds the following screen from it. setUp first repeats the launch-time work the registration
 * form relies on, and tearDown stops the server. The tests share the Application's storage, read
 * back through EnterpriseDao and ConnectionDao, and read the codes the server sent. Waiting is
 * done by idleUntil, which alternates main-looper idling with real sleeps so work off the main
 * thread can finish.
 */
package com.eltator.sase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.connection.dao.ConnectionDao;
import app.connection.dao.EnterpriseDao;
import app.network.TrustedSslConfig;

import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.entities.Gateway;
import com.eltator.sase.utils.DnsEntryStore;
import com.eltator.sase.utils.GeneralUtils;
import com.eltator.sase.utils.RestrictionsHelper;
import com.verizon.trustedconnection.R;

import devicestubs.DeviceRunner;

import enterprise.EnterpriseServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.strongswan.android.utils.CertificateUtils;

/**
 * Signing up with an enterprise, from the registration form on, against the enterprise-server
 * replacement (enterprise "Acme" at localhost:8443, users in its enterprise.json).
 */
@RunWith(DeviceRunner.class)
public class SignUpTest {
    /**
     * Host and port match the first port passed to EnterpriseServer.start; every form submission
     * and the managed configuration use this value.
     */
    private static final String SERVER = "localhost:8443";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Started before each test and paired with the stop in tearDown.
        EnterpriseServer.start(8443, 443, 80);
        // what SplashActivity and PolicyActivity do before the registration form opens: read the
        // (empty) managed configuration, trust the bundled CAs, make the device id
        new RestrictionsHelper(app).loadRestrictions();
        // Each PEM file from the app's assets is stored under an alias built from its name; the
        // missing-intermediate test later deletes the intermediate entry by that alias.
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        for (String name : new String[]{"root", "intermediate"}) {
            try (InputStream in = app.getAssets().open("certificate/versa_" + name + ".pem")) {
                new CertificateUtils(app).storeCertificate("versa-" + name + "-ca", (X509Certificate) cf.generateCertificate(in));
            }
        }
        GeneralUtils.generateAndStoreDeviceId();
        new DnsEntryStore().put("connectivitycheck.gstatic.com", "127.0.0.1");
    }

    @After
    public void tearDown() throws Exception {
        // Runs even after a failed test, so the server's ports are released before the next setUp
        // starts it again.
        EnterpriseServer.stop();
    }

    @Test
    public void basicUserRegistersThroughLoginAndLandsOnHome() throws Exception {
        Intent home = registerThroughLogin("alice", "alice-pass");
        // The home screen receives the "success_message" extra, and "1001" is the value a
        // completed registration passes.
        assertEquals("1001", home.getStringExtra("success_message"));
        Enterprise acme = new EnterpriseDao(app).getEnterprise("Acme");
        assertEquals("alice", acme.getUser().getName());
        // The two gateways are what the server returned for Acme and the registration stored.
        assertEquals(2, acme.getGateways().getGatewayList().size());
    }

    @Test
    public void reRegisterReachesTheServerAtTheAddressWithItsPort() throws Exception {
        registerThroughLogin("alice", "alice-pass");
        Enterprise acme = new EnterpriseDao(app).getEnterprise("Acme");
        // The stored URL keeps its port, so the re-register intent built from it below reaches
        // localhost:8443 and not a default port.
        assertEquals(SERVER, acme.getServerUrl());
        // as ManageEnterpriseActivity's re-register row starts it
        Intent again = new Intent(app, RegisterActivity.class).putExtra("re-register", "re-register")
                .putExtra("serverUrl", acme.getServerUrl()).putExtra("username", "alice")
                .putExtra("cookie", acme.getCookie()).putExtra("enterpriseName", "Acme");
        // No earlier screen starts this one in the test, so it is built directly from the intent;
        // the stored cookie travels as an extra instead of a password.
        click(Robolectric.buildActivity(RegisterActivity.class, again).setup().get(), R.id.tv_submit);
        // the server knows the stored cookie and registers again without a login
        assertEquals("1001", nextActivity(SettingsActivity.class).getStringExtra("success_message"));
    }

    @Test
    public void managedDeviceRegistersItsEnterpriseOnItsOwn() throws Exception {
        // The managed configuration names the enterprise, server and user and turns on auto_logon;
        // it is loaded again after being set because setUp loaded the empty one.
        Bundle managed = new Bundle();
        managed.putString("enterprise_name", "Acme");
        managed.putString("server_url", SERVER);
        managed.putString("username", "alice");
        managed.putBoolean("auto_logon", true);
        shadowOf(app.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(managed);
        new RestrictionsHelper(app).loadRestrictions();
        // as PolicyActivity starts it
        Intent autoLogon = new Intent(app, RegisterActivity.class).setAction(app.getPackageName() + ".action.START_AUTO_LOGON");
        // Only setup is run and nothing is clicked: the auto-logon action alone has to carry
        // registration through to the home screen.
        Robolectric.buildActivity(RegisterActivity.class, autoLogon).setup();
        nextActivity(MainActivity.class);
        assertEquals("alice", new EnterpriseDao(app).getEnterprise("Acme").getUser().getName());
    }

    @Test
    public void formAndLoginErrorsAreShown() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.et_enterprise_name, "Acme");
        type(register, R.id.et_fqdn, SERVER);
        // Enterprise and server are filled but the user field is empty, so submit stays disabled;
        // this is checked before any click because click asserts that performClick returned true.
        assertFalse("submit with an empty user name", register.findViewById(R.id.tv_submit).isEnabled());
        submit(register, "Acme", "bad host!", "alice");
        // "bad host!" fails the server-field check, so the error appears on that field.
        assertEquals(register.getString(R.string.invalid_fqdn), ((EditText) register.findViewById(R.id.et_fqdn)).getError().toString());
        submit(register, "Globex", SERVER, "alice");
        // Globex is unknown to the server, which answers 404; the dialog shows that code after the
        // failed-to-connect message.
        awaitDialog(register.getString(R.string.failed_to_connect) + " (404)");

        submit(register, "Acme", SERVER, "alice");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextActivity(LoginActivity.class)).setup().get();
        type(login, R.id.et_password, "wrong");
        click(login, R.id.tv_submit);
        awaitDialog(login.getString(R.string.login_failed_message));
        // A failed login stores no enterprise.
        assertFalse(new EnterpriseDao(app).isEnterpriseName("Acme"));

        // with the server gone, the login ends in a message, not in a spinner that never stops
        EnterpriseServer.stop();
        // Same click as before, now with the server stopped.
        click(login, R.id.tv_submit);
        // The latest dialog may still be the login-failed one, so the wait ends only on a
        // different, showing dialog; dialogText is called twice because it returns null when no
        // dialog shows.
        idleUntil(() -> dialogText() != null && !dialogText().equals(login.getString(R.string.login_failed_message)));
        // The loader is hidden once the failure message is up.
        assertEquals(View.GONE, login.findViewById(R.id.loader).getVisibility());
    }

    @Test
    public void otpUserEntersTheCodeSentToThem() throws Exception {
        Intent otp = loginAs("bob", "bob-pass", OtpRegisterActivity.class);
        OtpRegisterActivity screen = Robolectric.buildActivity(OtpRegisterActivity.class, otp).setup().get();
        // An all-zero code is expected to be rejected; the real one comes from
        // EnterpriseServer.lastCode for this user.
        type(screen, R.id.etOtp, "000000");
        click(screen, R.id.tv_submit);
        awaitDialog("Invalid OTP");
        type(screen, R.id.etOtp, EnterpriseServer.lastCode("bob"));
        click(screen, R.id.tv_submit);
        nextActivity(MainActivity.class);
        assertTrue(new EnterpriseDao(app).isEnterpriseName("Acme"));
    }

    @Test
    public void totpUserSetsUpAnAuthenticatorFromTheTabs() throws Exception {
        Intent detail = loginAs("carol", "carol-pass", TotpAuthDetailActivity.class);
        // The otpauth URI names the issuer Acme and the account carol, then carries the secret.
        assertTrue(detail.getStringExtra("uri").startsWith("otpauth://totp/Acme:carol?secret="));
        TotpAuthDetailActivity tabs = Robolectric.buildActivity(TotpAuthDetailActivity.class, detail).setup().get();
        idle();
        ImageView qr = tabs.findViewById(R.id.qr_code);
        // A bitmap of nonzero width shows that the QR code was rendered into the view.
        assertTrue(((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth() > 0);

        ((ViewPager) tabs.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Runs what the page switch posted before the second tab's views are used.
        idle();
        // A package is installed and registered as the handler for ACTION_VIEW on the otpauth URI,
        // so tapping open-link finds an app to start.
        PackageInfo authenticator = new PackageInfo();
        authenticator.packageName = "com.google.android.apps.authenticator2";
        shadowOf(app.getPackageManager()).installPackage(authenticator);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(detail.getStringExtra("uri")));
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = authenticator.packageName;
        handler.activityInfo.name = "Authenticator";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, handler);
        click(tabs, R.id.tv_open_link);
        // The started intent is implicit and has no component, so nextActivity gets null and skips
        // its class check.
        assertEquals(detail.getStringExtra("uri"), nextActivity(null).getDataString());

        click(tabs, R.id.tv_done);
        // This secret must match the one the server holds for carol, since the code typed on the
        // OTP screen is computed from it.
        enterCodeAndLandOnHome(nextActivity(OtpRegisterActivity.class), "JBSWY3DPEHPK3PXPJBSWY3DPEHPK3PXP");
    }

    @Test
    public void totpByMailUserIsToldWhereTheQrWentThenEntersTheCode() throws Exception {
        Intent mail = loginAs("dave", "dave-pass", TotpQROverEmailActivity.class);
        TotpQROverEmailActivity screen = Robolectric.buildActivity(TotpQROverEmailActivity.class, mail).setup().get();
        // The message names the mail address the QR code was sent to.
        assertTrue(((TextView) screen.findViewById(R.id.tv_qr_code_msg)).getText().toString().contains("dave@acme.test"));
        click(screen, R.id.tv_qr_done);
        enterCodeAndLandOnHome(nextActivity(OtpRegisterActivity.class), "KRSXG5CTMVRXEZLUKRSXG5CTMVRXEZLU");
    }

    @Test
    public void browserUserSignsInOnTheServersPageAndComesBackRegistered() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        submit(register, "Acme", SERVER, "erin");
        Intent browser = nextActivity(WebActivity.class);
        WebActivity web = Robolectric.buildActivity(WebActivity.class, browser).setup().get();
        // WebView loads no page here: post the sign-in form as the page would, then hand the
        // redirect to the app's WebViewClient as the WebView would
        String callback = postSignIn(browser.getStringExtra("url"), "erin", "erin-pass");
        // A true result from the app's WebViewClient means it handled the callback URL itself
        // instead of loading it.
        WebView webView = web.findViewById(R.id.webView);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback));

        // The returned intent is implicit, so it is resolved through the package manager to check
        // that RegisterActivity receives it.
        Intent back = nextActivity(null);
        assertEquals(RegisterActivity.class.getName(),
                app.getPackageManager().resolveActivity(back, 0).activityInfo.name);
        Robolectric.buildActivity(RegisterActivity.class, back).setup();
        // Building RegisterActivity from that intent completes the registration without another
        // login.
        nextActivity(MainActivity.class);
        assertEquals("erin", new EnterpriseDao(app).getEnterprise("Acme").getUser().getName());
    }

    @Test
    public void captivePortalOpensInTheBrowserAndRegistrationGoesOnOnceSignedIn() throws Exception {
        // Turns on the server's captive-portal behaviour before the form is submitted.
        EnterpriseServer.captivePortal(true);
        ActivityController<RegisterActivity> register = Robolectric.buildActivity(RegisterActivity.class).setup();
        submit(register.get(), "Acme", SERVER, "alice");
        Intent browser = nextActivity(null);
        // The portal opens as an implicit ACTION_VIEW intent, so it is read with
        // nextActivity(null).
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // the user signs in to the network on the portal page in the browser, then comes back
        register.pause().stop();
        try (Response page = new OkHttpClient().newCall(new Request.Builder().url(browser.getDataString()).build()).execute()) {
            // The portal page is fetched with a plain client while the form is stopped, and must
            // answer 200.
            assertEquals(200, page.code());
        }
        register.restart().resume();
        // the probe, polled every 5 s, now answers normally
        assertEquals("alice", nextActivity(LoginActivity.class).getStringExtra("username"));
    }

    @Test
    public void missingIntermediateIsFetchedFromTheIssuerAddressAndRegistrationSucceeds() throws Exception {
        // the server sends no intermediate and the local CA store lacks it
        KeyStore local = KeyStore.getInstance("LocalCertificateStore");
        // Loading with null opens the existing local store, and deleting the entry removes the
        // intermediate CA that setUp stored.
        local.load(null);
        local.deleteEntry("versa-intermediate-ca");
        assertEquals("1001", registerThroughLogin("alice", "alice-pass").getStringExtra("success_message"));
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        try (InputStream shipped = app.getAssets().open("certificate/versa_intermediate.pem");
             InputStream fetched = new FileInputStream(new File(app.getFilesDir(), "temp.crt"))) {
            // The intermediate written to temp.crt in the files directory must equal the shipped
            // one, which shows it was fetched and saved.
            assertEquals(cf.generateCertificate(shipped), cf.generateCertificate(fetched));
        }
    }

    @Test
    public void passwordResetWithTheMailedCode() throws Exception {
        registerThroughLogin("alice", "alice-pass");
        Intent start = new Intent(app, ResetPasswordActivity.class)
                .putExtra("enterpriseName", "Acme").putExtra("username", "alice").putExtra("password", "alice-pass");
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, start).setup().get();
        // Submitting the reset screen makes the server mail a code and opens the code-entry
        // screen.
        click(reset, R.id.tv_submit);
        OTPResetPasswordActivity otp = Robolectric.buildActivity(OTPResetPasswordActivity.class,
                nextActivity(OTPResetPasswordActivity.class)).setup().get();
        type(otp, R.id.et_otp, EnterpriseServer.lastCode("alice"));
        type(otp, R.id.et_new_password, "alice-new-pass");
        type(otp, R.id.et_cnf_password, "alice-new-pass");
        click(otp, R.id.tv_submit);
        assertEquals("true", nextActivity(ManageEnterpriseActivity.class).getStringExtra("reset_password_status"));
        // After a reset the stored password is empty.
        assertTrue(new EnterpriseDao(app).getEnterprise("Acme").getUser().getPassword().isEmpty());
    }

    @Test
    public void serverReauthLogsInAgainWithTheRememberedPassword() throws Exception {
        registerThroughLogin("alice", "alice-pass");
        EnterpriseDao enterprises = new EnterpriseDao(app);
        Enterprise acme = enterprises.getEnterprise("Acme");
        // Kept to show below that re-authentication stored a new cookie.
        String registrationCookie = acme.getCookie();
        // the current connection as MainActivity keeps it while connected
        Gateway gateway = enterprises.getTopGateway(acme);
        ConnectionInfo info = new ConnectionInfo();
        info.setEnterpriseName("Acme");
        info.setUsername("alice");
        info.setPassword(acme.getUser().getPassword());
        info.setGateway(gateway);
        info.setGroupOrGatewayName(gateway.getName());
        info.setConnectUrl(gateway.getCaptivePortal().getUrl());
        info.setVpnProfileUuid(gateway.getUuid().toString());
        new ConnectionDao(app).saveConnectionInfo(info, "pref_current_connection_info");

        Intent reauth = new Intent(app, WebSocketReAuthenticationActivity.class)
                .putExtra("enterpriseName", "Acme").putExtra("websocket_reauth_reason", "Session expired");
        Activity screen = Robolectric.buildActivity(WebSocketReAuthenticationActivity.class, reauth).setup().get();
        // The screen finishes once the new login is done; the assert after it is needed because
        // idleUntil ends quietly on timeout.
        idleUntil(screen::isFinishing);
        assertTrue(screen.isFinishing());
        // A cookie different from the one registration stored shows that a new login took place.
        assertNotEquals(registrationCookie, new EnterpriseDao(app).getEnterprise("Acme").getCookie());
    }

    // ------------------------------------------------------------------ helpers

    /** Registers the user from the form through the login screen; returns the home screen's intent. */
    private Intent registerThroughLogin(String user, String password) throws Exception {
        // MainActivity as the next screen means the login alone completes registration for this
        // user.
        return loginAs(user, password, MainActivity.class);
    }

    /** Submits the form, which the server answers with "sign in", then the login screen. */
    private Intent loginAs(String user, String password, Class<? extends Activity> next) throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        submit(register, "Acme", SERVER, user);
        Intent loginIntent = nextActivity(LoginActivity.class);
        assertEquals(user, loginIntent.getStringExtra("username"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        type(login, R.id.et_password, password);
        click(login, R.id.tv_submit);
        // Returns the started intent so callers can check its extras and build that screen.
        return nextActivity(next);
    }

    /** Types the authenticator's current code on the OTP screen and expects the home screen. */
    private void enterCodeAndLandOnHome(Intent otp, String secret) throws Exception {
        // The "type" extra marks the OTP screen as expecting a time-based code.
        assertEquals("TOTP", otp.getStringExtra("type"));
        OtpRegisterActivity screen = Robolectric.buildActivity(OtpRegisterActivity.class, otp).setup().get();
        // The code is computed from the secret at the current Unix time in seconds.
        type(screen, R.id.etOtp, EnterpriseServer.totp(secret, System.currentTimeMillis() / 1000));
        click(screen, R.id.tv_submit);
        nextActivity(MainActivity.class);
        assertTrue(new EnterpriseDao(app).isEnterpriseName("Acme"));
    }

    /** Posts the server's sign-in form, trusting what the app trusts; returns the redirect (the app's callback). */
    private static String postSignIn(String page, String user, String password) throws Exception {
        // The uuid is copied from the page's query string, and the form is posted to the page URL
        // with that query cut off at the first '?'.
        RequestBody form = new FormBody.Builder().add("uuid", Uri.parse(page).getQueryParameter("uuid"))
                .add("username", user).add("password", password).build();
        // Redirects are not followed, so the 302 and its Location header, the app's callback, come
        // back to the caller.
        OkHttpClient client = new TrustedSslConfig().getClientBuilder().followRedirects(false).build();
        try (Response r = client.newCall(new Request.Builder().url(page.substring(0, page.indexOf('?'))).post(form).build()).execute()) {
            assertEquals(302, r.code());
            return r.header("Location");
        }
    }

    /**
     * Fills the three form fields, then clicks submit.
     */
    private static void submit(Activity activity, String enterprise, String server, String user) {
        type(activity, R.id.et_enterprise_name, enterprise);
        type(activity, R.id.et_fqdn, server);
        type(activity, R.id.et_user_id, user);
        click(activity, R.id.tv_submit);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        // Fails the test when the view has no click listener, since performClick then returns
        // false.
        assertTrue(activity.findViewById(id).performClick());
    }

    /** Idles until the app starts an activity and returns its intent, checking its class if given. */
    private Intent nextActivity(Class<? extends Activity> expected) throws InterruptedException {
        // A one-element array lets the lambda store the intent it took.
        Intent[] next = {null};
        // getNextStartedActivity removes the intent it returns, so it is assigned inside the
        // condition to keep it.
        idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        // idleUntil gives up quietly after about 10 s, so this assert reports a screen that never
        // started.
        assertNotNull("no activity started", next[0]);
        if (expected != null) {
            // Implicit intents have no component, which is why callers expecting one pass null.
            assertEquals(expected.getName(), next[0].getComponent().getClassName());
        }
        return next[0];
    }

    /** Idles until a dialog with this text shows. */
    private static void awaitDialog(String text) throws InterruptedException {
        // Polls until the text matches, then asserts so that a mismatch reports both texts.
        idleUntil(() -> text.equals(dialogText()));
        assertEquals(text, dialogText());
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when there is no dialog, when the latest one is dismissed, or when it has no header
        // view.
        TextView header = d == null || !d.isShowing() ? null : d.findViewById(R.id.dialog_header);
        return header == null ? null : header.getText().toString();
    }

    private static void idle() {
        // Runs the tasks posted to the main looper that are due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until the condition holds, for about 10 s at most (the portal probe polls every 5 s). */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of idle plus a 20 ms real sleep gives about 10 s; the condition is checked
        // before each round, so a condition that already holds costs nothing.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
    }
}
