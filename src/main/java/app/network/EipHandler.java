/*
 * Sends device data to a gateway server over Retrofit and reports outcomes through an optional
 * EipCallback. requestDiscovery issues a discover call with the device's private IP and OS details
 * and hands the raw response body to onDiscoverResponse. postEipData first makes sure a default
 * profile exists. It then posts only when preferences flag the data as changed or as requested by
 * the enterprise, and otherwise reports success at once. The post runs on a one-off executor
 * through postEipAction and uploadEipData, which build the request from the stored XML profile,
 * the tunnel IP and device identifiers. Every use of the callback checks it for null, so setting
 * it is optional.
 */
package app.network;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.eltator.sase.SaseApplication;
import com.eltator.sase.apis.EipApi;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.EipProfileHelper;
import com.eltator.sase.utils.GeneralUtils;
import com.eltator.sase.utils.FileUtils;
import com.eltator.sase.utils.MdmConfig;
import com.eltator.sase.utils.NetworkUtils;
import com.eltator.sase.utils.PreferenceStore;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EipHandler {

    private static final String TAG = "EIPHandler";
    private final Context context;
    private PreferenceStore prefs = SaseApplication.getPreferenceStore();
    /**
     * Set through setCallback. While it is null, outcomes are not delivered anywhere.
     */
    EipCallback callback;

    public EipHandler(Context mContext) {
        context = mContext;
    }

    public interface EipCallback {
        /**
         * Both success hooks have empty defaults, so an implementer only has to supply onFailure.
         */
        default void onSuccess(boolean status) {
        }

        default void onDiscoverResponse(String s) {
        }

        void onFailure(Throwable t);
    }

    /**
     * Sends the XML profile loaded from the app's files as plain UTF-8 text. The whole payload is
     * also written to the debug log at level 2.
     */
    public static RequestBody buildEipRequestBody(Context context) {
        String xmlData = FileUtils.loadXmlProfile(context);
        AppLogger.debugAtLevel2(TAG, "EIP XML data " + xmlData);
        return RequestBody.create(xmlData, MediaType.parse("text/plain; charset=utf-8"));
    }

    private void postEipAction(String enterpriseName, String username, String serverUrl, String eipProfile) {
        // All three arguments must be non-null here, because isEmpty is called on each directly.
        // The action sent is fixed to "gateway".
        if (!enterpriseName.isEmpty() && !username.isEmpty() && !serverUrl.isEmpty()) {
            uploadEipData("gateway", enterpriseName, username, serverUrl, eipProfile);
        } else {
            AppLogger.debugAtLevel2(TAG, "Enterprise name | Username | Server URL is empty , Cannot to post Action EIP");
            if (callback != null) {
                callback.onFailure(new Exception("gateway EIP agent request is not triggered"));
            }
        }
    }

    public void requestDiscovery(String name, String username, String serverUrl) {
        // A private IP cached in preferences wins. The address is read for the current network
        // type only when that value is missing or empty.
        String privateIp = prefs.getString("private_ip", "");
        if (TextUtils.isEmpty(privateIp)) {
            privateIp = GeneralUtils.getLocalIpAddress(NetworkUtils.getNetworkTypeId(context));
        }
        Call<String> call = ApiServiceFactory.createService(EipApi.class, serverUrl, null, null).discover(name, username, "Android", Build.VERSION.RELEASE, "7.5.16", privateIp, 2, MdmConfig.getMdmDeviceId());

        ApiCallHelper.enqueue(call, 0, new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        if (response.isSuccessful()) {
                            if (callback != null) {
                                callback.onDiscoverResponse(response.body());
                            }
                        } else {
                            if (callback != null) {
                                callback.onFailure(new Exception("Failed: " + response.code() + " - " + response.errorBody()));
                            }
                        }
                        // The call is cancelled after each response or failure, once the callback
                        // has been told.
                        call.cancel();
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        AppLogger.error(TAG, "onFailure: " + t.getMessage());
                        if (callback != null) {
                            callback.onFailure(t);
                        }
                        call.cancel();
                    }
                },
                false);
    }

    public void postEipData(String enterpriseName, String username, String serverUrl, boolean isActionFqdn, String eipProfile) {
        AppLogger.debug(TAG, "FQDN: " + isActionFqdn + " ServerUrl: " + serverUrl);
        EipProfileHelper eipHelper = new EipProfileHelper();
        eipHelper.initClient(context);
        try {
            // A JSON error while preparing the default profile is only logged, and the post
            // decision still goes ahead.
            eipHelper.ensureDefaultProfile(username);
        } catch (JSONException e) {
            AppLogger.error(TAG, "JSONException: " + e);
        }
        boolean eipStatus = prefs.getBoolean("pref_eip_data_differ", false);
        boolean collectedFromEnterprise = prefs.getBoolean("pref_collect_eip_triggered", false);
        // Either preference flag triggers a post. With both false, the caller gets onSuccess(true)
        // and no request is made.
        if (eipStatus || collectedFromEnterprise) {
            AppLogger.debugAtLevel2(TAG, " EIP data is varied or Collect EIP is called from enterprise, POST EIP data");
            // A fresh executor is made for each post. Calling shutdown right after submit still
            // lets the queued task run, and the thread ends afterward.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(() -> {
                try {
                    postEipAction(enterpriseName, username, serverUrl, eipProfile);
                } catch (RuntimeException e) {
                    AppLogger.error(TAG, "Post EIP failed: " + e);
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            });
            executor.shutdown();
        } else {
            AppLogger.debugAtLevel2(TAG, "No new EIP data available to post");
            if (callback != null) {
                callback.onSuccess(true);
            }
        }
    }

    public void setCallback(EipCallback callback) {
        this.callback = callback;
    }

    public void uploadEipData(String action, String name, String username, String serverUrl, String eipProfile) {
        if (!TextUtils.isEmpty(serverUrl) && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(username)) {
            AppLogger.debug(TAG, "Call post eip API request to the gateway");
            Map<String, String> ips = GeneralUtils.getPrivateIpMap();
            String tunIp = "NA";
            // When several interface names contain "tun", the last one in the map's iteration
            // order wins. With no match, the tunnel IP is sent as "NA".
            if (ips != null && !ips.isEmpty()) {
                for (Map.Entry<String, String> entry : ips.entrySet()) {
                    if (entry.getKey().contains("tun")) {
                        tunIp = entry.getValue();
                    }
                }
            } else {
                AppLogger.debugAtLevel2(TAG, "IPS is empty/null, Tunnel IP  NA");
            }
            RequestBody requestBody = buildEipRequestBody(context);
            // The device MAC is sent in the vpc id field. A null or empty profile is sent as an
            // empty string.
            String vpcId = GeneralUtils.getDeviceMac();
            Call<String> call = ApiServiceFactory
                    .createService(EipApi.class, serverUrl, null, null)
                    .uploadData(action, tunIp, username, name, vpcId, TextUtils.isEmpty(eipProfile) ? "" : eipProfile, GeneralUtils.getDeviceModel(), MdmConfig.getMdmDeviceId(), requestBody);
            AppLogger.logDebug(TAG, "Posting EIP Agent gateway scheduler to server...");
            ApiCallHelper.enqueue(call, 0, new Callback<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            if (response.isSuccessful()) {
                                AppLogger.logDebug(TAG, "Gateway EIP Agent Request Success");
                                if (callback != null) callback.onSuccess(true);
                            } else {
                                AppLogger.logDebug(TAG, "Gateway EIP Agent Request is not success");
                                if (callback != null)
                                    callback.onFailure(new Exception("Gateway EIP agent request failed"));
                            }
                            call.cancel();
                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
                            AppLogger.logDebug(TAG, "Gateway EIP Agent Request failed");
                            if (callback != null)
                                callback.onFailure(new Exception("Gateway EIP agent request failed"));
                            call.cancel();
                        }
                    },
                    false);
        } else {
            AppLogger.logDebug(TAG, "Any one of the following is null Server URL " + serverUrl + " ,Enterprise name " + name + " , Username " + username);
            if (callback != null)
                callback.onFailure(new Exception(action + " EIP agent request is not triggered"));
        }
    }
}
