/*
 * Asks the gateway whether the device is on a trusted network and passes the answer to a listener.
 * discover builds a ConnectApi service without credentials and enqueues the discover call. A
 * successful XML reply goes to handleCapabilities, which stores the reported ISP and public IP on
 * the enterprise, updates the profile credentials and reports the trusted flag with the
 * capabilities. Every listener call checks for null, so setListener is optional, but it must come
 * before discover for any result to be seen.
 */
package app.network;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.verizon.trustedconnection.R;
import com.eltator.sase.SaseApplication;
import com.eltator.sase.apis.ConnectApi;
import com.eltator.sase.models.entities.Capabilities;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.responses.GeneralResponse;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.GeneralUtils;
import com.eltator.sase.utils.MdmConfig;
import com.eltator.sase.utils.NetworkUtils;
import com.eltator.sase.utils.PreferenceStore;

import callbacks.ApiCallback;
import app.connection.dao.EnterpriseDao;
import app.connection.dao.VpnProfileDao;
import h3.VpnProfileStore;

import retrofit2.Call;
import retrofit2.Response;

public class TrustedNetworkDetector {
    Context context;
    VpnProfileStore session;
    PreferenceStore preferences = SaseApplication.getPreferenceStore();

    TrustedNetworkListener listener;

    public TrustedNetworkDetector(Context context) {
        this.context = context;
        // The VPN manager is initialised only when no VPN is connected; session then holds
        // whatever manager SaseApplication returns.
        if (!SaseApplication.isVpnConnected())
            SaseApplication.initVpnManager();
        session =  SaseApplication.getVpnManager();
    }

    private Enterprise fetchEnterprise(String name) {
        EnterpriseDao dao = new EnterpriseDao(context);
        return dao.getEnterprise(name);
    }

    private void handleCapabilities(String response, ConnectionInfo connectionDetails) {
        GeneralResponse generalResponse = GeneralUtils.parseXml(response, GeneralResponse.class);
        if (generalResponse != null) {
            if (generalResponse.getCapabilities() != null) {
                Enterprise enterprise = fetchEnterprise(connectionDetails.getEnterpriseName());
                // The enterprise is saved only when the reply carried a non-empty ISP or public
                // IP, so nothing is written when neither changed.
                boolean isUpdateEnterprise = false;
                if (!TextUtils.isEmpty(generalResponse.getCapabilities().getIsp())) {
                    enterprise.setIsp(generalResponse.getCapabilities().getIsp());
                    isUpdateEnterprise = true;
                }
                if (!TextUtils.isEmpty(generalResponse.getCapabilities().getPublicIpAddress())) {
                    enterprise.setPublicIp(generalResponse.getCapabilities().getPublicIpAddress());
                    isUpdateEnterprise = true;
                }
                if (isUpdateEnterprise) {
                    EnterpriseDao dao = new EnterpriseDao(context);
                    dao.saveEnterprise(enterprise);
                }
                boolean isFqdn = GeneralUtils.isFqdnIdentity(generalResponse.getCapabilities().getPreferredIKEIDType());
                AppLogger.debug("TrustedNetworkDetection", "Is FQDN: " + isFqdn);
                boolean eipSupported = generalResponse.getCapabilities().isEipSupport();
                VpnProfileDao profileDao = new VpnProfileDao(context);
                // Credentials are updated before the listener runs, so listeners find the profile
                // already set for FQDN or non-FQDN identity.
                profileDao.updateProfileCredentials(connectionDetails, isFqdn);
                // Both branches give the listener isOnTrustedNetwork as the trusted flag; the
                // first branch only adds a debug log.
                if (generalResponse.isOnTrustedNetwork() && listener != null) {
                    AppLogger.debug("TrustedNetworkDetection", "Trusted Network");
                    listener.onDetectionResult(generalResponse.isOnTrustedNetwork(), isFqdn, generalResponse.getCapabilities(), eipSupported);
                } else {
                    if (listener != null)
                        listener.onDetectionResult(false, isFqdn, generalResponse.getCapabilities(), eipSupported);
                }
            } else {
                AppLogger.error("TrustedNetworkDetection", "generalResponse is NULL");
                if (listener != null)
                    listener.onFailure(new Exception(context.getString(R.string.failed_to_connect)));
            }
        } else {
            AppLogger.error("TrustedNetworkDetection", "generalResponse is NULL");
            if (listener != null)
                listener.onFailure(new Exception(context.getString(R.string.failed_to_connect)));
        }
    }


