/*
 * Chooses the best gateway from a redirection's node list. execute flattens the WAN addresses and
 * domains of every node into numbered host entries and hands them to OptimalHostSelector. It
 * receives the result back through the Listener methods this class implements. onHostSelected
 * compares the chosen host with the stored domain list and single domain, then reports it with its
 * average latency to the listener set by setCallback. Without that listener, execute only logs.
 */
package app.network;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.eltator.sase.models.entities.HostLatency;
import com.eltator.sase.models.entities.Node;
import com.eltator.sase.models.entities.Nodes;
import com.eltator.sase.models.entities.Redirection;
import com.eltator.sase.utils.AppLogger;

import java.util.HashMap;
import java.util.List;

public class OptimalGatewayDetection implements OptimalHostSelector.Listener {

    OptimalGatewayListener callback;
    List<String> myDomains;
    String myDomain;

    /**
     * Keys count up from 1 in visit order. Each WAN address is paired with every entry of the
     * node's domain list, or with its single domain when the list is missing or empty; nodes
     * without WAN addresses add nothing. Example: a node with 2 addresses and 3 domains yields
     * keys 1 to 6, and the next node starts at 7.
     */
    public static HashMap<Integer, HostLatency> buildHostLatencyMap(Nodes redirectionNodeList) {
        HashMap<Integer, HostLatency> hosts = new HashMap<>();
        List<Node> nodeList = redirectionNodeList.getNodeList();
        List<String> wanAddresses;

        int i = 1;

        for (Node node : nodeList) {
            if (node.getWanAddresses() != null) {
                wanAddresses = node.getWanAddresses().getWanAddressList();

                for (String wanIp : wanAddresses) {
                    if (node.getDomains() != null && !node.getDomains().getDomainList().isEmpty()) {
                        for (String domain : node.getDomains().getDomainList()) {
                            HostLatency hostLatency = new HostLatency();
                            hostLatency.setHost(domain);
                            hostLatency.setIp(wanIp);
                            hosts.put(i++, hostLatency);
                        }
                    } else {
                        HostLatency hostLatency = new HostLatency();
                        hostLatency.setHost(node.getDomain());
                        hostLatency.setIp(wanIp);
                        hosts.put(i++, hostLatency);
                    }
                }
            }
        }
        return hosts;
    }

    @Override
    public void onHostSelected(HostLatency selectedHost) {
        if (selectedHost != null) {
            String newDomain = selectedHost.getHost();
            AppLogger.debugAtLevel2("OptimalGatewayDetection", "Domain " + newDomain + " , MyDomain " + myDomain);

            // true when the selected host is one of the current domains
            boolean isSimilar = true;
            if (myDomains.isEmpty() || !myDomains.contains(newDomain)) {
                if (myDomain == null || !myDomain.equalsIgnoreCase(newDomain)) {
                    isSimilar = false;
                } else
                    AppLogger.debugAtLevel2("OptimalGatewayDetection", "Compare optimal gateway: " + newDomain + " my-domain: " + myDomain + " isSimilar: false");
            } else
                AppLogger.debugAtLevel2("OptimalGatewayDetection", "Compare optimal gateway: " + newDomain + " my-domain: " + myDomains.toString() + " isSimilar: false");

            // An empty host name falls back to the current domain, so the listener still receives
            // a domain to use.
            if (TextUtils.isEmpty(newDomain))
                newDomain = myDomain;

            callback.onResult(newDomain, isSimilar, selectedHost.getAvgLatency());
        } else {
            callback.onFailure(new Exception("ProcessOptimalGateway List Empty"));
        }
    }

    /**
     * The domain list and current domain are stored before selection starts because onHostSelected
     * reads them later. onStart is sent only when there are hosts to test; an empty host map or a
     * null redirection ends with onFailure.
     */
    public void execute(List<String> domains, String currentDomain, Redirection redirection) {
        AppLogger.debug("OptimalGatewayDetection", "OptimalGatewayDetection execute called");
        if (callback != null && redirection != null) {

            HashMap<Integer, HostLatency> nodeIps = buildHostLatencyMap(redirection.getNodes());
            myDomains = domains;
            myDomain = currentDomain;

            if (!nodeIps.isEmpty()) {

                AppLogger.debugAtLevel3("OptimalGatewayDetection", "Node Ips: " + new Gson().toJson(nodeIps));
                callback.onStart();

                OptimalHostSelector hostSelector = new OptimalHostSelector();
                hostSelector.setListener(this);

                hostSelector.selectBest(nodeIps);
            } else {
                callback.onFailure(new Exception("ProcessOptimalGateway List Empty"));
            }
        } else {
            AppLogger.debug("OptimalGatewayDetection", "Callback not set or Redirection object is null. Execution failed.");
            if (callback != null) {
                callback.onFailure(new Exception("Redirection object is null. Execution failed."));
            }
        }
    }

    public void setCallback(OptimalGatewayListener callback) {
        this.callback = callback;
    }

    /**
     * Errors from the selector are logged and passed on unchanged to the listener set by
     * setCallback.
     */
    @Override
    public void onFailure(Throwable throwable) {
        AppLogger.error("OptimalGatewayDetection", "Optimal host exception: " + throwable.getMessage());
        callback.onFailure(throwable);
    }

    @Override
    public void onStart() {
        AppLogger.debugAtLevel2("OptimalGatewayDetection", "Optimal host process started");
    }

    public interface OptimalGatewayListener {
        void onResult(String domain, boolean domainChanged, double latency);

        void onFailure(Throwable exception);

        void onStart();
    }

}
