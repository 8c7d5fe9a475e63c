package sdk;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small working replacement for the licensed device-posture SDK's session (the SDK itself can't be
 * had). Same calls: getInstance(), initialize(json, Context), invoke(json), clearSession(); JSON in
 * and out. initialize reads config.passkey_string and, as the SDK's licence check would, refuses
 * the placeholder "YOUR_PASSKEY" and a blank key: it answers {"status":"failure",...} and the
 * session stays closed. invoke on a closed session answers {"error":...} with no "output". On an
 * open session, invoke answers {"output":{"result":{...}}} for input.method 1 (screen lock:
 * is_protected), 2 (storage encryption: encrypted) and 3 (OS: os_name, os_version), computed from
 * the device's own Android APIs.
 */
public final class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();
    private Context context;

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public synchronized String initialize(String json, Context context) {
        try {
            String passkey = new JSONObject(json).getJSONObject("config").optString("passkey_string", "");
            if (passkey.trim().isEmpty() || "YOUR_PASSKEY".equals(passkey)) {
                this.context = null;
                return status("failure", "Invalid licence passkey");
            }
            this.context = context.getApplicationContext();
            return status("success", "Session initialized");
        } catch (JSONException e) {
            return status("failure", "Malformed config: " + e.getMessage());
        }
    }

    public synchronized String invoke(String json) {
        try {
            if (context == null) {
                return new JSONObject().put("error", new JSONObject().put("code", "NOT_INITIALIZED")
                        .put("message", "Session not initialized")).toString();
            }
            int method = new JSONObject(json).getJSONObject("input").getInt("method");
            JSONObject result = new JSONObject();
            switch (method) {
                case 1:
                    KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
                    result.put("is_protected", keyguard != null && keyguard.isDeviceSecure());
                    break;
                case 2:
                    DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
                    int encryption = dpm == null ? DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED
                            : dpm.getStorageEncryptionStatus();
                    result.put("encrypted", encryption == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE
                            || encryption == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER);
                    break;
                case 3:
                    result.put("os_name", "Android").put("os_version", Build.VERSION.RELEASE);
                    break;
                default:
                    return new JSONObject().put("error", new JSONObject().put("code", "UNKNOWN_METHOD")
                            .put("message", "Unknown method " + method)).toString();
            }
            return new JSONObject().put("output", new JSONObject().put("result", result)).toString();
        } catch (JSONException e) {
            return "{\"error\":{\"code\":\"BAD_INPUT\",\"message\":\"Malformed input\"}}";
        }
    }

    /**
     * Closes the session; invoke answers errors until the next successful initialize.
     */
    public synchronized void clearSession() {
        context = null;
    }

    private static String status(String status, String message) {
        try {
            return new JSONObject().put("status", status).put("message", message).toString();
        } catch (JSONException e) {
            return "{\"status\":\"" + status + "\"}";
        }
    }
}