    public void discover(ConnectionInfo connectionInfo) {
        if (listener != null)
            listener.onStart();
        // A stored private_ip preference takes priority; only when it is empty is the address
        // worked out from the current network type.
        String localIpAddress = preferences.getString("private_ip", "");
        if (TextUtils.isEmpty(localIpAddress)) {
            localIpAddress = GeneralUtils.getLocalIpAddress(NetworkUtils.getNetworkTypeId(context));
        }

        boolean bOnDemand = preferences.getBoolean("pref_on_connection", false);

        String connectUrl = connectionInfo.getConnectUrl();
        // The grouped gateway host replaces the connect URL only when the on-demand preference is
        // off and the connection is not retriggered. For example, a grouped connection with a
        // gateway host, the preference false and a first trigger uses the gateway host.
        if (connectionInfo.isGrouped() && connectionInfo.getGroupedGateway() != null && !TextUtils.isEmpty(connectionInfo.getGroupedGateway().getHost())) {
            if (!bOnDemand && !connectionInfo.isRetriggered()) {
                connectUrl = connectionInfo.getGroupedGateway().getHost();
            }
        }
        ConnectApi api = ApiServiceFactory.createService(ConnectApi.class, connectUrl, null, null);

        ApiCallback<String> callback = new ApiCallback<String>() {
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                AppLogger.error("TrustedNetworkDetection", "onFailure: " + t.getMessage());
                if (listener != null)
                    listener.onFailure(t);
                // Both callback paths cancel the call once the outcome has been delivered.
                call.cancel();
            }

            @Override
            public void onResponse(Call<String> call, Response<String> response, String errorBody) {
                if (response.isSuccessful()) {
                    handleCapabilities(response.body(), connectionInfo);
                } else {
                    // A 503 gets a fixed message so callers can recognise gateway maintenance.
                    // Other failures use the XML message from the error body, or fall back to
                    // failed_to_connect.
                    if (response.code() == 503) {
                        AppLogger.debug("TrustedNetworkDetection", "VPN: Discover: 503: Gateway under maintenance");
                        if (listener != null)
                            listener.onFailure(new Throwable("503 HTTP_UNAVAILABLE"));
                    } else {
                        String message = context.getString(R.string.failed_to_connect);
                        if (errorBody != null) {
                            GeneralResponse generalResponse = GeneralUtils.parseXml(errorBody, GeneralResponse.class);
                            if (generalResponse != null && !TextUtils.isEmpty(generalResponse.getMessage())) {
                                message = generalResponse.getMessage();
                            }
                        }
                        AppLogger.debug("TrustedNetworkDetection", "VPN: onResponse: " + response.code() + "Message - " + message);
                        if (listener != null)
                            listener.onFailure(new Exception(message));
                    }
                }
                call.cancel();
            }
        };
        ApiCallHelper.enqueueWithListener(
                api.discover(connectionInfo.getEnterpriseName(), connectionInfo.getUsername(), "Android", Build.VERSION.RELEASE, "7.5.16", localIpAddress, true, GeneralUtils.parseIntRoundDown(connectionInfo.getApiVersion()), MdmConfig.getMdmDeviceId()),
                0,
                callback,
                false
        );

    }

    public void setListener(TrustedNetworkListener listener) {
        this.listener = listener;
    }

    /**
     * Only onStart and onFailure must be implemented, since onDetectionResult has an empty
     * default. onStart fires before the request is built.
     */
    public interface TrustedNetworkListener {
        void onStart();

        default void onDetectionResult(boolean isTrusted, boolean isFqdnIdentity, Capabilities capabilities, boolean isEipSupported) {
        }

        void onFailure(Throwable throwable);

    }
}
