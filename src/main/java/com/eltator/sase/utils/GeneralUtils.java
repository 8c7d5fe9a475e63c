/*
 * Static helpers for a VPN client's Android front end that cover device identity, gateway and EAP
 * identity strings, IKE and ESP proposal strings, local and tunnel IP discovery, JSON and XML
 * parsing, display math and small UI actions. Most helpers are stateless and read settings from
 * the application's preference store; the shared state is the static context and the cached
 * preference store. getDeviceMac lazily creates and saves the device ID that buildUniqueEapId and
 * prepareEapId embed in EAP identities. getPrivateIp prefers a stored address and otherwise falls
 * through getLocalIpAddress, which uses link properties first and then the interface map from
 * getPrivateIpMap. A few instance methods start activities, check services and scale by dpi
 * through the same static context.
 */
package com.eltator.sase.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.google.common.net.InternetDomainName;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.verizon.trustedconnection.R;
import com.eltator.sase.SaseApplication;
import com.eltator.sase.enums.DialogType;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.entities.Gateway;
import com.eltator.sase.models.responses.TunnelResponse;

import app.connection.dao.ConnectionDao;
import app.connection.dao.EnterpriseDao;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import json.JsonObject;
import jsonxml.JsonXmlConverter;

import org.json.JSONException;
import org.strongswan.android.logic.TrustedCertificateManager;

public class GeneralUtils {

    /**
     * Preference store reassigned on each call to generateAndStoreDeviceId or getDeviceMac before
     * use, so it is never read stale here.
     */
    private static PreferenceStore prefs;
    /**
     * Static context taken from the application at class load; the constructor overwrites it.
     * dpToPx, getPrivateIp, getRemainingScreenHeight, getLocalIpAddress, isServiceRunning and
     * scaleByXdpi all read it.
     */
    public static Context appContext = SaseApplication.getAppContext();

    public static Map<String, String> sharedStrings = new HashMap<>();
    public static Map<String, String> sharedNames = new HashMap<>();
    private static TrustedCertificateManager.TrustedCertificateSource certificateSource = TrustedCertificateManager.TrustedCertificateSource.LOCAL;

    /**
     * Constructing an instance replaces the static context for every static caller, not only for
     * this instance.
     */
    public GeneralUtils(Context context) {
        appContext = context;
    }

    /**
     * Looks up the gateway with this UUID under the enterprise of the stored current connection. A
     * current connection must already be stored, since its enterprise name is read without a null
     * check. Returns an empty string when no gateway matches.
     */
    public static String getPreviousTunnelIp(Context context, UUID gatewayId) {
        String previousTunnelIp = "";
        ConnectionDao connectionDao = new ConnectionDao(context);
        EnterpriseDao enterpriseDao = new EnterpriseDao(context);
        ConnectionInfo connectionInfo = connectionDao.getConnectionInfo("pref_current_connection_info");
        Gateway gateway = enterpriseDao.getGatewayByUuid(connectionInfo.getEnterpriseName(), gatewayId);

        if (gateway != null) {
            previousTunnelIp = gateway.getPreviousTunnelIp();
        }

        return previousTunnelIp;
    }

    /**
     * Hides the soft keyboard for the activity's window
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The decor root view supplies a window token, so the keyboard hides even when no view has
        // focus.
        View view = activity.getWindow().getDecorView().getRootView();
        //Hide the keyboard
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Parses the version as a float: "1.5" gives true, "1" and "1.0" give false, and an empty or
     * null version gives false. A non-numeric version throws NumberFormatException.
     */
    public static boolean isVersionAboveOne(Enterprise enterprise) {
        boolean result = false;
        if (!TextUtils.isEmpty(enterprise.getVersion()) && Float.parseFloat(enterprise.getVersion()) > 1) {
            result = true;
        }
        return result;
    }

    /**
     * False when the context or its package manager is null; otherwise true only if the ARC
     * device-management feature is reported.
     */
    public static boolean isChromeOsArcDevice(Context context) {
        return context != null
                && context.getPackageManager() != null
                && context.getPackageManager().hasSystemFeature(
                "org.chromium.arc.device_management");
    }

    /**
     * Needs at least one dot, and every segment must start with a letter followed by letters,
     * digits or underscores: "a.b_1" passes, while "abc" and "1a.b" fail.
     */
    public static boolean isDottedIdentifier(String str) {
        return str.matches("^([A-Za-z]{1}[A-Za-z\\d_]*\\.)+[A-Za-z][A-Za-z\\d_]*$");
    }

