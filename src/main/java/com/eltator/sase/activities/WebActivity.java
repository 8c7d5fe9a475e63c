/*
 * Hosts a browser sign-in step inside the app. onCreate reads the target address and several flags
 * from the launching intent, attaches a custom WebViewClient and loads the page. The client
 * answers client-certificate prompts from the device key store, checks server-certificate errors
 * against a trust manager, and shows or hides the loader around page loads. It also intercepts
 * navigation to the secureAccessClient host to end the flow. How the flow ends depends on the
 * flags gathered in onCreate, and cancelling through back or the header button asks for
 * confirmation before routing to MainActivity or RegisterActivity with an operation_cancelled
 * marker.
 */
package com.eltator.sase.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.verizon.trustedconnection.R;
import com.eltator.sase.enums.DialogType;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.DialogHelper;
import com.eltator.sase.utils.EnterpriseLogoLoader;
import com.eltator.sase.utils.GeneralUtils;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.X509TrustManager;

import app.network.TrustedSslConfig;

import app.databinding.WebBinding;

public class WebActivity extends BaseActivity {

    Intent intent;
    String url;

    /**
     * Keeps "None" unless the type extra contains connect_api. An extra such as "xconnect_api" is
     * still stored, but the later equalsIgnoreCase("connect_api") checks then fail, so only an
     * exact match, ignoring case, changes routing.
     */
    String type = "None";
    /**
     * Stays empty unless the method extra is non-empty, and is stored trimmed so " certificate "
     * still matches the certificate checks below.
     */
    String authMethod = "";
    /**
     * When set, it takes precedence over every other branch once the callback URL is reached.
     */
    private boolean preRegister;
    private boolean reReegister;
    /**
     * Sends cancelled flows back to MainActivity instead of RegisterActivity and adds the
     * auto-sync markers to the result.
     */
    private boolean autoProfileSync = false;

    private WebBinding binding;

    private Activity activity;
    private Context context;

    /**
     * Cancel button click handler
     *
     * @param view: current view
     */
    private void cancelClicked(View view) {

        // Routing through onBackPressed gives the header button and the system back key the same
        // confirmation dialog.
        onBackPressed();
    }

    /**
     * Callback run once the call to WebView.clearClientCertPreferences completes.
     */
    private static void onClearCertPrefs() {
        // Only logs; it is passed as the completion callback when stored client-certificate
        // choices are cleared.
        AppLogger.debugAtLevel3("WebActivity", "Clear client called");
    }

