/*
 * Runs one optimal-gateway probe. probe first reports onStart, then sends a discover_gateway
 * request carrying the connection's enterprise, user, probe count, last saved location and device
 * ID. A 200 answer with a body is parsed into a tunnel response and a general response. The tunnel
 * response's redirection and the current host go to an OptimalGatewayDetection, whose result or
 * failure is forwarded to the ProbeCallback. probe calls the callback on its very first line, so
 * setCallback must be called before it.
 */
package app.network;

import com.eltator.sase.SaseApplication;
import com.eltator.sase.apis.ConnectApi;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.responses.GeneralResponse;
import com.eltator.sase.models.responses.TunnelResponse;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.GeneralUtils;
import com.eltator.sase.utils.MdmConfig;
import com.eltator.sase.utils.PreferenceStore;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One optimal-gateway probe: asks the connected gateway (action=discover_gateway) for the
 * candidate nodes, pings them through OptimalGatewayDetection and reports the lowest-delay
 * domain. A 204 answer (nothing to probe) is reported as a failure whose message holds "204".
 */
public class GatewayProber {
    private static final String TAG = "GatewayProber";
    private ProbeCallback callback;

    public void setCallback(ProbeCallback callback) {
        this.callback = callback;
    }

    public void probe(ConnectionInfo connectionInfo, long probeCount) {
        callback.onStart();
        PreferenceStore prefs = SaseApplication.getPreferenceStore();
        // The service gets no user name here (both trailing arguments are null), unlike prelogin,
        // which passes one; a missing lat or LONG preference is sent as an empty string.
        Call<String> call = ApiServiceFactory.createService(ConnectApi.class, connectionInfo.getConnectUrl(), null, null)
                .discoverGateway(connectionInfo.getEnterpriseName(), connectionInfo.getUsername(),
                        String.valueOf(probeCount), prefs.getString("lat", ""), prefs.getString("LONG", ""),
                        MdmConfig.getMdmDeviceId());
        ApiCallHelper.enqueue(call, 0, new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // A missing body fails just like any code other than 200, so the message carries
                // the code, e.g. a 204 gives "Probe answered 204".
                if (response.code() != 200 || response.body() == null) {
                    callback.onFailure(new Exception("Probe answered " + response.code()));
                    return;
                }
                // The same XML text is parsed twice: TunnelResponse supplies the redirection
                // handed to detection, and GeneralResponse is passed unchanged to onProbeResult.
                TunnelResponse tunnelResponse = GeneralUtils.parseXml(response.body(), TunnelResponse.class);
                GeneralResponse generalResponse = GeneralUtils.parseXml(response.body(), GeneralResponse.class);
                // The host of the connect URL in use, given to detection alongside the candidates.
                String currentHost = GeneralUtils.replaceHostInUrl(null, connectionInfo.getConnectUrl(), true);
                OptimalGatewayDetection detection = new OptimalGatewayDetection();
                detection.setCallback(new OptimalGatewayDetection.OptimalGatewayListener() {
                    @Override
                    public void onResult(String domain, boolean isSimilar, double latency) {
                        AppLogger.debug(TAG, "Lowest delay: " + domain + " " + latency + " ms, similar: " + isSimilar);
                        // Every result from this path is reported with isRetriggered true.
                        callback.onProbeResult(domain, generalResponse, true, isSimilar);
                    }

                    @Override
                    public void onFailure(Throwable exception) {
                        callback.onFailure(exception);
                    }

                    @Override
                    public void onStart() {
                    }
                });
                // A body that does not parse as a TunnelResponse is passed on as a null
                // redirection rather than failing here.
                detection.execute(new ArrayList<>(), currentHost,
                        tunnelResponse == null ? null : tunnelResponse.getRedirection());
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Transport failures reach the callback unmapped.
                callback.onFailure(t);
            }
        }, false);
    }

    /**
     * Probe events. isRetriggered marks a result of a completed probe run; isSimilar that the
     * lowest-delay domain is the one already in use.
     */
    public interface ProbeCallback {
        void onStart();

        void onNextProbe(long nextProbe);

        void onProbeResult(String lowestDelayGateway, GeneralResponse generalResponse, boolean isRetriggered, boolean isSimilar);

        void onFailure(Throwable throwable);
    }
}
