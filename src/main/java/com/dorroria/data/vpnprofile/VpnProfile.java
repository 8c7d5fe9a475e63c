package com.dorroria.data.vpnprofile;

import android.text.TextUtils;

import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

/**
 * One VPN profile as kept by h3.VpnProfileStore: a gateway with its IKE/ESP settings, DNS,
 * routes and per-app rules. Password and port are per connection: SslVpnService fills them from
 * the start intent and they are not stored. Search domains, DNS servers, routes and selected apps
 * are space-separated lists. MTU, subnets and certificate aliases are read by SslVpnService but no
 * caller sets them, so they stay null (defaults).
 */
public class VpnProfile {

    /**
     * How the selected apps are treated. getValue is the stored number; 0 means no app rules.
     */
    public enum SelectedAppsHandling {
        SELECTED_APPS_DISABLE(0),
        SELECTED_APPS_EXCLUDE(1),
        SELECTED_APPS_ONLY(2);

        private final Integer value;

        SelectedAppsHandling(int value) {
            this.value = value;
        }

        public Integer getValue() {
            return value;
        }
    }

    private UUID uuid;
    private String name, gateway, remoteId, localId, username, password;
    private int port;
    private VpnType vpnType;
    private String ikeProposal, espProposal;
    private int ikeLifetime, ipsecLifetime;
    private String searchDomains, dnsServers, routes;
    private Integer splitTunneling;
    private Integer mtu;
    private String includedSubnets, excludedSubnets, certificateAlias, userCertificateAlias;
    private final SortedSet<String> selectedApps = new TreeSet<>();
    private SelectedAppsHandling selectedAppsHandling = SelectedAppsHandling.SELECTED_APPS_DISABLE;

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    // Second spellings used by other callers, one value each.
    public UUID getUuid() { return getUUID(); }
    public void setUuid(UUID uuid) { setUUID(uuid); }
    public void setIpsecProposal(String proposal) { setEspProposal(proposal); }
    public void setRoutePrefixes(String routes) { setRoutes(routes); }
    public void setFlags(Integer flags) { setSplitTunneling(flags); }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public VpnType getVpnType() {
        return vpnType;
    }

    public void setVpnType(VpnType vpnType) {
        this.vpnType = vpnType;
    }

    public String getIkeProposal() {
        return ikeProposal;
    }

    public void setIkeProposal(String ikeProposal) {
        this.ikeProposal = ikeProposal;
    }

    public String getEspProposal() {
        return espProposal;
    }

    public void setEspProposal(String espProposal) {
        this.espProposal = espProposal;
    }

    public int getIkeLifetime() {
        return ikeLifetime;
    }

    public void setIkeLifetime(int ikeLifetime) {
        this.ikeLifetime = ikeLifetime;
    }

    public int getIpsecLifetime() {
        return ipsecLifetime;
    }

    public void setIpsecLifetime(int ipsecLifetime) {
        this.ipsecLifetime = ipsecLifetime;
    }

    public String getSearchDomains() {
        return searchDomains;
    }

    public void setSearchDomains(String searchDomains) {
        this.searchDomains = searchDomains;
    }

    public String getDnsServers() {
        return dnsServers;
    }

    public void setDnsServers(String dnsServers) {
        this.dnsServers = dnsServers;
    }

    public String getRoutes() {
        return routes;
    }

    public void setRoutes(String routes) {
        this.routes = routes;
    }

    /**
     * Bit 1 sends all IPv4 traffic into the tunnel, bit 2 all IPv6 traffic; 3 is full tunnel and
     * null split tunnel.
     */
    public Integer getSplitTunneling() {
        return splitTunneling;
    }

    public void setSplitTunneling(Integer splitTunneling) {
        this.splitTunneling = splitTunneling;
    }

    public Integer getMtu() {
        return mtu;
    }

    public String getIncludedSubnets() {
        return includedSubnets;
    }

    public String getExcludedSubnets() {
        return excludedSubnets;
    }

    public String getCertificateAlias() {
        return certificateAlias;
    }

    public String getUserCertificateAlias() {
        return userCertificateAlias;
    }

    /**
     * The profile's own set: SslVpnService edits it in place while building the interface.
     */
    public SortedSet<String> getSelectedApps() {
        return selectedApps;
    }

    /**
     * Replaces the set with the space-separated package names; null or empty clears it.
     */
    public void setSelectedApps(String apps) {
        selectedApps.clear();
        if (!TextUtils.isEmpty(apps)) {
            for (String app : apps.trim().split("\\s+")) {
                selectedApps.add(app);
            }
        }
    }

    public SelectedAppsHandling getSelectedAppsHandling() {
        return selectedAppsHandling;
    }

    public void setSelectedAppsHandling(SelectedAppsHandling selectedAppsHandling) {
        this.selectedAppsHandling = selectedAppsHandling;
    }
}
