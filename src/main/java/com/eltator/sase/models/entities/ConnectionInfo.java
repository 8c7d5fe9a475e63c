package com.eltator.sase.models.entities;

import com.eltator.sase.models.responses.TunnelResponse;

import lombok.Getter;
import lombok.Setter;

/**
 * The connection in use or last used: enterprise, user, gateway or group, tunnel reply and
 * timers. Stored as Gson JSON by ConnectionDao (e.g. under pref_current_connection_info).
 */
@Getter
public class ConnectionInfo {

    @Setter
    private String enterpriseName;

    @Setter
    private String username;

    @Setter
    private String password;

    /**
     * Host or URL the tunnel logs in to.
     */
    @Setter
    private String connectUrl;

    /**
     * Pre-login UUID the server handed out.
     */
    @Setter
    private String uuid;

    @Setter
    private String vpnProfileUuid;

    /**
     * The enterprise's version text.
     */
    @Setter
    private String apiVersion;

    @Setter
    private Gateway gateway;

    @Setter
    private boolean grouped;

    @Setter
    private GroupedGateway groupedGateway;

    @Setter
    private String groupOrGatewayName;

    @Setter
    private String gatewayFqdn;

    @Setter
    private String gatewayIp;

    @Setter
    private TunnelResponse tunnelResponse;

    @Setter
    private boolean fqdn;

    private boolean retriggered;

    @Setter
    private boolean trustedNetwork;

    /**
     * Chronometer base (SystemClock.elapsedRealtime) when the tunnel came up.
     */
    @Setter
    private long startTime;

    /**
     * Index into the gateway's tunnel order items.
     */
    private int currentTunnelOrder;

    /**
     * Epoch milliseconds.
     */
    @Setter
    private long keepAliveStartTime;

    /**
     * Epoch milliseconds.
     */
    @Setter
    private long disconnectIntervalStartTime;

    /**
     * Epoch milliseconds.
     */
    @Setter
    private long restrictModeStartTime;

    /**
     * Minutes.
     */
    @Setter
    private long eipPostureInterval;

    /**
     * Minutes.
     */
    @Setter
    private long metricInterval;

    @Setter
    private boolean probedDomain;
}
