/*
 * Pings every entry of a key-to-host map in parallel. Once every key has a result, it passes the
 * nonzero latencies and the lowest-latency host to a Listener. Ping workers report through
 * PingCallback into a shared ConcurrentHashMap of key to average RTT, where 0.0 marks a failed
 * ping. A Timer polls that map every 500 ms after a 100 ms delay and chooses between success,
 * giving up and waiting. setListener must be called before selectBest.
 */
package app.network;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.eltator.sase.models.entities.HostLatency;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.PingHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Finds the host with the lowest latency (avgRTT) based on ping response
 */

public class OptimalHostSelector {

  Listener listener;
  /**
   * PingCallback sets this to true when any ping returns a measured value.
   */
  boolean resultFound = false;

  public void selectBest(HashMap<Integer, HostLatency> hostMap) {
    if (listener == null || hostMap.isEmpty()) {
      AppLogger.debug("OptimalHost", "Callback not set or object is null. Execution failed.");
      if (listener != null) {
        listener.onFailure(new Exception("Object is null. Execution failed."));
      }

      return;
    }

    ConcurrentHashMap<Integer, Double> latencies = new ConcurrentHashMap<>();
    AppLogger.debug("OptimalHost", "Host List: " + new Gson().toJson(hostMap));
    listener.onStart();

    // Uses one thread per entry so that all pings run at the same time. shutdown at the end lets
    // them finish while accepting no new work.
    ExecutorService executor = Executors.newFixedThreadPool(hostMap.size());

    // Each task pings under its own map key, so the keys in latencies match the keys in hostMap.
    hostMap.keySet().forEach(key -> executor.submit(() -> pingHost(latencies, hostMap, hostMap.get(key), key)));

    // Checks the last latencies list size continuously until it gets all ping result and select optimal host
    int[] attempts = {0};
    // Single-element arrays let the anonymous TimerTask change these counters, since captured
    // locals must be effectively final.
    int[] lastSize = {0};
    Timer timer;
    (timer = new Timer()).schedule(new TimerTask() {
      @Override
      public void run() {
        // Twenty ticks at 500 ms is about 10 seconds with no new result. Ticks before the first
        // result arrives also count.
        if (attempts[0] == 20) { // gives up after 20 checks without new results
          listener.onFailure(new Throwable("Optimal host failed"));
          timer.cancel();
          return;
        }
        // The attempt counter resets each time the result count grows and goes up on every tick
        // where it does not.
        if (latencies.size() != 0) {
          if (lastSize[0] == latencies.size()) {
            attempts[0] += 1;
          } else if (lastSize[0] < latencies.size()) {
            //if current latencies size is greater than prev. size
            lastSize[0] = latencies.size();
            attempts[0] = 0;
          }
        } else {
          attempts[0] += 1;
        }

        AppLogger.debugAtLevel3("OptimalHost", "Count: " + attempts[0] + " lastListSize: " + lastSize[0]);

        // Completion is judged by count, so every key must hold either a latency or a 0.0 failure
        // marker. Example: results {1: 30.0, 2: 0.0, 3: 12.0} drop key 2, onLatencies receives
        // keys 1 and 3, and key 3 is selected at 12.0.
        if (latencies.size() == hostMap.size()) {
          AppLogger.debugAtLevel2("OptimalHost", "All ping test is completed");
          // Removing failed pings stops 0.0 from winning the minimum.
          latencies.entrySet().removeIf(its -> its.getValue().equals(0.0));
          if (latencies.size() > 0) {
            listener.onLatencies(latencies);

            // Compare by value
            Map.Entry<Integer, Double> lowestEntry = Collections.min(latencies.entrySet(), Map.Entry.comparingByValue());
            HostLatency optimalHost = hostMap.get(lowestEntry.getKey());
            if (optimalHost != null) {
              listener.onHostSelected(optimalHost);
            } else {
              listener.onFailure(new Throwable("Optimal host failed"));
            }
          } else {
            listener.onFailure(new Throwable("Optimal host failed"));
          }

          // Cancelling stops further ticks, so no later check can report a second result.
          timer.cancel();
        }
      }
    }, 100, 500);

    executor.shutdown();
  }

  private void pingHost(
      ConcurrentHashMap<Integer, Double> latencies,
      HashMap<Integer, HostLatency> hostLatencies,
      HostLatency hostLatency, int key) {
    PingHelper ping = new PingHelper();
    ping.setListener(new PingCallback(this, latencies, hostLatencies));

    // An entry without an IP produces no result, so latencies never reaches the map size and the
    // timer's give-up path reports failure.
    if (hostLatency != null && !TextUtils.isEmpty(hostLatency.getIp())) {
      ping.ping(key, hostLatency.getIp(), 4);
    } else {
      AppLogger.error("OptimalHost", "Node ip is empty or null");
    }
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  /**
   * onHostSelected and onLatencies are optional. On success both are called, with onLatencies
   * first.
   */
  public interface Listener {
    void onStart();

    default void onHostSelected(HostLatency hostLatency) {
    }

    default void onLatencies(ConcurrentHashMap<Integer, Double> latencies) {
    }

    void onFailure(Throwable error);
  }
}
