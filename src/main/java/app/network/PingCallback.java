/*
 * Records one host's ping outcome in the selector's shared latency map, under the key the ping was
 * started with. An error message stores 0.0 as a failure marker, which the selector later removes.
 * A measured value is stored in the map, copied into the matching HostLatency, and sets the
 * selector's resultFound flag.
 */
package app.network;

import com.eltator.sase.models.entities.HostLatency;
import com.eltator.sase.utils.AppLogger;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import app.callback.StatusListener;

class PingCallback implements StatusListener {
  final OptimalHostSelector outer;
  final ConcurrentHashMap latencies;
  final HashMap hostMap;

  PingCallback(OptimalHostSelector outer, ConcurrentHashMap latencies, HashMap hostMap) {
    this.outer = outer;
    this.latencies = latencies;
    this.hostMap = hostMap;
  }

  @Override
  public void onMessage(int code, String message) {
    // The 0.0 entry still counts toward completion, so a failed host does not hold up the
    // selector's timer.
    latencies.put(code, 0.0);

    HostLatency object = (HostLatency) hostMap.get(code);

    if (object != null) {
      AppLogger.errorAtLevel3("OptimalHost", "Key: " + code + " Domain: " + object.getHost() + " Error: " + message + " Size: " + latencies.size());
    }
  }

  @Override
  public void onValue(int code, double value) {
    latencies.put(code, value);
    outer.resultFound = true;

    HostLatency object = (HostLatency) hostMap.get(code);
    if (object != null) {
      // The object is the one held in OptimalHostDetection's map, so the average is already set
      // there before onLatencies runs.
      object.setAvgLatency(value);
      AppLogger.debugAtLevel3("OptimalHost", "Key: " + code + " Domain: " + object.getHost() + " AvgLatency: " + value + " Size: " + latencies.size() + " Node Size: " + hostMap.size());
    }
  }
}
