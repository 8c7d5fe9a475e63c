/*
 * Turns a ping result into a metrics upload. A measured value is sent on to
 * PostMetrics.postMetrics together with the stored account, device, server and client fields,
 * while an error message is only logged.
 */
package app.network;

import com.eltator.sase.utils.AppLogger;

import app.callback.StatusListener;

class MetricsCallback implements StatusListener {
  final String userId;
  final String deviceId;
  final String serverUrl;
  final boolean isFqdn;
  final String extraInfo;

  MetricsCallback(String userId, String deviceId, String serverUrl, boolean isFqdn,
      String extraInfo) {
    this.userId = userId;
    this.deviceId = deviceId;
    this.serverUrl = serverUrl;
    this.isFqdn = isFqdn;
    this.extraInfo = extraInfo;
  }

  @Override
  public void onMessage(int code, String message) {
    AppLogger.error("PostMetrics", "onFailure called " + message);
  }

  @Override
  public void onValue(int code, double value) {
    // The code argument is ignored here, and the measured value is passed on as the average RTT.
    PostMetrics.postMetrics(userId, deviceId, serverUrl, value, isFqdn, extraInfo);
  }
}