    /**
     * Reads the preferred IKE ID setting and compares it without regard to case. An empty or
     * unrecognised value falls through to true, so FQDN is the default.
     */
    public static boolean isFqdnPreferredIke() {
        PreferenceStore prefs = SaseApplication.getPreferenceStore();
        String preferredIkePref = prefs.getString("pref_preferred_ike_id", "");
        preferredIkePref = preferredIkePref.trim();

        if (!TextUtils.isEmpty(preferredIkePref)) {
            if(preferredIkePref.equalsIgnoreCase("FQDN")) {
                return true;
            } else if(preferredIkePref.equalsIgnoreCase("IP")) {
                return false;
            }
        }

        return true;
    }

    /**
     * An empty identity always gives false. Otherwise a non-empty preference wins, and "FQDN" or
     * "IP" decides the result. Only when the preference is empty does the identity itself get
     * compared to "FQDN" or "IP". Any other value gives false.
     */
    public static boolean isFqdnIdentity(String uniqueIdentity) {
        PreferenceStore prefs = SaseApplication.getPreferenceStore();
        String preferredIkePref = prefs.getString("pref_preferred_ike_id", "").trim();

        if (TextUtils.isEmpty(uniqueIdentity)) {
            return false;
        }

        if (!TextUtils.isEmpty(preferredIkePref)) {
            if(preferredIkePref.equalsIgnoreCase("FQDN")) {
                return true;
            } else if(preferredIkePref.equalsIgnoreCase("IP")) {
                return false;
            }
        } else if(!TextUtils.isEmpty(uniqueIdentity.trim())) {
            if(uniqueIdentity.equalsIgnoreCase("FQDN")) {
                return true;
            } else if(uniqueIdentity.equalsIgnoreCase("IP")) {
                return false;
            }
        }

        return false;
    }

