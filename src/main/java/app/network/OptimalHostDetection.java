/*
 * Resolves each host name to all of its addresses, passes them to an OptimalHostSelector for
 * pinging, and reports the lowest-latency host that answered to a DetectionListener. execute
 * checks its input, signals onStart and runs DNS resolution on a single background thread. The
 * selector later calls back onLatencies or onFailure from its timer thread. hostLatencies is the
 * shared state: resolveHosts fills it and onLatencies updates and reads it. setListener must be
 * called before execute, otherwise execute only logs and returns.
 */
package app.network;

import com.google.gson.Gson;
import com.eltator.sase.models.entities.HostLatency;
import com.eltator.sase.models.entities.Hosts;
import com.eltator.sase.utils.AppLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Detects the optimal host based on ping latency
 */

public class OptimalHostDetection implements OptimalHostSelector.Listener{

  DetectionListener listener;
  /**
   * Keys run from 1 upward with one entry per resolved address, so a host with two addresses takes
   * two keys. The selector reports its latencies under these same keys.
   */
  HashMap<Integer, HostLatency> hostLatencies = new HashMap<>();

  private void resolveHosts(List<String> hostList) {
    int key = 1;

    for (String host : hostList) {
      try {
        for (InetAddress address : InetAddress.getAllByName(host)) {
          HostLatency obj = new HostLatency();
          obj.setIp(address.getHostAddress());
          obj.setHost(host);
          hostLatencies.put(key, obj);
          AppLogger.debugAtLevel3("OptimalHostDetection", "Dns IP: " + address.getHostAddress() + ", Host: " + host);
          key++;
        }
      } catch (UnknownHostException e) {
        // A host that fails to resolve reports a failure, but the loop carries on with the
        // remaining hosts. The listener can therefore receive onFailure and later onOptimalHost in
        // the same run.
        listener.onFailure(e);
      }
    }

    // If no address resolved, the selector is never started and no result is reported beyond any
    // earlier failures.
    if (!hostLatencies.isEmpty()) {
      OptimalHostSelector optimalHostSelector = new OptimalHostSelector();
      optimalHostSelector.setListener(this);
      optimalHostSelector.selectBest(hostLatencies);
    }
  }

  @Override
  public void onLatencies(ConcurrentHashMap<Integer, Double> latencies) {
    if (hostLatencies.isEmpty() || latencies.isEmpty()) {
      listener.onFailure(new Exception("List Empty"));
      return;
    }

    List<HostLatency> respondedHosts = new ArrayList<>();
    for (int key : latencies.keySet()) {
      HostLatency object = hostLatencies.get(key);
      if (object != null) {
        object.setAvgLatency(latencies.get(key));
        respondedHosts.add(object);
      }
      hostLatencies.put(key, object);
    }

    // The listener gets this full list, with entries that have no average sorted last by
    // nullsLast. respondedHosts holds only keys the selector reported, and the selector has
    // already removed zero (failed) latencies.
    List<HostLatency> hostLatencyResponses = new ArrayList<>(hostLatencies.values());
    // Sorted ascending, so index 0 has the lowest RTT. Only hosts that answered the ping, not
    // onHostSelected, decide the reported host.
    hostLatencyResponses.sort(Comparator.comparing(HostLatency::getAvgLatency,
        Comparator.nullsLast(Comparator.naturalOrder())));
    respondedHosts.sort(Comparator.comparing(HostLatency::getAvgLatency));
    AppLogger.debugAtLevel3("OptimalHostDetection", "hostLatencyResponses: " + new Gson().toJson(hostLatencyResponses));

    // Index 0 holds the lowest RTT. For example, latencies {1: 42.0, 2: 18.5} make key 2's host
    // the one reported, with 18.5. Both lists share the same objects, so the validated flag also
    // shows in the list the listener receives.
    HostLatency hostLatencyResponse = respondedHosts.isEmpty() ? null : respondedHosts.get(0);
    if (hostLatencyResponse != null) {
      String optimalHost = hostLatencyResponse.getHost();
      double optimalHostAvgRTT = hostLatencyResponse.getAvgLatency();
      hostLatencyResponse.setHostValidated(true);
      AppLogger.debugAtLevel2("OptimalHostDetection", "Final OptimalHost: " + optimalHost + ", optimalHostAvgRTT " + optimalHostAvgRTT);
      listener.onOptimalHost(hostLatencyResponses, optimalHost, optimalHostAvgRTT);
    } else {
      listener.onFailure(new Exception("List Empty"));
    }
  }

  public void execute(Hosts hosts) {
    AppLogger.debug("OptimalHostDetection", "OptimalHostDetection execute called");

    // Stops when the listener is missing, hosts is null or the host list is empty. A failure is
    // reported only when a listener exists to receive it.
    if (listener == null || (hosts == null || hosts.getHostList().isEmpty())) {
      AppLogger.error("OptimalHostDetection", "Callback not set or Redirection object is null. Execution failed.");
      if (listener != null) {
        listener.onFailure(new Exception("Redirection object is null. Execution failed."));
      }

      return;
    }

    listener.onStart();
    List<String> hostIpList = hosts.getHostList();
    // DNS lookups block, so they run off the caller's thread. shutdown lets the submitted task
    // finish and then releases the thread.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.submit(() -> resolveHosts(hostIpList));
    executor.shutdown();
  }

  public void setListener(DetectionListener listener) {
    this.listener = listener;
  }

  @Override
  public void onFailure(Throwable error) {
    AppLogger.error("OptimalHostDetection", "Optimal host exception: " + error.getMessage());
    listener.onFailure(error);
  }

  /**
   * Only logged, because the DetectionListener already received onStart from execute.
   */
  @Override
  public void onStart() {
    AppLogger.debugAtLevel2("OptimalHostDetection", "Optimal host process started");
  }

  /**
   * Implementing onStart is optional. onOptimalHost receives the full sorted list, the chosen host
   * name and its average RTT.
   */
  public interface DetectionListener {
    default void onStart() {
    }

    void onOptimalHost(List<HostLatency> hostLatencies, String optimalHost, double optimalHostAvgRTT);

    void onFailure(Throwable error);
  }
}
