/*
 * Measures latency to a chosen server and uploads it as a metrics report. submitMetrics starts a
 * background ping through MetricsCallback, which calls postMetrics with the measured value.
 * postMetrics builds the request with the tunnel address and device details and enqueues it. The
 * outcome goes to one static ResultListener.
 */
package app.network;

import android.os.Build;

import com.eltator.sase.apis.ConnectApi;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.GeneralUtils;
import com.eltator.sase.utils.MdmConfig;
import com.eltator.sase.utils.PingHelper;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Posts metrics information
 */

public class PostMetrics {
  /**
   * The field is static but set through an instance method, so the last setListener call on any
   * instance applies to every report.
   */
  static ResultListener listener;

  public static void submitMetrics(String userName, String deviceId, String optimalHost,
      boolean isFqdn, String clientMsgId) {
    AppLogger.debug("PostMetrics", "Is FQDN: " + isFqdn + " ServerUrl: " + optimalHost);

    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.submit(() -> measurePingLatency(userName, deviceId, optimalHost, isFqdn, clientMsgId));
    executor.shutdown();
  }

  private static void measurePingLatency(String userName, String deviceId, String optimalHost, boolean isFqdn,
      String clientMsgId) {
    PingHelper ping = new PingHelper();
    ping.setListener(new MetricsCallback(userName, deviceId, optimalHost, isFqdn, clientMsgId));
    // The ping target comes from replaceHostInUrl, while MetricsCallback keeps the unchanged
    // optimalHost as the upload's server.
    String hostIp = GeneralUtils.replaceHostInUrl(null, optimalHost, true);
    ping.ping(1, hostIp, 5);
  }

  static void postMetrics(String accountId, String deviceId, String optimalNode,
      double optimalHostAvgRTT, boolean isFqdn, String clientMsgId) {
    AppLogger.debug("PostMetrics", "Call post metric API request");
    // An empty account, device or server ends the call with only a log entry, and the listener is
    // not notified.
    if (accountId.isEmpty() || deviceId.isEmpty() || optimalNode.isEmpty()) {
      AppLogger.error("PostMetrics", "Cannot proceed to send Post metrics");
      return;
    }

    String tunnelIp = "";
    // When several interface names contain "tun", the last one iterated wins. When none do, an
    // empty string is sent.
    for (Map.Entry<String, String> entry : GeneralUtils.getPrivateIpMap().entrySet()) {
      if (entry.getKey().contains("tun")) {
        tunnelIp = entry.getValue();
      }
    }

    // The RTT is sent as its decimal string, so 23.5 becomes "23.5".
    Call<String> call = ApiServiceFactory.createService(ConnectApi.class, optimalNode, null, null)
        .metrics(accountId, deviceId, String.valueOf(optimalHostAvgRTT), tunnelIp,
            true, "Android", Build.VERSION.RELEASE,
            "7.5.16",
            GeneralUtils.prepareEapId(deviceId, accountId, isFqdn),
            clientMsgId, GeneralUtils.getDeviceModel(), MdmConfig.getMdmDeviceId());

    // A non-successful HTTP response and a transport failure both report false to the listener.
    ApiCallHelper.enqueue(call, 0, new Callback<String>() {
      @Override
      public void onResponse(Call<String> call, Response<String> response) {
        if (response.isSuccessful()) {
          AppLogger.debug("PostMetrics", "Posted metrics info successfully");
          if (listener != null) {
            listener.onResult(true);
          }
        } else {
          AppLogger.error("PostMetrics", "onResponse - Posting metrics failed");
          if (listener != null) {
            listener.onResult(false);
          }
        }
      }

      @Override
      public void onFailure(Call<String> call, Throwable t) {
        AppLogger.error("PostMetrics", "onFailure - Posting metrics failed");
        if (listener != null) {
          listener.onResult(false);
        }
      }
    }, false);
  }

  public void setListener(ResultListener listener) {
    this.listener = listener;
  }

  public interface ResultListener {
    void onResult(boolean result);
  }
}