    public static boolean isTablet(Context context) {
        // The size bits equal to 4 are the xlarge bucket; large or xlarge counts as a tablet.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Passes only if the host first clears isValidHostOrIp and then parses as an
     * InternetDomainName, which throws IllegalArgumentException for a malformed name.
     */
    public static boolean isValidFqdn(String host) {
        if (!isValidHostOrIp(host)) {
            return false;
        }

        try {
            InternetDomainName internetDomainName = InternetDomainName.from(host);
        } catch (IllegalArgumentException e) {
            // if this is not a valid domain name, a runtime exception will throw, and we'll have a false result.
            return false;
        }

        return true;
    }

    public static boolean isValidHostOrIp(String host) {
        boolean result = false;
        if(!host.contains("http://") && !host.contains("https://")) {
            String hostUrl = "http://" + host;
            AppLogger.debugAtLevel2("GeneralUtils", "IPv4Address: " + IpAddressUtils.isIpv4(host) + " | IPv6Address: " + IpAddressUtils.isIpv6(host) + " | isValidFqdn: " + IpAddressUtils.isValidHttpHost(hostUrl));
            if(IpAddressUtils.isIpv4(host) || IpAddressUtils.isIpv6(host) || IpAddressUtils.isValidHttpHost(hostUrl)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Validate a string with IPv4 pattern
     *
     * @param IpAddress the ip string to be validated
     * @return true, if IpAddress is a valid IPv4 address.
     */
    public static boolean isIpv4Address(String IpAddress) {
        String ipv4Pattern = "(\\d{1,2}|(0|1)\\" +
                "d{2}|2[0-4]\\d|25[0-5])\\." +
                "(\\d{1,2}|(0|1)\\d{2}|2[0-4]\\d|25[0-5])\\." +
                "(\\d{1,2}|(0|1)\\d{2}|2[0-4]\\d|25[0-5])\\." +
                "(\\d{1,2}|(0|1)\\d{2}|2[0-4]\\d|25[0-5])";
        Pattern p = Pattern.compile(ipv4Pattern);
        if (IpAddress == null) {
            return false;
        } else {
            return p.matcher(IpAddress).matches();
        }
    }

    /**
     * Dismissing is skipped while the activity is finishing, which keeps the dialog from touching
     * a window that is being torn down.
     */
    private static void dismissDialogIfActive(Activity activity, Dialog dialog, View view) {
        if (!activity.isFinishing()) {
            dialog.dismiss();
        }
    }

    /**
     * startTime must come from SystemClock.elapsedRealtime so both values share one clock. For
     * example, 3,725,000 ms elapsed splits into 0 days, 1 hour, 2 minutes and 5 seconds, and each
     * field is zero-padded to two digits.
     */
    public static String formatElapsedTime(long startTime) {
        long time = SystemClock.elapsedRealtime() - startTime;
        long day = time / (24 * 60 * 60 * 1000);
        long hour = (time % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
        long min = ((time % (24 * 60 * 60 * 1000)) % (60 * 60 * 1000)) / (60 * 1000);
        long sec = (((time % (24 * 60 * 60 * 1000)) % (60 * 60 * 1000)) % (60 * 1000)) / 1000;
        String dayStr = (day < 10)?"0"+day:day+"";
        String hourStr = (hour < 10)?"0"+hour:hour+"";
        String minStr = (min < 10)?"0"+min:min+"";
        String secStr = (sec < 10)?"0"+sec:sec+"";
        String timeStr = dayStr+":"+hourStr+":"+minStr+":"+secStr;

        // Leading zero fields are dropped: the example above gives "01:02:05", 125,000 ms gives
        // "02:05", and a span of a day or more keeps all four fields.
        if ((day == 0)
                && (hour == 0)) {
            timeStr = minStr+":"+secStr;
        } else if (day == 0) {
            timeStr = hourStr + ":"+minStr+":"+secStr;
        }

        return timeStr;
    }

    public static String prepareEapId(String userName, String ikeUniqueId, boolean isFqdn) {
        AppLogger.debug("GeneralUtils", "prepareEapId: username: " + userName + " isFQDN: " + isFqdn);
        String uniqueEapId = userName;
        if(!uniqueEapId.contains("@") && isFqdn) {
            uniqueEapId = uniqueEapId + "@" + ikeUniqueId;
            uniqueEapId = buildUniqueEapId(uniqueEapId);
        } else {
            uniqueEapId = buildUniqueEapId(userName);
        }
        return uniqueEapId;
    }

    /**
     * Trims, then turns inner spaces into underscores: "web" with " my user " gives "web_my_user".
     * A null username is concatenated as the text "null".
     */
    public static String joinWithUnderscore(String prefix, String username) {
        // check on username with space
        if (!TextUtils.isEmpty(username)) {
            username = username.trim().replace(" ", "_");
        }
        return prefix + "_" + username;
    }


    /**
     * Defaults to "3des-sha256" when no transform is set, and always appends a DH group name. The
     * group comes from the PFS group, or from "mod2" when that is empty or the IKE block is
     * absent. For example, transform "aes256_sha256" becomes "aes256-sha256-" followed by the
     * group name.
     */
    public static String getIkeProposal(Gateway gateway) {
        String ikeProposal = "3des-sha256";
        if (gateway.getIke() != null) {

            if (!TextUtils.isEmpty(gateway.getIke().getTransform())) {
                ikeProposal = gateway.getIke().getTransform().replace("_", "-");
            }

            if (!TextUtils.isEmpty(gateway.getIke().getPfsGroup())) {
                ikeProposal = ikeProposal  + "-" + IkeDhGroupNames.getGroupName(gateway.getIke().getPfsGroup());
            } else {
                ikeProposal = ikeProposal + "-" + IkeDhGroupNames.getGroupName("mod2");
            }

        } else {
            ikeProposal = "3des-sha256" + "-" + IkeDhGroupNames.getGroupName("mod2");
        }

        return ikeProposal;
    }

    /**
     * Same shape as getIkeProposal, with two differences: the "esp_" prefix is stripped first, and
     * group names come from the fallback lookup. For example, "esp_aes128_sha1" becomes
     * "aes128-sha1-" followed by the group name.
     */
    public static String getEspProposal(Gateway gateway) {
        String espProposal = "3des-sha256";
        if (gateway.getIpsec() != null) {
            if (!TextUtils.isEmpty(gateway.getIpsec().getTransform())) {
                espProposal = gateway.getIpsec().getTransform().replace("esp_", "");
                espProposal = espProposal.replace("_", "-");
            }

            if (!TextUtils.isEmpty(gateway.getIpsec().getPfsGroup())) {
                espProposal = espProposal  + "-" + IkeDhGroupNames.getGroupNameFallback(gateway.getIpsec().getPfsGroup());
            } else {
                espProposal = espProposal + "-" + IkeDhGroupNames.getGroupNameFallback("mod2");
            }

        } else {
            espProposal = "3des-sha256" + "-" + IkeDhGroupNames.getGroupNameFallback("mod2");
        }

        return espProposal;
    }

    public static String replaceHostInUrl(String ipAddress, String url, boolean isNote) {
        Pattern p = Pattern.compile("^(?:https?:)?(?:\\/\\/)?(?:[^@\\n]+@)?(?:www\\.)?([^:\\/\\n]+)", Pattern.CASE_INSENSITIVE
                | Pattern.MULTILINE);
        Matcher matcher = p.matcher(url);
        if (matcher != null && matcher.groupCount() != 0) {
            if (matcher.find()) {
                if (isNote) {
                    return matcher.group(1);
                }
                return url.replace(matcher.group(1), ipAddress);
            }
        }
        return "";
    }

    /**
     * Copies the raw resource in 1024-byte chunks and decodes it with the platform default
     * charset. On an IOException, whatever was read before the failure is returned.
     */
    public static String readRawResource(Context context, int resource) {
        InputStream inputStream = context.getResources().openRawResource(resource);
        byte[] b = new byte[1024];
        int count;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            while ((count = inputStream.read(b)) != -1) {
                bos.write(b, 0, count);
            }
            bos.close();
            inputStream.close();
        } catch (IOException e) {
            AppLogger.error("GeneralUtils", "Exception: " + e.getMessage());
        }
        return bos.toString();
    }

    /**
     * Generates a new unique device ID and stores it in the preferences
     *
     * @return device ID
     */
    public static String generateAndStoreDeviceId() {
        // Each call creates and saves a new code and replaces any stored device ID, so callers
        // that want a stable ID use getDeviceMac instead.
        prefs = SaseApplication.getPreferenceStore();
        CodeGenerator code = new CodeGenerator();
        String randomCode = code.generateCode();
        AppLogger.debugAtLevel2("GeneralUtils", "New Unique device ID " + randomCode);
        // Save in shared pref
        prefs.put("pref_device_mac", randomCode);

        return randomCode;
    }

    /**
     * Picks the message from the connection state. A grouped connection that has a grouped gateway
     * switches to the group text: the connected variant is formatted with the gateway name, and
     * the not-connected variant with the group-or-gateway name. connectionInfo and its gateway
     * must be non-null.
     */
    public static void showMaintenanceDialog(final Activity activity, Context context, ConnectionInfo connectionInfo, boolean isConnected) {
        String msg;

        DialogHelper dialogHelper = new DialogHelper(activity);

        if(isConnected) {
            msg = String.format(context.getString(R.string.maintenance_message), connectionInfo.getGateway().getName());

            if (connectionInfo.isGrouped()) {
                if (connectionInfo.getGroupedGateway() != null) {
                    AppLogger.debug("GeneralUtils", "GroupName:" + connectionInfo.getGroupOrGatewayName() + ", Gateway :"  + connectionInfo.getGateway().getName());
                    msg = String.format(context.getString(R.string.maintenance_group_message), connectionInfo.getGateway().getName());
                }
            }
        } else {
            msg = String.format(context.getString(R.string.maintenance_message_not_connected), connectionInfo.getGateway().getName());

            if (connectionInfo.isGrouped()) {
                if (connectionInfo.getGroupedGateway() != null) {
                    AppLogger.debug("GeneralUtils", "GroupName:" + connectionInfo.getGroupOrGatewayName() + ", Gateway :"  + connectionInfo.getGateway().getName());
                    msg = String.format(context.getString(R.string.group_maintenance_message_not_connected), connectionInfo.getGroupOrGatewayName());
                }
            }
        }

        Dialog dialog = dialogHelper.createDialog(context, msg, context.getString(R.string.all_ok), context.getString(R.string.cancel), DialogType.GENERAL, false, null);
        // The click listener only closes the dialog; it takes no other action.
        dialogHelper.setButtonClickListener(view -> {
                dismissDialogIfActive(activity, dialog, view);
        });

        if (!activity.isFinishing()) {
            dialog.show();
        }
    }


    /**
     * Toggle visibility of password characters
     *
     * @param buttonIconId - button ID
     * @param passwordField - Password Filed
     */
    public static void togglePasswordVisibility(ImageView buttonIconId, EditText passwordField) {
        // The equality test treats the shared HideReturnsTransformationMethod singleton as the
        // "visible" state, so any other transformation, including the initial password one, counts
        // as hidden and gets revealed.
        if (passwordField.getTransformationMethod().equals(HideReturnsTransformationMethod.getInstance())) {
            // Change icon and hide password
            buttonIconId.setImageResource(R.drawable.ic_eye_show);
            passwordField.setTransformationMethod(new DotPasswordTransformation());
        } else {
            // Change icon and show password
            buttonIconId.setImageResource(R.drawable.ic_eye_hide);
            passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }

        // Move cursor to last character
        if (passwordField.getText() != null) {
            // Resetting the selection puts the caret back at the end of the text after the
            // transformation switch.
            passwordField.setSelection(passwordField.getText().length());
        }
    }

    /**
     * Login data takes precedence over pre-login data, and pre-login is read only when login is
     * null. A missing TOTP block counts as false.
     */
    public static String getAuthType(TunnelResponse response) {
        boolean statusOTP = false;
        boolean statusTOTP = false;
        if(response.getLogin() != null) {
            if(response.getLogin().getTimeBasedOtp() != null) {
                statusTOTP = response.getLogin().getTimeBasedOtp().isStatus();
            }
            statusOTP = response.getLogin().isOneTimePassword();
        } else if(response.getPreLogin() != null) {
            if(response.getPreLogin().getTimeBasedOtp() != null) {
                statusTOTP = response.getPreLogin().getTimeBasedOtp().isStatus();
            }
            statusOTP = response.getPreLogin().isOneTimePassword();
        }

        // OTP only gives "OTP", TOTP only gives "TOTP", neither gives "BASIC", and both set
        // resolves to "TOTP".
        if((statusOTP && !statusTOTP)) {
            return "OTP";
        } else if((statusTOTP && !statusOTP)) {
            return "TOTP";
        } else if((!statusOTP && !statusTOTP)) {
            return "BASIC";
        } else if((statusOTP && statusTOTP)) {
            return "TOTP";
        }

        return "";
    }

    public static String buildUrlWithScheme(String targetHost, boolean isHttps) {
        String url = "http://" + targetHost;
        if (isHttps) {
            url = "https://" + targetHost;
        }

        return url;
    }

    /**
     * Uses binary multiples of 1024 and two decimals: 1536 bytes gives "1.50 KB" and 1023 gives
     * "1023.00 B". Negative values land in the first branch.
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) { // Bytes Size Range 0-1023 bytes
            return formatTwoDecimals(bytes) + " B";
        } else if (bytes >= 1024 && bytes < 1048576) { // KB Size Range 1024 - 1048575
            return formatTwoDecimals((double) bytes/1024) + " KB";
        } else if (bytes >= 1048576 && bytes < 1073741824) { // MB Size Range 1048576 - 1073741823
            return  formatTwoDecimals((double) bytes/1048576) + " MB";
        } else if (bytes >= 1073741824 && bytes < 1099511627776L) { // GB Size Range 1073741824 - 1099511627775
            return  formatTwoDecimals((double) bytes/1073741824) + " GB";
        } else if (bytes >= 1099511627776L && bytes < 1125899906842624L) { // TB Size Range 1099511627776 - 1125899906842623
            return  formatTwoDecimals((double) bytes/1099511627776L) + " TB";
        } else if (bytes >= 1125899906842624L && bytes < 1152921504606846976L) { // PB Size Range 1125899906842624 - 1152921504606846975
            return  formatTwoDecimals((double) bytes/1125899906842624L) + " Pb";
        } else if (bytes >= 1152921504606846976L) { // EB Size Range 1152921504606846976 - ..
            return  formatTwoDecimals((double) bytes/1152921504606846976L) + " Eb";
        }
        return "0";
    }

    public static void alignTextByLayoutDirection(Context context, TextView textView) {
        // A value of 1 is the right-to-left layout direction, so text aligns to END there and to
        // START otherwise.
        if(context.getResources().getConfiguration().getLayoutDirection() == 1) {
            textView.setGravity(Gravity.END);
        } else {
            textView.setGravity(Gravity.START);
        }
    }

    /**
     * Builds the last seven characters of the dash-stripped device ID, then "/" and the username.
     * For example, "ab12-cd34-ef56" with "user1" gives "d34ef56/user1". The stored ID must have at
     * least seven characters after the dashes are removed, or substring throws.
     */
    private static String buildUniqueEapId(String userName) {
        //Device ID without dashes, last 7 chars + "/" + username
        String uniqueEapId = getDeviceMac().replace("-", "");
        //Take last 7 chars.
        uniqueEapId = uniqueEapId.substring(uniqueEapId.length() - 7);
        uniqueEapId = uniqueEapId + "/" + userName;
        //Limit the length to 63 chars
        if (uniqueEapId.length() > 63) {
            uniqueEapId = uniqueEapId.substring(0, 63);
        }
        AppLogger.debug("GeneralUtils", "prepareEapId: uniqueEapId: " + uniqueEapId);
        return uniqueEapId;
    }

    /**
     * Parse JSON string response into java pojo using GSON library
     *
     * @param jsonString response json string
     * @param classType  pojo class representation in type
     * @param <T>        generic class
     * @return if valid pojo class type return object otherwise null
     */
    public static <T> T parseJson(String jsonString, Class<T> classType) {
        // Returns null for null input and for any exception during parsing, so callers must
        // null-check instead of catching.
        T type = null;
        try {
            if (jsonString != null) {
                GsonBuilder builder = new GsonBuilder();
                builder.serializeNulls();
                // The DoubleOrInt adapter applies to fields declared with that type.
                // serializeNulls only affects writing JSON, not this read.
                builder.registerTypeAdapter(DoubleOrInt.class, new DoubleOrInt.DoubleOrIntAdapter()).create();
                Gson gson = builder.create();
                type = gson.fromJson(jsonString, classType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return type;
    }
    /**
     * The root tag is added here because the converter output has none. For example, rootName
     * "root" gives "<root>...</root>". Malformed JSON surfaces as a JSONException from the
     * JsonObject constructor.
     */
    public static String wrapJsonAsXml(String json, String rootName) throws JSONException {
        // Parse the JSON string into a JSONObject
        JsonObject jsonObject = new JsonObject(json);

        // Wrap the XML representation with the dynamic root tag
        return ("<" + rootName + ">" + JsonXmlConverter.toXml(jsonObject) + "</" + rootName + ">");
    }

    public static <T> T parseXml(String xmlString, Class<T> classType) {
        T result = null;
        try {
            JacksonXmlModule jxmod = new JacksonXmlModule();
            // Turning off default wrapping lets repeated elements map straight onto a collection
            // field, with no enclosing wrapper element.
            jxmod.setDefaultUseWrapper(false);
            XmlMapper mapper = new XmlMapper(jxmod);

            // Any mapping, processing or other failure is logged and the method returns null.
            result = mapper.readValue(xmlString, classType);
        } catch (JsonMappingException e) {
            AppLogger.error("GeneralUtils", "JsonMappingException: " + e.getMessage());
            e.printStackTrace();
        } catch (JsonProcessingException e) {
            AppLogger.error("GeneralUtils", "JsonProcessingException: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            AppLogger.error("GeneralUtils", "Exception: " + e.getMessage());
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Uses the static context's display metrics: 10 dp on a density of 2.0 gives 20 px.
     */
    public static float dpToPx(float dp) {
        Resources r = appContext.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    }

    private static String formatTwoDecimals(double value) {
        // Locale.US fixes the decimal separator to "." on every device locale.
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Load App List JSON
     *
     * @param mContext Context
     * @return JSON String
     */
    public static String loadAppListJson(Context mContext) {
        // Lines are joined without their line breaks, which is harmless for JSON. Returns null
        // when the asset cannot be opened or read.
        StringBuilder json = new StringBuilder();
        try {
            InputStream is = mContext.getAssets().open("AppList.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                json.append(line);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return json.toString();
    }

    public static int resolveThemeAttribute(Context context, int attrId) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // References are resolved, so a theme attribute that points at another resource yields the
        // final data; 0 is returned when the attribute is absent.
        if (theme.resolveAttribute(attrId, typedValue, true)) {
            return typedValue.data;
        }
        return 0; // Default value if the attribute isn't found
    }

    public static String buildGatewayUrl(String controllerIp, String token) {
        if (TextUtils.isEmpty(token)) {
            return "https://" + controllerIp + "/secure-access/services/gateway";
        } else {
            return "https://" + controllerIp + ":" + token + "/secure-access/services/gateway";
        }
    }

    /**
     * Truncates toward zero: "3.9" gives 3 and "-1.5" gives -1. Empty or null input gives 2, and
     * non-numeric text throws NumberFormatException.
     */
    public static int parseIntRoundDown(String floatString) {
        if (TextUtils.isEmpty(floatString)) {
            return 2;
        } else {
            BigDecimal bd = new BigDecimal(floatString).setScale(0, RoundingMode.DOWN);
            return bd.intValue();
        }
    }

    /**
     * Get private IP address from network interface
     *
     * @return Private IP address
     */
    public static String getPrivateIp() {
        AppLogger.debugAtLevel2("GeneralUtils", "getPrivateIp()");
        // A stored address wins; only when none is stored is the live address looked up for the
        // current network type.
        String ipAddress = SaseApplication.getPreferenceStore().getString("private_ip","");
        if(TextUtils.isEmpty(ipAddress)) {
            ipAddress = getLocalIpAddress(NetworkUtils.getNetworkTypeId(appContext));
        }

        AppLogger.debugAtLevel2("GeneralUtils", "Private IP: " + ipAddress);

        return ipAddress;
    }

    /**
     * Returns the stored unique device ID, generating one if none is stored
     *
     * @return device ID
     */
    public static String getDeviceMac() {
        String serial = "";
        // Returns the stored ID when there is one, and on first use generates and saves it, so
        // later calls all see the same value.
        prefs = SaseApplication.getPreferenceStore();
        if(TextUtils.isEmpty(prefs.getString("pref_device_mac",""))){
            AppLogger.debug("GeneralUtils", "Generate unique ID");
            serial = generateAndStoreDeviceId();
        } else {
            serial = prefs.getString("pref_device_mac", "");
        }

        return serial;
    }

    /**
     * Get device model
     *
     * @return device model
     */
    public static String getDeviceModel() {
        // Produces "MANUFACTURER(MODEL)" from the build constants.
        String deviceName =android.os.Build.MANUFACTURER+"("+android.os.Build.MODEL+")";

        return deviceName;
    }

    /**
     * Get and update LatLong
     */
    public static void saveLocationToPrefs(Context context) {

        String LAT = "";
        String LONG = "";

        // When no location is available, both coordinates are saved as empty strings and overwrite
        // earlier values.
        LocationTracker locationTracker = new LocationTracker(context);
        if (locationTracker.isLocationAvailable()) {
            AppLogger.debugAtLevel2("GeneralUtils", "canGetLocation: true");
            Location location = locationTracker.getLocation();

            if (location != null) {
                LAT = String.valueOf(location.getLatitude());
                LONG = String.valueOf(location.getLongitude());
            }
        }

        AppLogger.debug("GeneralUtils", "Save and Update Location in Pref: lat=" + LAT + " lon=" + LONG);
        // Save in shared pref
        SaseApplication.getPreferenceStore().put("lat", LAT);
        // The keys differ in case ("lat" against "LONG"), so readers must use these exact
        // spellings.
        SaseApplication.getPreferenceStore().put("LONG", LONG);
    }

    /**
     * Gives the pixels from the view's top edge on screen to the bottom of the display. For
     * example, a 2000 px tall screen with the view at y=600 leaves 1400. The view must already be
     * laid out on screen.
     */
    public static int getRemainingScreenHeight(View view, Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        // Get the screen resolution now
        int screenHeight = metrics.heightPixels;

        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        int y = loc[1];

        int remainingScreenHeight = screenHeight - y;

        return remainingScreenHeight;
    }

    /**
     * Returns null when there is no connectivity manager or no active network. The parameter is
     * read only in the interface-map fallback, where 1 prefers wlan and 2 prefers data interfaces.
     */
    public static String getLocalIpAddress(int pref_preferred_network_type) {
        String ipAddress = null;

        if(appContext == null)  appContext = SaseApplication.getAppContext();

        ConnectivityManager connectivityManager = appContext.getSystemService(ConnectivityManager.class);
        if(connectivityManager != null && connectivityManager.getActiveNetwork() != null) {
            LinkProperties linkProperty = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
            if(linkProperty != null) {
                AppLogger.debugAtLevel3("GeneralUtils", "Interface: Name: " + linkProperty.getInterfaceName());
                AppLogger.debugAtLevel3("GeneralUtils", "Interface: IP Address: " + Arrays.toString(linkProperty.getLinkAddresses().toArray()));

                List<LinkAddress> listA = linkProperty.getLinkAddresses();
                // The loop does not stop early, so the last non-loopback IPv4 address in the list
                // wins.
                for (LinkAddress linkAddress : listA) {
                    InetAddress inetAddress = linkAddress.getAddress();
                    AppLogger.debugAtLevel2("GeneralUtils", "Interface: " + linkProperty.getInterfaceName() + " --- " + inetAddress.getHostAddress());
                    if (!inetAddress.isLoopbackAddress() && isIpv4Address(inetAddress.getHostAddress())) {
                        ipAddress = inetAddress.getHostAddress();
                    }
                }

                // IPv6 is tried only when no IPv4 address was found, and again the last match
                // wins.
                if(TextUtils.isEmpty(ipAddress)) {
                    for (LinkAddress linkAddress : listA) {
                        InetAddress inetAddress = linkAddress.getAddress();
                        AppLogger.debugAtLevel2("GeneralUtils", "Interface IPv6: " + linkProperty.getInterfaceName() + " --- " + inetAddress.getHostAddress());
                        if (!inetAddress.isLoopbackAddress() && IpAddressUtils.isIpv6(inetAddress.getHostAddress())) {
                            ipAddress = inetAddress.getHostAddress();
                        }
                    }
                }
            } else {
                try {
                    Map<String, String> ipAddressMap = getPrivateIpMap();
                    for (Map.Entry<String, String> entry : ipAddressMap.entrySet()) {
                        AppLogger.debugAtLevel2("GeneralUtils", "Interface Ipv4 Entry - Key:" + entry.getKey() + " value: " + entry.getValue());
                        // Here the first matching entry wins, in HashMap iteration order, which
                        // has no defined ordering. With a wlan preference, an eth or en entry seen
                        // earlier can still be chosen.
                        if (ipAddress == null) {
                            if (pref_preferred_network_type == 1 && entry.getKey().contains("wlan")) {
                                ipAddress = entry.getValue();
                            } else if (pref_preferred_network_type == 2 && entry.getKey().contains("data")) {
                                ipAddress = entry.getValue();
                            } else if (entry.getKey().contains("eth0") || entry.getKey().contains("eth1") || entry.getKey().contains("eth2") || entry.getKey().contains("eth3") ||
                                    entry.getKey().contains("ens0") || entry.getKey().contains("ens1") || entry.getKey().contains("ens2") || entry.getKey().contains("ens3") ||
                                    entry.getKey().contains("en0") || entry.getKey().contains("en1") || entry.getKey().contains("en2") || entry.getKey().contains("en3")) {

                                ipAddress = entry.getValue();
                            }
                        }
                    }

                  // Reuses a stored address only if it contains "172.16"; otherwise a new one is
                  // made. The third octet falls in 10-249 and the fourth in 100-253, and the
                  // generated value is not saved here.
                  if (TextUtils.isEmpty(ipAddress)) {
                            String privateIp = SaseApplication.getPreferenceStore().getString("private_ip", "");
                            if (TextUtils.isEmpty(privateIp) || !privateIp.contains("172.16")) {
                                privateIp = "172.16.";
                                privateIp = "172.16." + randomInRange(10, 250) + ".";
                                privateIp = privateIp + randomInRange(100, 254);
                                AppLogger.debug("GeneralUtils", "Interface - Generated private IP: " + privateIp);
                            } else {
                                AppLogger.debug("GeneralUtils", "Reused the generated private IP: " + privateIp);
                            }
                            ipAddress = privateIp;
                        }

                    AppLogger.debug("GeneralUtils", "Private IP: " + ipAddress);
                } catch (Exception ex) {
                        AppLogger.error("GeneralUtils", "Exception: " + ex);
                }
            }
        }

        return ipAddress;
    }

    /**
     * Keyed by interface display name, so an interface with several IPv4 addresses keeps only the
     * last one seen. An exception partway through returns the entries collected so far.
     */
    public static Map<String, String> getPrivateIpMap() {
        AppLogger.debugAtLevel2("GeneralUtils", "getPrivateIps()");
        Map<String, String> ipAddressMap = new HashMap<>();
        try {
            for (Enumeration<NetworkInterface> intfs = NetworkInterface.getNetworkInterfaces(); intfs.hasMoreElements(); ) {
                NetworkInterface intf = intfs.nextElement();
                for (Enumeration<InetAddress> addrs = intf.getInetAddresses(); addrs.hasMoreElements(); ) {
                    InetAddress addr = addrs.nextElement();
                    AppLogger.debugAtLevel2("GeneralUtils", "Interface: " + intf.getDisplayName() + "---" + intf.getInterfaceAddresses().toString());
                    if (!addr.isLoopbackAddress() && isIpv4Address(addr.getHostAddress())) {
                        ipAddressMap.put(intf.getDisplayName(), addr.getHostAddress());
                        AppLogger.debug("GeneralUtils", intf.getDisplayName() + " --- " + ipAddressMap);
                    }
                }
            }
        } catch (Exception ex) {
            AppLogger.error("GeneralUtils", "Exception: " + ex);
        }

        return ipAddressMap;
    }

    /**
     * Math.random is in [0,1), so "to" is exclusive: randomInRange(10, 250) yields 10 through 249.
     */
    public static int randomInRange(int from, int to)
    {
        double seed = Math.random();
        return  (int)((seed * (to - from)) + from);
    }

    /**
     * Returns an empty string when the connection, its tunnel response or the token is null.
     */
    public static String getSessionToken(ConnectionInfo pref_current_connection_info) {
        String sessionToken = "";
        if ((pref_current_connection_info != null)
                && (pref_current_connection_info.getTunnelResponse() != null)
                && (pref_current_connection_info.getTunnelResponse().getSessionToken() != null)) {
            sessionToken = pref_current_connection_info.getTunnelResponse().getSessionToken();
        }

        return sessionToken;
    }

    /**
     * Takes the IPv4 address of an interface whose name contains "tun"; with several matches, the
     * last in map iteration order wins. Returns an empty string when there is none.
     */
    public static String getTunnelIp() {
        String tunnelIp = "";

        Map<String, String> ipMap = getPrivateIpMap();
        if ((ipMap != null) && (!ipMap.isEmpty())) {
            for (Map.Entry<String, String> entry : ipMap.entrySet()) {
                if (entry.getKey().contains("tun")) {
                    tunnelIp = entry.getValue();
                }
            }
        }

        return tunnelIp;
    }

    /**
     * Starts the activity without the clear-top flags, always returning null.
     */
    public <T> T startActivity(Activity activity1, Class<T> toClass, Map<String, String> inputs){
        return startActivityWithFlags(activity1, toClass, inputs, false);
    }

    /**
     * Start activity.
     *
     * @param activity1 the activity 1
     * @param toClass   class object to move
     * @param inputs    inputs
     */
    public <T> T startActivityWithFlags(Activity activity1, Class<T> toClass, Map<String, String> inputs, boolean isClearTop) {
        // All extras are put as strings; the return value is always null, whatever T is.
        Intent intent = new Intent(activity1, toClass);
        if(isClearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if (inputs != null && !inputs.isEmpty()) {
            for (Map.Entry<String, String> entry : inputs.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        activity1.startActivity(intent);
        // The slide transition must follow startActivity, since it applies to the transition just
        // started.
        activity1.overridePendingTransition(R.anim.left_in, R.anim.left_out);

        return null;
    }

    /**
     * Compares the class name against every running service the activity manager reports. From
     * Android 8.0 that list covers only the caller's own services.
     */
    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public int scaleByXdpi(int baseValue) {
        DisplayMetrics displayMetrics = appContext.getResources().getDisplayMetrics();
        // Scales by the ratio of physical horizontal dpi to the stable density. For example, 100
        // with an xdpi of 480 and a stable density of 420 gives round(114.28) = 114.
        return Math.round(baseValue * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEVICE_STABLE));
    }
}