    /**
     * Sets the loader to visible
     */
    private void showWebView() {
        // Despite the method name, this shows the loader overlay; call it through showLoading so
        // it runs on the UI thread.
        binding.loader.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the loader visibility to gone
     */
    private void hideWebView() {
        binding.loader.setVisibility(View.GONE);
    }

    /**
     * This method is used to open the Dialog box upon clicking the cancel icon/back button.
     */
    @Override
    public void onBackPressed() {
        // Hides the keyboard first so it does not stay over the confirmation dialog.
        GeneralUtils.hideKeyboard(activity);
        DialogHelper dialogHelper = new DialogHelper(this);
        Dialog dialog = dialogHelper.createGeneralDialog(binding.getRoot().getContext(),
                getString(R.string.dialog_cancel), getString(R.string.all_yes_confirmation), getString(R.string.all_no));
        // Every button dismisses the dialog, but only the confirm button leaves the flow, through
        // onDialogButton.
        dialogHelper.setButtonClickListener(v -> WebActivity.this.onDialogButton(dialog, v));
        // Skips showing when the activity is already finishing, so no dialog is attached to a
        // window that is going away.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Closes the browser and returns to the app as a cancelled operation
     */
    private void returnToApp(boolean certErrorOccured) {
        // Each entry is handed to GeneralUtils.startActivityWithFlags together with the target
        // screen class.
        Map<String, String> result = new HashMap<>();
        if (certErrorOccured) {
            AppLogger.debug("WebActivity", "Authentication method - " + authMethod + ". Required certificate is not installed. Callback URL - " + Uri.parse(url));
            result.put("cert_auth_failure", "cert_auth_failure");
        }
        result.put("operation_cancelled", "operation_cancelled");
        // Connect-API and auto-sync flows return to MainActivity. All other flows return to
        // RegisterActivity, and only that branch carries the re-register marker.
        if (type.equalsIgnoreCase("connect_api") || autoProfileSync) {
            new GeneralUtils(activity.getBaseContext()).startActivityWithFlags(activity, MainActivity.class, result, true);
        } else {
            if (reReegister) {
                result.put("re-register", "re-register");
            }
            new GeneralUtils(activity.getBaseContext()).startActivityWithFlags(activity, RegisterActivity.class, result, true);
        }
        // Finishing removes this screen, so back from the target screen does not reopen the
        // browser.
        finish();
    }

    /**
     * Closes the browser and returns to the app with profileUUID
     *
     * @param profileUUID
     */
    private void completeConnectSaml(String profileUUID) {

        Map<String, String> result = new HashMap<>();
        result.put("connect_saml_response", "connect_saml_response");
        // The profile id comes from the caller and may be null when the launching intent had no
        // vpn_profile_uuid extra.
        result.put("vpn_profile_uuid", profileUUID);
        if (autoProfileSync)
            result.put("auto_profile_sync_callback", "1003");

        new GeneralUtils(activity.getBaseContext()).startActivityWithFlags(activity, MainActivity.class, result, true);
        finish();
    }

    /**
     * Method to initialize WebView settings
     */
    private void configureAndLoad() {
        // WebView settings
        binding.webView.getSettings().setJavaScriptEnabled(true);
        binding.webView.getSettings().setDomStorageEnabled(true);
        binding.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        binding.webView.getSettings().setSupportMultipleWindows(true);
        // Clears the WebView's remembered answers to client-certificate requests, so each load
        // prompts onReceivedClientCertRequest again. The retry from the certificate dialog relies
        // on this to offer the picker anew.
        WebView.clearClientCertPreferences(WebActivity::onClearCertPrefs);
        binding.webView.loadUrl(url);
    }

    private void showLoading() {
        // Posts to the UI thread because callers include the KeyChain alias callback, which is not
        // guaranteed to run on the main thread.
        runOnUiThread(this::showWebView);
    }

    // Hides the loader on the UI thread
    private void hideLoading() {
        runOnUiThread(this::hideWebView);
    }

    /**
     * Method to initialize WebView
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding must exist before initLoaderView and the header setup below touch the views.
        binding = WebBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        initLoaderView();

        activity = this;
        context = this;

        intent = getIntent();

        // Without a url extra, no client is attached and nothing loads; only the header buttons
        // are wired.
        if (intent.hasExtra("url")) {
            url = intent.getStringExtra("url");

            if (intent.hasExtra("enterpriseName") && !intent.getStringExtra("enterpriseName").isEmpty()) {
                Enterprise enterprise = getEnterprise(intent.getStringExtra("enterpriseName"));
                // The logo loads only when the enterprise, its application control and a non-empty
                // logo URL all exist; otherwise the default header image stays.
                if (enterprise != null && enterprise.getApplicationControl() != null &&
                        enterprise.getApplicationControl().getLogoUrl() != null && !enterprise.getApplicationControl().getLogoUrl().isEmpty()) {
                    EnterpriseLogoLoader.loadLogoUrl(context, enterprise.getApplicationControl().getLogoUrl(), binding.header.logo);
                }
            }

            if (intent.hasExtra("type") && intent.getStringExtra("type").contains("connect_api")) {
                type = intent.getStringExtra("type");
            }

            if (intent.hasExtra("method") && !TextUtils.isEmpty(intent.getStringExtra("method"))) {
                authMethod = intent.getStringExtra("method").trim();
            }

            // Each flag below is set only when its extra's value contains the extra's own key
            // name, so an absent extra leaves the flag false.
            if (intent.hasExtra("re-register") && intent.getStringExtra("re-register").contains("re-register")) {
                reReegister = true;
            }

            if (intent.hasExtra("action_pre_register_uuid") && intent.getStringExtra("action_pre_register_uuid").contains("action_pre_register_uuid")) {
                preRegister = true;
            }

            if (intent.hasExtra("is_auto_profile_sync") && intent.getStringExtra("is_auto_profile_sync").contains("is_auto_profile_sync")) {
                autoProfileSync = true;
            }

            // Shared with onReceivedError so that repeated main-frame failures do not stack
            // several no-internet dialogs.
            DialogHelper dialogHelper = new DialogHelper(this);

            WebViewClient webViewClient = new WebViewClient() {

                @Override
                public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                    AppLogger.debug("WebActivity", "onReceivedClientCertRequest: " + request.getHost());
                    // Hides the loader so the system certificate picker is not covered. The null
                    // arguments apply no key-type, issuer, host or alias filter.
                    hideLoading();
                    KeyChain.choosePrivateKeyAlias(activity, alias -> proceedWithAlias(request, view, alias), null, null, null, null);
                }

                private void proceedWithAlias(ClientCertRequest request, WebView view, String alias) {
                    AppLogger.debug("WebActivity", "Alias: " + alias);
                    try {
                        // String concatenation means a null alias, as when the picker is
                        // dismissed, is passed on as the text "null" rather than as null.
                        PrivateKey privateKey = KeyChain.getPrivateKey(activity, "" + alias);
                        X509Certificate[] certs = KeyChain.getCertificateChain(activity, "" + alias);

                        // Answers the request only when both the key and its chain are available;
                        // otherwise it defers to the base WebViewClient handling.
                        if (privateKey != null && certs != null)
                        {
                            showLoading();
                            request.proceed(privateKey, certs);
                        } else {
                            super.onReceivedClientCertRequest(view, request);
                        }
                    } catch (InterruptedException | KeyChainException e) {
                        AppLogger.error("WebActivity", "Error: " + e.getMessage());
                        // Cancelling answers the pending request, so the page does not wait
                        // indefinitely after a key-store failure or interruption.
                        request.cancel();
                    }
                }


                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    AppLogger.error("WebActivity", "onReceivedSslError: " + error.toString());
                    AppLogger.debug("WebActivity", "Trusting the URL with the certificates in Keystore.");
                    // Host mismatches, date problems and generic invalid certificates are refused
                    // without consulting the trust manager. Only the remaining error kind reaches
                    // the trust check.
                    if (error.hasError(SslError.SSL_IDMISMATCH) || error.hasError(SslError.SSL_EXPIRED)
                            || error.hasError(SslError.SSL_NOTYETVALID) || error.hasError(SslError.SSL_DATE_INVALID)
                            || error.hasError(SslError.SSL_INVALID)) {
                        AppLogger.error("WebActivity", "Certificate from " + error.getUrl() + " is not valid for this host.");
                        handler.cancel();
                        return;
                    }
                    X509TrustManager trustManager = new TrustedSslConfig().getTrustManager();
                    SslCertificate cert = error.getCertificate();
                    // Only the certificate attached to the error is checked; no chain is rebuilt.
                    X509Certificate[] certificates = toX509Certificates(cert);
                    if (certificates.length > 0) {
                        try {
                            // On success the handler proceeds and the method returns early. If
                            // checkServerTrusted throws, the handler is cancelled instead.
                            trustManager.checkServerTrusted(certificates, "ECDH_RSA");
                            AppLogger.debug("WebActivity", "Certificate from " + error.getUrl() + " is trusted.");
                            handler.proceed();
                            hideLoading();
                            return;
                        } catch (Exception e) {
                            AppLogger.error("WebActivity", e.getMessage());
                            handler.cancel();
                        }
                    } else {
                        super.onReceivedSslError(view, handler, error);
                    }

                    super.onReceivedSslError(view, handler, error);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    AppLogger.debug("WebActivity", "onPageStarted");
                    // Every page start shows the loader and every page finish hides it, so it
                    // tracks redirects during the sign-in flow.
                    showLoading();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    AppLogger.debug("WebActivity", "onPageFinished");
                    hideLoading();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    AppLogger.debug("WebActivity", "ReceivedCall back URL : " + url + " , type - " + type + " , Authentication method - " + authMethod);

                    // The app callback URL ends the browser flow and hands the result back to the app
                    if ("secureAccessClient".equalsIgnoreCase(Uri.parse(url).getHost())) {
                        AppLogger.debug("WebActivity", "Excepted URL:  " + Uri.parse(url).getHost());

                        if (preRegister) {
                            AppLogger.debug("WebActivity", "Close browser and Call pre-register with UUID");
                            // Pre-register closes the browser without passing a result back.
                            activity.finish();

                        } else if (type.equalsIgnoreCase("connect_api")) {

                            AppLogger.debug("WebActivity", "Connect API type, process connect call back");

                            // The profile id is taken from the launching intent, not parsed from
                            // the callback URL.
                            completeConnectSaml(getIntent().getStringExtra("vpn_profile_uuid"));
                        } else {
                            // Re-dispatches the callback URL as a view intent, carrying the
                            // auto-sync and re-register markers, so whichever component handles
                            // that URL receives the result. This local intent shadows the field.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                            if(autoProfileSync){
                                intent.putExtra("is_auto_profile_sync","is_auto_profile_sync");
                            }
                            if(reReegister) {
                                intent.putExtra("re-register", "re-register");
                            }

                            // The certificate methods change only the log line; the same intent is
                            // started either way.
                            if (!TextUtils.isEmpty(authMethod) && (authMethod.equalsIgnoreCase("certificate") ||
                                    authMethod.equalsIgnoreCase("device-cert-auth") || authMethod.equalsIgnoreCase("prelogon-cert-auth"))) {

                                AppLogger.debug("WebActivity", "Authentication method, Call pre register , URL - " + Uri.parse(url));
                            } else {
                                AppLogger.debug("WebActivity", "Not Connect API type, Do auto process sync, URL - " + Uri.parse(url));
                            }
                            startActivity(intent);
                            finish();
                        }
                        return true;
                    }
                    return false;
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    AppLogger.error("WebActivity","onReceivedError: Code - " + error.getErrorCode() + ",Description - " + error.getDescription());
                    super.onReceivedError(view, request, error);
                    // Failures of sub-resources such as images or scripts are ignored; only a
                    // main-frame failure changes the UI.
                    if (!request.isForMainFrame()) {
                        return;
                    }

                    // For certificate sign-in, a failed main frame is treated as a missing
                    // certificate. An error page is shown, then a dialog offers to choose a
                    // certificate again or cancel.
                    if (!TextUtils.isEmpty(authMethod) && (authMethod.equalsIgnoreCase("certificate") ||
                            authMethod.equalsIgnoreCase("device-cert-auth"))) {

                        AppLogger.debug("WebActivity", "Authentication method - " + authMethod + ". Required certificate is not installed. Callback URL - " + Uri.parse(url));

                        showErrorPage(view, getString(R.string.webview_error));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper dialogHelper = new DialogHelper(WebActivity.this);
                                Dialog dialog = dialogHelper.createGeneralDialog(binding.getRoot().getContext(),
                                        getString(R.string.cert_mismatch), getString(R.string.choose_cert), getString(R.string.cancel));
                                dialogHelper.setButtonClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (R.id.btn_done == v.getId()) {
                                            if (!isFinishing()) {
                                                dialog.dismiss();
                                            }
                                            showLoading();
                                            // Retrying reruns configureAndLoad, which clears
                                            // stored certificate choices and reloads the original
                                            // url, so the picker appears again.
                                            configureAndLoad();
                                        } else if (R.id.btn_cancel == v.getId()) {
                                            if (!isFinishing()) {
                                                dialog.dismiss();
                                            }
                                            // Cancel ends the flow the same way as confirming the
                                            // back dialog.
                                            returnToApp(false);
                                        }
                                    }
                                });

                                // Also avoids showing the same dialog twice if the callback fires
                                // again before it is dismissed.
                                if (!isFinishing() && dialog != null && !dialog.isShowing()) {
                                    dialog.show();
                                }

                            }
                        });

                    } else if (!dialogHelper.isShowing()) {
                        // Any other method gets a generic connection error, shown only when the
                        // helper is not already displaying one.
                        dialogHelper.showDialog(activity, binding.getRoot().getContext(),
                                context.getString(R.string.dialog_reconnect_failed_no_internet), null, null, DialogType.ERROR);
                    }
                }
            };

            // The client must be attached before configureAndLoad starts the first load, or its
            // callbacks would miss that load.
            binding.webView.setBackgroundColor(Color.WHITE);
            binding.webView.setWebViewClient(webViewClient);
            configureAndLoad();
        }

        // Settings stay disabled for the whole browser flow; only the back button is active.
        binding.header.settingsButton.setEnabled(false);
        binding.header.backButton.setOnClickListener(v -> WebActivity.this.cancelClicked(v));
    }

    private void showErrorPage(WebView view, String msg) {
        // The message is placed inside the html tags as is, so any markup in the string resource
        // is rendered.
        String html = "<html>" + msg + "</html>";
        view.loadData(html, "text/html", null);
    }

    private void onDialogButton(Dialog mDialog, View v) {
        // Dismisses only when the activity is not finishing. Only the confirm button then cancels
        // the flow; the other button just closes the dialog.
        if (!isFinishing())
            mDialog.dismiss();

        if (R.id.btn_done == v.getId()) {
            returnToApp(false);
        }
    }

    /**
     * This method is used to clean up any additional created resources.
     */
    @Override
    protected void onDestroy() {
        // Releases the shared DialogHelper instance before the base teardown runs.
        DialogHelper.getInstance(this).releaseInstance();
        super.onDestroy();
    }

    /**
     * Utility method to convert the certificate in SslCertificate to an X509Certificate array
     *
     * @param cert: SslCertificate instance
     * @return X509Certificate: array with one entry, null when the certificate bytes are missing
     */
    private X509Certificate[] toX509Certificates(SslCertificate cert) {
        // Serialises the certificate to a Bundle; its encoded bytes are read from the
        // "x509-certificate" entry.
        Bundle bundle = SslCertificate.saveState(cert);

        byte[] x509Bytes = bundle.getByteArray("x509-certificate");

        if (x509Bytes == null) {
            // Returns a one-element array holding null rather than an empty array, so the caller's
            // length check sees 1.
            return new X509Certificate[]{null};
        }

        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            return new X509Certificate[]{
                    (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(x509Bytes))
            };
        } catch (CertificateException e) {
            // A parse failure is rethrown unchecked and is not caught by the trust-check try block
            // in onReceivedSslError.
            throw new RuntimeException(e);
        }
    }

}
