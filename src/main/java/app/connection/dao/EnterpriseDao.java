/*
 * Stores, looks up and edits enterprise VPN configurations and keeps three stores in step: the
 * preference store, the VPN profile store and the saved connection infos. The preference store
 * holds each enterprise as one Gson JSON string under a key made from a resource prefix and the
 * enterprise name, plus a JSON array of all enterprise names. Editing methods load a fresh copy
 * with getEnterprise, find a gateway by name or UUID, write the whole enterprise back with
 * saveEnterprise, and then rebuild the VpnProfile whose UUID equals the gateway's UUID. Connection
 * infos saved under "pref_current_connection_info" and "pref_default_connection_info" through
 * ConnectionDao are patched or cleared when the gateway or enterprise they point at changes. Other
 * methods pick gateways by host, domain, name or priority, build priority-ordered gateway groups,
 * read tunnel-order progress from a ConnectionInfo, and stop background services when an
 * enterprise or gateway is removed.
 */
package app.connection.dao;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.dorroria.data.vpnprofile.VpnProfile;
import com.dorroria.data.vpnprofile.VpnType;
import com.verizon.trustedconnection.R;
import com.eltator.sase.SaseApplication;
import com.eltator.sase.enums.FailMode;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.DomainNameServer;
import com.eltator.sase.models.entities.DomainNameServers;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.entities.Gateway;
import com.eltator.sase.models.entities.Group;
import com.eltator.sase.models.entities.GroupedGateway;
import com.eltator.sase.models.entities.Route;
import com.eltator.sase.models.entities.Routes;
import com.eltator.sase.models.entities.TrafficSteering;
import com.eltator.sase.models.entities.TunnelOrder;
import com.eltator.sase.models.entities.TunnelOrderItem;
import com.eltator.sase.services.DisconnectHandlerService;
import com.eltator.sase.services.FailOverrideHandlerService;
import com.eltator.sase.services.KeepAliveService;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.PreferenceStore;
import com.eltator.sase.utils.EnterpriseResponseHandler;
import com.eltator.sase.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.strongswan.android.utils.CertificateUtils;

import h3.VpnProfileStore;

/**
 * Every instance reads and writes the same preference store. Each method reloads from that store
 * rather than caching enterprises, so changes made through one instance are seen by another on its
 * next read.
 */
public class EnterpriseDao {
    Context context;
    SaseApplication application;
    /**
     * Static, yet assigned in the constructor, so the last constructed instance sets the store
     * that all instances share.
     */
    static PreferenceStore preferences;
    VpnProfileStore profileRepository;

    /**
     * The VPN manager is initialised only when no VPN is connected, so an active tunnel keeps its
     * manager. The profile store is then taken from the application in either case.
     */
    public EnterpriseDao(Context context) {
        this.preferences = SaseApplication.getPreferenceStore();
        this.context = context;
        this.application = SaseApplication.getInstance();

        if (!SaseApplication.isVpnConnected()) {
            SaseApplication.initVpnManager();
        }
        profileRepository = SaseApplication.getVpnManager();
    }

    /**
     * A non-empty host list takes priority, and then the single host field is not consulted even
     * when no list entry matches. Matching ignores case, and the gateway passed in is returned as
     * is or null is returned.
     */
    private Gateway matchGatewayHost(Gateway gateway, String domainUrl) {
        if (gateway.getHosts() != null && gateway.getHosts().getHostList() != null && !gateway.getHosts().getHostList().isEmpty()) {
            AppLogger.debugAtLevel2("EnterpriseDao", "Host as Array List: ");

            for (String host : gateway.getHosts().getHostList()) {
                AppLogger.debugAtLevel2("EnterpriseDao", "Host: " + host + " Domain: " + domainUrl);
                if (host.equalsIgnoreCase(domainUrl)) {
                    AppLogger.debugAtLevel2("EnterpriseDao", "Host matched: " + host);
                    return gateway;
                }
            }
        } else if (gateway.getHost() != null) {
            AppLogger.debugAtLevel3("EnterpriseDao", "Host as String: ");

            if (gateway.getHost().equalsIgnoreCase(domainUrl)) {
                AppLogger.debugAtLevel3("EnterpriseDao", "Host matched: " + gateway.getHost());
                return gateway;
            }
        }

        return null;
    }

    /**
     * Builds a new list and leaves the input unchanged; non-standby gateways keep their relative
     * order.
     */
    public static List<Gateway> withoutHotStandby(List<Gateway> itemlist) {
        List<Gateway> list = new ArrayList<>();

        for (Gateway gateway : itemlist) {
            if (!gateway.isHotStandby()) {
                list.add(gateway);
            }
        }
        return list;
    }

    /**
     * Returns the position of the first group whose name equals the given one, ignoring case, or
     * -1 when none matches or the list is empty.
     */
    private int indexOfGroup(String name, List<GroupedGateway> list) {
        int index = 0;
        if (list.size() > 0) {
            for (GroupedGateway gateway : list) {
                if (gateway.getName().equalsIgnoreCase(name)) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }

    /**
     * Re-reads the stored name array on every call. Empty and null entries are dropped, each
     * stored name is trimmed before a case-insensitive compare, and an empty argument never
     * matches.
     */
    public boolean isEnterpriseName(String name) {
        AppLogger.debug("EnterpriseDao", "Enterprise Name to compare: " + name);
        List<String> enterpriseNameList = new ArrayList<String>();
        if (preferences.contains(context.getString(R.string.pref_enterprise_names))) {
            String names = preferences.getString(context.getString(
                    R.string.pref_enterprise_names), "");
            // Parsing into the raw List type yields a list of strings because the value is written
            // by addEnterpriseName as a JSON array of strings.
            enterpriseNameList = new Gson().fromJson(names, List.class);

            if (enterpriseNameList != null) {
                enterpriseNameList.removeAll(Arrays.asList("", null));
            }

            for (String item : enterpriseNameList) {
                AppLogger.debugAtLevel3("EnterpriseDao", "Comparing: \"" + name + "\" with \"" + item.trim()
                        + "\" : " + item.trim().equalsIgnoreCase(name));
                if (!TextUtils.isEmpty(name) && item.trim().equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares against the names of a freshly loaded, priority-sorted copy of the enterprise's
     * gateways, trimming both sides and ignoring case.
     */
    public boolean isGatewayName(String enterpriseName, String gatewayName) {
        AppLogger.debug("EnterpriseDao", "Gateway Name to compare: " + enterpriseName);
        List<String> gatewayNameList = getGatewayNames(enterpriseName);

        for (String item : gatewayNameList) {
            AppLogger.debugAtLevel3("EnterpriseDao", "Comparing: \"" + item + "\" with \"" + gatewayName.trim()
                    + "\" : " + gatewayName.trim().equalsIgnoreCase(item.trim()));
            if (item.trim().equalsIgnoreCase(gatewayName.trim())) {
                return true;
            }
        }

        return false;
    }

    /**
     * The duplicate check trims the new name but compares exactly, so "Corp" and "corp" are both
     * kept. The array is rewritten even when nothing was added.
     */
    public boolean addEnterpriseName(String enterpriseName) {
        List<String> enterpriseNameList =  getEnterpriseNames();
        if (!enterpriseNameList.contains(enterpriseName.trim())) {
            enterpriseNameList.add(enterpriseName.trim());
        }

        String names = new Gson().toJson(enterpriseNameList);
        if (!TextUtils.isEmpty(names)) {
            preferences.put(context.getString(R.string.pref_enterprise_names), names);
            return true;
        }

        return false;
    }

    // Always on is active when the enterprise enables it, the preference is set and no disconnect or fail override handler is running
    public boolean isAlwaysOnEnabled(ConnectionInfo connectionInfo) {
        if (connectionInfo != null) {
            Enterprise enterprise = getEnterprise(connectionInfo.getEnterpriseName());
            if (enterprise != null && enterprise.getApplicationControl() != null
                    && enterprise.getApplicationControl().isAlwaysOn()
                    && preferences.getBoolean("pref_always_on", false)
                    && !(new GeneralUtils(context).isServiceRunning(DisconnectHandlerService.class)) && !(new GeneralUtils(context).isServiceRunning(FailOverrideHandlerService.class))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A trusted network never counts as fail-close. Otherwise the stored fail-mode string is
     * compared against FailMode.Close.toString() ignoring case, and a missing application control,
     * always-connected block or fail mode gives false.
     */
    public boolean isFailModeClose(ConnectionInfo connectionInfo) {
        if (connectionInfo != null && !connectionInfo.isTrustedNetwork()) {
            Enterprise enterprise = getEnterprise(connectionInfo.getEnterpriseName());
            if (enterprise != null && enterprise.getApplicationControl() != null
                    && enterprise.getApplicationControl().getAlwaysConnected() != null
                    && enterprise.getApplicationControl().getAlwaysConnected().getFailMode() != null) {
                return enterprise.getApplicationControl().getAlwaysConnected().getFailMode()
                        .equalsIgnoreCase(FailMode.Close.toString());
            }
        }
        return false;
    }

    /**
     * True only when the connection's gateway carries a tunnel order with at least one item; every
     * link in the chain is null-checked first.
     */
    public boolean hasTunnelOrder(ConnectionInfo connectionInfo) {
        if (connectionInfo != null && connectionInfo.getGateway() != null
                && connectionInfo.getGateway().getTunnelOrder() != null
                && connectionInfo.getGateway().getTunnelOrder().getTunnelOrderItemList() != null
                && connectionInfo.getGateway().getTunnelOrder().getTunnelOrderItemList().size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Compares the connection's current tunnel-order index with the last position; with three
     * items, index 2 gives true and index 1 gives false.
     */
    public boolean isLastTunnelOrderItem(ConnectionInfo connectionInfo) {
        boolean result = false;

        if (hasTunnelOrder(connectionInfo)) {
            List<TunnelOrderItem> list = connectionInfo.getGateway().getTunnelOrder()
                    .getTunnelOrderItemList();
            int index = connectionInfo.getCurrentTunnelOrder();

            if (index == (list.size() - 1)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * True while the current index is still inside the list, including at the last item; with
     * three items, indexes 0 to 2 give true and 3 gives false.
     */
    public boolean hasNextTunnelOrderItem(ConnectionInfo connectionInfo) {
        boolean result = false;

        if (hasTunnelOrder(connectionInfo)) {
            List<TunnelOrderItem> list = connectionInfo.getGateway().getTunnelOrder()
                    .getTunnelOrderItemList();
            int index = connectionInfo.getCurrentTunnelOrder();

            if (index < list.size()) {
                result = true;
            }
        }

        return result;
    }

    /**
     * The exclusion uses exact, case-sensitive list removal of the first occurrence. The loop
     * keeps going after a match, but the result stays true once set.
     */
    public boolean hasOtherAlwaysOnEnterprise(String excludedEnterpriseName) {
        List<String> enterpriseNameList =  getEnterpriseNames();
        enterpriseNameList.remove(excludedEnterpriseName);
        boolean result = false;

        for (String enterpriseName : enterpriseNameList) {
            Enterprise enterprise = getEnterprise(enterpriseName);
            if (enterprise.getApplicationControl() != null && enterprise.getApplicationControl().isAlwaysOn()) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Orders items by descending score and, on a tie, puts the last-connected item first. For
     * example, scores 2, 5 and 5 (last connected) become 5 (last connected), 5, 2. The item list
     * is sorted in place and the same TunnelOrder is returned; a null or empty order comes back
     * unchanged.
     */
    public TunnelOrder sortTunnelOrderItems(TunnelOrder tunnelOrder) {
        List<TunnelOrderItem> itemList = new ArrayList<>();

        if (tunnelOrder != null && tunnelOrder.getTunnelOrderItemList() != null
                && tunnelOrder.getTunnelOrderItemList().size() > 0) {
            itemList = tunnelOrder.getTunnelOrderItemList();

            Collections.sort(itemList, new Comparator<TunnelOrderItem>() {
                public int compare(TunnelOrderItem object1, TunnelOrderItem object2) {
                    int comparisonResult = object2.getScore().compareTo(object1.getScore());
                    if (comparisonResult == 0) {
                        if (object2.isLastConnected()) {
                            comparisonResult = 1;
                        } else if (object1.isLastConnected()) {
                            comparisonResult = -1;
                        }
                    }

                    AppLogger.debug("EnterpriseDao", "Test Tunnel Sort Object1: " + object1);
                    AppLogger.debug("EnterpriseDao", "Test Tunnel Sort Object2: " + object2);
                    AppLogger.debug("EnterpriseDao", "Test Tunnel Sort Result: " + comparisonResult);

                    return comparisonResult;
                }
            });

            tunnelOrder.setTunnelOrderItemList(itemList);
        }

        return tunnelOrder;
    }

    /**
     * Serialises the whole enterprise and overwrites its preference entry. The key uses the
     * enterprise's own name field, and the method returns true whatever happens.
     */
    public boolean saveEnterprise(Enterprise enterprise){
        AppLogger.debugAtLevel2("EnterpriseDao", "updateEnterprise");
        String newVal = new Gson().toJson(enterprise, Enterprise.class);
        preferences.put(GeneralUtils.joinWithUnderscore(context.getString(R.string.pref_enterprise_values), enterprise.getEnterpriseName()), newVal);

        return true;
    }

    /**
     * Applies one lifetime, transform and PFS group either to the IKE block or to the IPsec block
     * of the named gateway. The enterprise is saved first and the matching VPN profile is rebuilt
     * second, so the result reflects only the profile update.
     */
    public boolean updateGatewayIpsecParams(Enterprise enterprise, String gatewayName, String keyLife, String dhGroupId, String encryptionAlgo, boolean isIke) {
        if (enterprise == null || enterprise.getGateways() == null || TextUtils.isEmpty(gatewayName)) {
            return false;
        }

        List<Gateway> gatewayList = enterprise.getGateways().getGatewayList();
        Gateway gw = null;
        int gwIndex = 0;

        // Takes the first gateway whose name matches ignoring case; gwIndex is its position in the
        // stored, unsorted list.
        for (Gateway gateway : gatewayList) {
            if (gatewayName.equalsIgnoreCase(gateway.getName())) {
                gw = gateway;
                break;
            }
            gwIndex++;
        }

        if (gw == null || gwIndex == -1) {
            return false;
        }

        if (isIke) {
            gw.getIke().setLifetime(keyLife);
            gw.getIke().setTransform(encryptionAlgo);
            gw.getIke().setPfsGroup(dhGroupId);
        } else {
            gw.getIpsec().setLifetime(keyLife);
            gw.getIpsec().setTransform(encryptionAlgo);
            gw.getIpsec().setPfsGroup(dhGroupId);
        }
        gatewayList.set(gwIndex, gw);
        enterprise.getGateways().setGatewayList(gatewayList);
        saveEnterprise(enterprise);

        //Save to database
        VpnProfile vpnProfile = profileRepository.getVpnProfile((gw.getUuid()));

        // The proposal string is regenerated from the updated gateway, and an empty lifetime falls
        // back to 34560. A non-numeric lifetime makes Integer.parseInt throw NumberFormatException
        // after the enterprise has already been saved.
        if (isIke) {
            vpnProfile.setIkeProposal(GeneralUtils.getIkeProposal(gw));
            vpnProfile.setIkeLifetime(Integer.parseInt(!TextUtils.isEmpty(gw.getIke().getLifetime()) ? gw.getIke().getLifetime() : "34560"));
        } else {
            vpnProfile.setIpsecProposal(GeneralUtils.getEspProposal(gw));
            vpnProfile.setIpsecLifetime(Integer.parseInt(!TextUtils.isEmpty(gw.getIpsec().getLifetime()) ? gw.getIpsec().getLifetime() : "34560"));
        }

        return profileRepository.updateVpnProfile(vpnProfile);
    }

    /**
     * Does nothing when either argument is null; otherwise the connection info is embedded in the
     * enterprise JSON and persisted.
     */
    public void setLastConnectionInfo(Enterprise enterprise, ConnectionInfo connectionInfo) {
        if (enterprise != null && connectionInfo != null) {
            enterprise.setLastConnectionInfo(connectionInfo);
            saveEnterprise(enterprise);
        }
    }

    /**
     * Loads the stored enterprise and silently returns when it has no user or the new password is
     * empty. It writes the same key and format that saveEnterprise writes.
     */
    public void updateEnterprisePassword(String enterpriseName, String newPassword){
        Enterprise enterprise = getEnterprise(enterpriseName);
        if (enterprise == null || enterprise.getUser() == null || TextUtils.isEmpty(newPassword)) {
            return;
        }

        enterprise.getUser().setPassword(newPassword);

        String newVal = new Gson().toJson(enterprise, Enterprise.class);
        preferences.put(GeneralUtils.joinWithUnderscore(context.getString(R.string.pref_enterprise_values), enterprise.getEnterpriseName()), newVal);
    }

    /**
     * Switching to Open stops a running FailOverrideHandlerService before the new mode is stored.
     * The mode is written only when a fail mode already exists in the enterprise, yet the method
     * returns true for any non-null arguments.
     */
    public boolean setFailMode(Enterprise enterprise, FailMode failMode) {
        if(enterprise == null || failMode == null){
            return false;
        }

        AppLogger.debugAtLevel2("EnterpriseDao", "Stop the service if fail mode is open");
        if(failMode == FailMode.Open && new GeneralUtils(context).isServiceRunning(FailOverrideHandlerService.class)){
            context.stopService(new Intent(context, FailOverrideHandlerService.class));
        }

        if(enterprise.getApplicationControl() != null
                && enterprise.getApplicationControl().getAlwaysConnected() != null
                && enterprise.getApplicationControl().getAlwaysConnected().getFailMode() != null){
            enterprise.getApplicationControl().getAlwaysConnected().setFailMode(failMode.toString());
            saveEnterprise(enterprise);
        }

        return true;
    }

    /**
     * The search loop does not break, so when several gateways share a name ignoring case, the
     * last one is the one changed.
     */
    public boolean setSplitTunnel(Enterprise enterprise, String gatewayName, boolean isChecked){
        if(enterprise == null || enterprise.getGateways() == null || TextUtils.isEmpty(gatewayName)){
            return false;
        }

        List<Gateway> gatewayList = enterprise.getGateways().getGatewayList();
        Gateway gateway = null;
        int position = 0;
        int gwPosition = -1;

        for(Gateway gw : gatewayList){
            if(gatewayName.equalsIgnoreCase(gw.getName())){
                gateway = gw;
                gwPosition = position;
            }
            position ++;
        }

        if(gateway != null && gwPosition != -1){
            if (gateway.getTrafficSteering() == null) {
                // A gateway without traffic steering gets a new TrafficSteering here, so setting
                // the flag never hits a missing object.
                gateway.setTrafficSteering(new TrafficSteering());
            }
            gateway.getTrafficSteering().setSplitTunnel(isChecked);
            gatewayList.set(gwPosition, gateway);
            enterprise.getGateways().setGatewayList(gatewayList);
            saveEnterprise(enterprise);
        } else {
            return false;
        }

        //Save to database
        VpnProfile vpnProfile = profileRepository.getVpnProfile((gateway.getUuid()));
        // Checked stores null and unchecked stores 3, the same mapping saveGateway uses for new
        // profiles.
        vpnProfile.setSplitTunneling(!isChecked ? Integer.valueOf(3) : null);
        // The app-selection mode is switched only when it is not already 0: checked gives
        // SELECTED_APPS_ONLY and unchecked gives SELECTED_APPS_EXCLUDE. A mode of 0 is left
        // untouched.
        if (vpnProfile.getSelectedAppsHandling().getValue().intValue() != 0) {
            vpnProfile.setSelectedAppsHandling(isChecked ? VpnProfile.SelectedAppsHandling.SELECTED_APPS_ONLY : VpnProfile.SelectedAppsHandling.SELECTED_APPS_EXCLUDE);
        }
        return profileRepository.updateVpnProfile(vpnProfile);
    }

    /**
     * The last gateway whose name matches ignoring case gets its DNS server list replaced. Search
     * domains and DNS servers on its VPN profile are then rebuilt from the whole updated gateway.
     */
    public boolean updateDomainNameServers(Enterprise enterprise, String gatewayName, List<DomainNameServer> domainNameServerList){
        if(enterprise == null || enterprise.getGateways() == null || TextUtils.isEmpty(gatewayName)){
            return false;
        }

        List<Gateway> gatewayList = enterprise.getGateways().getGatewayList();
        Gateway gateway = null;
        int position = 0;
        int gwPosition = -1;

        for(Gateway gw : gatewayList){
            if(gatewayName.equalsIgnoreCase(gw.getName())){
                gateway = gw;
                gwPosition = position;
            }
            position ++;
        }

        if(gateway == null || gwPosition == -1){
            return false;
        }

        // The list is replaced inside the gateway's existing DomainNameServers object rather than
        // in a new one.
        DomainNameServers domainNameserver = gateway.getDomainNameServers();
        domainNameserver.setDomainNameServerList(domainNameServerList);
        gateway.setDomainNameServers(domainNameserver);

        gatewayList.set(gwPosition, gateway);
        enterprise.getGateways().setGatewayList(gatewayList);
        saveEnterprise(enterprise);

        //Save to database
        VpnProfile vpnProfile = profileRepository.getVpnProfile((gateway.getUuid()));
        vpnProfile.setSearchDomains(EnterpriseResponseHandler.getSearchDomains(gateway));
        vpnProfile.setDnsServers(EnterpriseResponseHandler.getNameServers(gateway));
        return profileRepository.updateVpnProfile(vpnProfile);
    }

    /**
     * Missing traffic steering or route containers are created before the route list is replaced,
     * and the profile's routes are then regenerated from the whole gateway.
     */
    public boolean updateRoutes(Enterprise enterprise, String gatewayName, List<Route> routeList){
        if(enterprise == null || enterprise.getGateways() == null || TextUtils.isEmpty(gatewayName)){
            return false;
        }

        List<Gateway> gatewayList = enterprise.getGateways().getGatewayList();
        Gateway gateway = null;
        int position = 0;
        int gwPosition = -1;

        for(Gateway gw : gatewayList){
            if(gatewayName.equalsIgnoreCase(gw.getName())){
                gateway = gw;
                gwPosition = position;
            }
            position ++;
        }

        if(gateway == null || gwPosition == -1){
            return false;
        }

        TrafficSteering trafficSteering = gateway.getTrafficSteering() != null ? gateway.getTrafficSteering() : new TrafficSteering();
        Routes tempRouteList = trafficSteering.getRoutes();
        if(tempRouteList == null){
            tempRouteList = new Routes();
        }

        tempRouteList.setRouteList(routeList);
        trafficSteering.setRoutes(tempRouteList);
        gateway.setTrafficSteering(trafficSteering);

        gatewayList.set(gwPosition, gateway);
        enterprise.getGateways().setGatewayList(gatewayList);
        saveEnterprise(enterprise);

        //Save to database
        VpnProfile vpnProfile = profileRepository.getVpnProfile((gateway.getUuid()));
        vpnProfile.setRoutes(EnterpriseResponseHandler.getRoutePrefixes(gateway));
        return profileRepository.updateVpnProfile(vpnProfile);
    }

    /**
     * Only the enterprise JSON records the new address. No VPN profile is touched, and the result
     * is that of saveEnterprise.
     */
    public boolean updateTunnelIp(Enterprise enterprise, String gatewayName, String newIPAddress){
        AppLogger.logDebug("EnterpriseDao", "updateTunnelIPInGateway");

        if(enterprise == null || enterprise.getGateways() == null || TextUtils.isEmpty(gatewayName)){
            return false;
        }

        List<Gateway> gatewayList = enterprise.getGateways().getGatewayList();
        Gateway gateway = null;
        int position = 0;
        int gwPosition = -1;

        for(Gateway gw : gatewayList){
            if(gatewayName.equalsIgnoreCase(gw.getName())){
                gateway = gw;
                gwPosition = position;
            }
            position ++;
        }

        if(gateway == null || gwPosition == -1){
            return false;
        }

        gateway.setPreviousTunnelIp(newIPAddress);

        gatewayList.set(gwPosition, gateway);
        enterprise.getGateways().setGatewayList(gatewayList);

        return saveEnterprise(enterprise);
    }

    /**
     * Copies the tunnel order held in the connection's gateway object into the stored copy of the
     * same gateway, found by name, and persists it.
     */
    public void updateTunnelOrder(ConnectionInfo connectionInfo) {
        Enterprise enterprise = getEnterprise(connectionInfo.getEnterpriseName());
        // When no stored gateway has that name, a blank Gateway comes back. Its empty name makes
        // getGatewayIndex return -1, so the method returns without saving.
        Gateway connectedGw = getGatewayByName(enterprise, connectionInfo.getGateway().getName());
        connectedGw.setTunnelOrder(connectionInfo.getGateway().getTunnelOrder());

        AppLogger.debug("EnterpriseDao", "updateTunnelOrderInEnterprise:" + new Gson().toJson(connectedGw.getTunnelOrder()));

        int gwIndex = getGatewayIndex(enterprise, connectedGw.getName());
        if (gwIndex == -1) {
            return;
        }
        List<Gateway> gatewayList = enterprise.getGateways().getGatewayList();
        gatewayList.set(gwIndex, connectedGw);
        enterprise.getGateways().setGatewayList(gatewayList);
        saveEnterprise(enterprise);
    }

    /**
     * A new gateway is appended and gets a fresh VPN profile; an existing one replaces the stored
     * gateway with the same name and refreshes only a few profile fields. In both cases the
     * default connection info is patched when it points at this gateway.
     */
    public boolean saveGateway(Enterprise enterprise, Gateway gateway, boolean isNew) {
        List<Gateway> gatewayList = enterprise.getGateways().getGatewayList();
        // The same random UUID is given to the new gateway and to its VPN profile; it is what
        // later lookups in the profile store and in removeGateway use.
        UUID uuid = UUID.randomUUID();

        if (isNew) {
            gateway.setUuid(uuid);
            gateway.setUserAdded(true);
            gatewayList.add(gateway);
        } else {
            gatewayList.set(getGatewayIndex(enterprise, gateway.getName()), gateway);
        }

        //Save to database
        VpnProfile vpnProfile;
        if(isNew) {
            vpnProfile = new VpnProfile();

            // The FQDN preference decides the local identity: when it is off, the device's private
            // IP is used instead of the EAP identity.
            boolean isFqdnAcceptable = GeneralUtils.isFqdnPreferredIke();
            String identity = GeneralUtils.prepareEapId(enterprise.getUser().getName(), enterprise.getEnterpriseName(), isFqdnAcceptable);
            final String defVpnIdentity = GeneralUtils.getPrivateIp();

            vpnProfile.setUuid(uuid);
            // The profile name is the trimmed enterprise name with spaces turned into underscores,
            // a hyphen, then the gateway name; "My Org" with gateway "gw1" becomes "My_Org-gw1".
            vpnProfile.setName(enterprise.getEnterpriseName().trim().replace(" ", "_") + "-" + gateway.getName());
            vpnProfile.setGateway(gateway.getHost());
            vpnProfile.setVpnType(VpnType.IKEV2_EAP);
            vpnProfile.setLocalId(!isFqdnAcceptable ? defVpnIdentity : identity);
            vpnProfile.setRemoteId(gateway.getHost());
            // An empty lifetime defaults to 34560 for both IKE and IPsec, the same default used in
            // updateGatewayIpsecParams.
            vpnProfile.setIkeLifetime(Integer.parseInt(TextUtils.isEmpty(gateway.getIke().getLifetime()) ? "34560" : gateway.getIke().getLifetime()));
            vpnProfile.setIpsecLifetime(Integer.parseInt(!TextUtils.isEmpty(gateway.getIpsec().getLifetime()) ? gateway.getIpsec().getLifetime() : "34560"));
            vpnProfile.setIkeProposal(GeneralUtils.getIkeProposal(gateway));
            vpnProfile.setIpsecProposal(GeneralUtils.getEspProposal(gateway));

            // Search domains, DNS servers and routes are set only when the generated string is
            // non-empty, so a new profile keeps its own defaults otherwise.
            if (!TextUtils.isEmpty(EnterpriseResponseHandler.getSearchDomains(gateway))) {
                vpnProfile.setSearchDomains(EnterpriseResponseHandler.getSearchDomains(gateway));
            }

            if (!TextUtils.isEmpty(EnterpriseResponseHandler.getNameServers(gateway))) {
                vpnProfile.setDnsServers(EnterpriseResponseHandler.getNameServers(gateway));
            }

            if (!TextUtils.isEmpty(EnterpriseResponseHandler.getRoutePrefixes(gateway))) {
                vpnProfile.setRoutes(EnterpriseResponseHandler.getRoutePrefixes(gateway));
            }

            // Split tunnel on stores null, off stores 3. This is the same mapping setSplitTunnel
            // uses.
            vpnProfile.setSplitTunneling(gateway.getTrafficSteering().isSplitTunnel() ? null : Integer.valueOf(3));

            if (enterprise.getUser() != null) {
                vpnProfile.setUsername(GeneralUtils.prepareEapId(enterprise.getUser().getName(), enterprise.getEnterpriseName(), isFqdnAcceptable));
            }

        } else {
            vpnProfile = profileRepository.getVpnProfile((gateway.getUuid()));
            // For an existing gateway, only host, name and remote identity are copied into the
            // profile; proposals, lifetimes, DNS and routes stay as they were.
            vpnProfile.setGateway(gateway.getHost());
            vpnProfile.setName(enterprise.getEnterpriseName().trim().replace(" ", "_") + "-" + gateway.getName());
            vpnProfile.setRemoteId(gateway.getHost());
        }

        //Update default connection info
        ConnectionDao connectionDao = new ConnectionDao(context);
        ConnectionInfo connectionInfo = null;
        if(connectionDao.hasPreference("pref_default_connection_info")){
            connectionInfo = connectionDao.getConnectionInfo("pref_default_connection_info");
        }

        // The default connection info is patched only when its gateway's UUID equals this
        // profile's UUID.
        if (connectionInfo != null && connectionInfo.getGateway() != null && connectionInfo.getGateway().getUuid().equals(vpnProfile.getUuid())) {
            if (connectionInfo.isGrouped()) {
                List<GroupedGateway> groupedGateways = getGatewayGroups(enterprise);

                // Grouped connections get their group rebuilt from the current gateways. A single
                // group is taken directly; with several, the one whose name matches the saved
                // group name, ignoring case, replaces it.
                if (groupedGateways.size() == 1) {
                    connectionInfo.setGroupedGateway(groupedGateways.get(0));
                } else if (groupedGateways.size() > 1) {
                    for (GroupedGateway group : groupedGateways) {
                        if (group.getName().equalsIgnoreCase(connectionInfo.getGroupedGateway().getName())) {
                            connectionInfo.setGroupedGateway(group);
                        }
                    }
                }
            } else {
                connectionInfo.setGateway(gateway);
                connectionInfo.setGroupOrGatewayName(gateway.getName());
            }
        }

        // The default connection info is written back whether or not it was changed above.
        connectionDao.saveConnectionInfo(connectionInfo, "pref_default_connection_info");
        enterprise.getGateways().setGatewayList(gatewayList);
        // saveEnterprise always returns true, so the profile update always runs and decides the
        // result.
        return saveEnterprise(enterprise) && profileRepository.updateVpnProfile(vpnProfile);
    }

    /**
     * Returns the first enterprise, in stored name order, whose application control has always-on
     * set, or null when there is none.
     */
    public Enterprise getAlwaysOnEnterprise() {
        List<String> enterpriseNameList =  getEnterpriseNames();
        for (String enterpriseName : enterpriseNameList) {
            Enterprise enterprise = getEnterprise(enterpriseName);
            if (enterprise.getApplicationControl() != null && enterprise.getApplicationControl().isAlwaysOn()) {
                return enterprise;
            }
        }
        return null;
    }

    /**
     * The stored key comes from the enterprise object's name, while the connection infos are
     * matched by the name argument. The method returns false on every path.
     */
    public boolean clearEnterpriseCookie(Enterprise enterprise, String enterpriseName) {
        enterprise.setCookie("");
        String enterpriseValues = new Gson().toJson(enterprise, Enterprise.class);
        preferences.put(GeneralUtils.joinWithUnderscore(context.getString(R.string.pref_enterprise_values), enterprise.getEnterpriseName()), enterpriseValues);
        clearCookieInConnectionInfos(enterpriseName);

        return false;
    }

    /**
     * Each saved connection info is rewritten only when it belongs to the named enterprise
     * (ignoring case) and has a tunnel response whose cookie can be blanked.
     */
    public void clearCookieInConnectionInfos(String enterpriseName) {
        ConnectionDao connectionDao = new ConnectionDao(context);
        ConnectionInfo connectionInfo = connectionDao.getConnectionInfo("pref_current_connection_info");
        if(connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getEnterpriseName())
                && connectionInfo.getEnterpriseName().equalsIgnoreCase(enterpriseName)
                && connectionInfo.getTunnelResponse() != null){

            connectionInfo.getTunnelResponse().setCookie("");
            connectionDao.saveConnectionInfo(connectionInfo, "pref_current_connection_info");
        }

        ConnectionInfo connectionInfo2 = connectionDao.getConnectionInfo("pref_default_connection_info");
        if(connectionInfo2 != null && !TextUtils.isEmpty(connectionInfo2.getEnterpriseName())
                && connectionInfo2.getEnterpriseName().equalsIgnoreCase(enterpriseName)
                && connectionInfo2.getTunnelResponse() != null){

            connectionInfo2.getTunnelResponse().setCookie("");
            connectionDao.saveConnectionInfo(connectionInfo2, "pref_default_connection_info");
        }
    }

    /**
     * The order matters: services tied to the current connection are stopped first, then history,
     * the always-on preference, the enterprise entry and the name list are cleared, and finally
     * VPN profiles that no longer belong to anything are removed.
     */
    public boolean removeEnterprise(String enterpriseName) {
        //Stop background services
        ConnectionDao connectionDao = new ConnectionDao(context);
        ConnectionInfo connectionInfo = connectionDao.getConnectionInfo("pref_current_connection_info");

        // Keep-alive and disconnect handling are stopped only when the current connection belongs
        // to this enterprise, so other enterprises' tunnels keep their services.
        if(connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getEnterpriseName())
                && connectionInfo.getEnterpriseName().equalsIgnoreCase(enterpriseName)){
            if (new GeneralUtils(context).isServiceRunning(KeepAliveService.class)) {
                AppLogger.debug("EnterpriseDao", "Stop keep alive service");
                context.stopService(new Intent(context, KeepAliveService.class));
            }

            //Stop disconnect handler service
            if (new GeneralUtils(context).isServiceRunning(DisconnectHandlerService.class)) {
                AppLogger.debug("EnterpriseDao", "Stop disconnect handler service");
                context.stopService(new Intent(context, DisconnectHandlerService.class));
            }
        }

        // Loaded before its preference key is removed below; after that, getEnterprise would
        // return only a blank Enterprise.
        Enterprise enterprise = getEnterprise(enterpriseName);

        // The fail-override service is stopped only for an always-on enterprise whose fail mode is
        // Open, compared ignoring case.
        if (new GeneralUtils(context).isServiceRunning(FailOverrideHandlerService.class)
                && enterprise != null
                && (enterprise.getApplicationControl() != null && enterprise.getApplicationControl().isAlwaysOn())
                && (enterprise.getApplicationControl().getAlwaysConnected() != null && !TextUtils.isEmpty(enterprise.getApplicationControl().getAlwaysConnected().getFailMode()))
                && enterprise.getApplicationControl().getAlwaysConnected().getFailMode().equalsIgnoreCase(FailMode.Open.toString())) {
            AppLogger.debug("EnterpriseDao", "Stop Fail mode service");
            context.stopService(new Intent(context, FailOverrideHandlerService.class));
        }

        //Clear enterprise connection history
        new ConnectionDao(context).clearConnectionInfoForEnterprise(enterpriseName);

        //Turn off always on if it's enabled
        if (enterprise != null && enterprise.getApplicationControl() != null && enterprise.getApplicationControl().isAlwaysOn()) {
            // Always-on is a single global preference, so removing an always-on enterprise
            // switches it off for every enterprise.
            preferences.put("pref_always_on", Boolean.FALSE);
        }

        //Remove from preferences
        String enterpriseKey = GeneralUtils.joinWithUnderscore(context.getString(R.string.pref_enterprise_values), enterpriseName);
        preferences.remove(enterpriseKey);

        List<String> enterpriseNameList =  getEnterpriseNames();
        // Removal from the name list is exact and case-sensitive, unlike the case-insensitive
        // matches used elsewhere in this method.
        enterpriseNameList.remove(enterpriseName);
        String enterpriseNames = new Gson().toJson(enterpriseNameList);

        preferences.put(context.getString(R.string.pref_enterprise_names), enterpriseNames);

        AppLogger.debug("EnterpriseDao", "Remove Unused VpnProfile");
        VpnProfileDao vpnProfileDao = new VpnProfileDao(context);
        vpnProfileDao.removeStaleProfiles();

        return true;
    }

    /**
     * Finds the gateway by UUID string ignoring case, with the last match winning, then removes it
     * from the enterprise, clears any saved connection info that points at it, and deletes its VPN
     * profile. It returns false without changes when no UUID matches.
     */
    public boolean removeGateway(Enterprise enterprise, String gatewayUUID) {
        List<Gateway> gatewayList = enterprise.getGateways().getGatewayList();
        int gwPosition = 0;
        int removedGwPosition = -1;

        for (Gateway gw : gatewayList) {
            if (gatewayUUID.equalsIgnoreCase(gw.getUuid().toString())) {
                removedGwPosition = gwPosition;
            }
            gwPosition++;
        }

        if (removedGwPosition != -1) {
            gatewayList.remove(removedGwPosition);
            enterprise.getGateways().setGatewayList(gatewayList);
            saveEnterprise(enterprise);

            ConnectionInfo connectionInfo = new ConnectionDao(context).getConnectionInfo("pref_default_connection_info");

            // A default or current connection info using the removed gateway is dropped from
            // preferences entirely rather than edited.
            if(connectionInfo != null && connectionInfo.getGateway() != null
                    && connectionInfo.getGateway().getUuid() != null
                    && gatewayUUID.equalsIgnoreCase(connectionInfo.getGateway().getUuid().toString())){
                preferences.remove("pref_default_connection_info");
            }

            ConnectionInfo connectionInfo2 = new ConnectionDao(context).getConnectionInfo("pref_current_connection_info");

            if(connectionInfo2 != null && connectionInfo2.getGateway() != null
                    && connectionInfo2.getGateway().getUuid() != null
                    && gatewayUUID.equalsIgnoreCase(connectionInfo2.getGateway().getUuid().toString())){
                // Removing the gateway of the current connection also stops keep-alive and
                // disconnect handling, since the tunnel they serve no longer has a gateway.
                preferences.remove("pref_current_connection_info");

                //Stop services if the current gateway is being removed
                //Stop keep alive service
                if (new GeneralUtils(context).isServiceRunning(KeepAliveService.class)) {
                    AppLogger.debug("EnterpriseDao", "Stop keep alive service");
                    context.stopService(new Intent(context, KeepAliveService.class));
                }

                //Stop disconnect handler service
                if (new GeneralUtils(context).isServiceRunning(DisconnectHandlerService.class)) {
                    AppLogger.debug("EnterpriseDao", "Stop disconnect handler service");
                    context.stopService(new Intent(context, DisconnectHandlerService.class));
                }
            }

            // The enterprise's embedded last connection is cleared and saved again when it
            // referenced the removed gateway, so the enterprise may be written twice.
            if (enterprise.getLastConnectionInfo() != null) {
                ConnectionInfo preference = enterprise.getLastConnectionInfo();

                if(preference != null && preference.getGateway() != null
                        && preference.getGateway().getUuid() != null
                        && gatewayUUID.equalsIgnoreCase(preference.getGateway().getUuid().toString())){
                    enterprise.setLastConnectionInfo(null);
                    saveEnterprise(enterprise);
                }
            }

            //Remove from database
            VpnProfileStore store = profileRepository;
            // The profile is looked up by the same UUID string the gateway used, because gateway
            // and profile share one UUID.
            store.deleteVpnProfile(store.getVpnProfileById(gatewayUUID));

            return true;
        } else {
            return false;
        }
    }

    public boolean isEditGateway(Enterprise enterprise) {
        if (enterprise != null
                && enterprise.getApplicationControl() != null) {
            return enterprise.getApplicationControl().isEditGateway();
        } else {
            return false;
        }
    }

    /**
     * Returns a new, empty Enterprise instead of null when nothing is stored under the name; the
     * key is the resource prefix joined with the name by an underscore.
     */
    public Enterprise getEnterprise(String enterpriseName) {
        Enterprise enterprise = new Enterprise();
        String joinedEnterpriseName = GeneralUtils.joinWithUnderscore(context.getString(R.string.pref_enterprise_values), enterpriseName);

        if(preferences.contains(joinedEnterpriseName)){
            String enterpriseValues = preferences.getString(joinedEnterpriseName, "");
            enterprise = new Gson().fromJson(enterpriseValues, Enterprise.class);
        }

        return enterprise;
    }

    /**
     * Each call builds a new list from the stored array, so callers may add or remove entries
     * without touching preferences until they write the array back.
     */
    public List<String> getEnterpriseNames() {
        List<String> enterpriseNameList = new ArrayList<String>();
        if (preferences.contains(context.getString(R.string.pref_enterprise_names))) {
            String names = preferences.getString(context.getString(
                    R.string.pref_enterprise_names), "");
            enterpriseNameList = new Gson().fromJson(names, List.class);

            // Cleanup data
            if (enterpriseNameList != null) {
                enterpriseNameList.removeAll(Arrays.asList("", null));
            }

            AppLogger.debugAtLevel2("EnterpriseDao", "Enterprise List: " + enterpriseNameList);
        }

        return enterpriseNameList;
    }

    /**
     * For a grouped connection, it scans the gateways of the saved group, skips any whose name
     * (exact case) is no longer among the enterprise's gateways, and records the matched URL on
     * the hit. Otherwise it scans the priority-sorted stored gateways and returns the first host
     * match without recording the URL.
     */
    public Gateway getGatewayByHostUrl(String domainUrl, ConnectionInfo connectionInfo) {

        AppLogger.debugAtLevel2("EnterpriseDao", "getGatewayByHostUrl Domain - " + domainUrl);

        //Grouped gateways
        if (connectionInfo.isGrouped() && connectionInfo.getGroupedGateway() != null
                && !connectionInfo.getGroupedGateway().getGatewayList().isEmpty()) {

            GroupedGateway groupedGateway = connectionInfo.getGroupedGateway();
            AppLogger.debugAtLevel2("EnterpriseDao", "Grouped gateway count -" + groupedGateway.getGatewayList().size());

            for (Gateway gateway : groupedGateway.getGatewayList()) {
                AppLogger.debugAtLevel2("EnterpriseDao", "Grouped gateway name - " + gateway.getName());

                // getGatewayNames reloads and sorts the enterprise on each pass of this loop.
                if (getGatewayNames(connectionInfo.getEnterpriseName()).contains(gateway.getName())) {
                    Gateway matchedGateway = matchGatewayHost(gateway, domainUrl);
                    if (matchedGateway != null) {

                        matchedGateway.setFinalOptimalHostMatched(domainUrl);

                        AppLogger.debugAtLevel2("EnterpriseDao", "Found Gateway name - " + matchedGateway.getName() + ", Optimal host "
                                + matchedGateway.getFinalOptimalHostMatched());

                        return matchedGateway;
                    }
                }
            }

        } else {
            //Non-grouped gateways
            List<Gateway> gatewayList = getSortedGateways(connectionInfo.getEnterpriseName());
            Gateway matchedGateway;

            // Priority order means the highest-priority gateway serving this host wins when
            // several do.
            for (Gateway gateway : gatewayList) {

                matchedGateway = matchGatewayHost(gateway, domainUrl);
                if (matchedGateway != null) return matchedGateway;
            }
        }

        return null;
    }


    /**
     * Walks gateways in priority order and matches hosts against the list with exact,
     * case-sensitive contains. With a host list, the matched entry is written into the gateway's
     * single host field on the returned copy, which is not persisted here.
     */
    public Gateway getGatewayByHostList(List<String> hostDomainList, String enterpriseName) {
        AppLogger.debugAtLevel2("EnterpriseDao", "getGatewayByHostUrlFromDomainList");

        List<Gateway> gatewayList = getSortedGateways(enterpriseName);
        for (Gateway gateway : gatewayList) {
            AppLogger.debugAtLevel3("EnterpriseDao", "Host check: " + gateway.getHost());

            if (gateway.getHosts() != null && gateway.getHosts().getHostList() != null && !gateway.getHosts().getHostList().isEmpty()) {
                AppLogger.debugAtLevel3("EnterpriseDao", "Host as Array List: ");

                for (String host : gateway.getHosts().getHostList()) {
                    if (hostDomainList.contains(host)) {
                        AppLogger.debugAtLevel3("EnterpriseDao", "Host matched: " + host);
                        gateway.setHost(host);
                        return gateway;
                    }
                }
            } else if (gateway.getHost() != null) {
                AppLogger.debugAtLevel3("EnterpriseDao", "Host as String: ");

                if (hostDomainList.contains(gateway.getHost())) {
                    AppLogger.debugAtLevel3("EnterpriseDao", "Host matched: " + gateway.getHost());
                    return gateway;
                }
            }
        }
        return null;
    }

    /**
     * Scans the given enterprise's gateways in stored order, not priority order. For a grouped
     * connection, a host match counts only if one of the gateway's groups has the connection's
     * group name. A gateway without groups, or a connection without a group, falls back to the
     * non-grouped branch.
     */
    public Gateway getGatewayByDomain(String domainUrl, Enterprise enterprise, ConnectionInfo connectionInfo) {

        List<Gateway> gatewayList = enterprise.getGateways().getGatewayList();

        if (gatewayList.isEmpty()) {
            AppLogger.debugAtLevel1("EnterpriseDao", "No Gateway");
            return null;
        } else {
            AppLogger.debugAtLevel1("EnterpriseDao", "Gateway size -" + gatewayList.size() + ", Domain " + domainUrl + " , Enterprise " + enterprise.getEnterpriseName());
            for (Gateway gateway : gatewayList) {
                AppLogger.debugAtLevel1("EnterpriseDao", "Gateway name " + gateway.getName());
                Gateway matchedGateway = matchGatewayHost(gateway, domainUrl);
                if (matchedGateway != null) {
                    //Grouped
                    if (connectionInfo.isGrouped() && matchedGateway.getGroups() != null && !matchedGateway.getGroups().getGroupList().isEmpty() && connectionInfo.getGroupedGateway() != null) {

                        List<Group> groupList = matchedGateway.getGroups().getGroupList();

                        for (Group group : groupList) {
                            AppLogger.debugAtLevel1("EnterpriseDao", "ConnInfo Group Name " + connectionInfo.getGroupOrGatewayName() + " , Gateway's Group name " + group.getName() + " , " + connectionInfo.getGroupedGateway().getName());
                            // An empty group name on the connection never matches, so the scan
                            // moves on to the next gateway.
                            if (!TextUtils.isEmpty(connectionInfo.getGroupedGateway().getName()) && group.getName().equalsIgnoreCase(connectionInfo.getGroupedGateway().getName())) {
                                matchedGateway.setFinalOptimalHostMatched(domainUrl);
                                AppLogger.debugAtLevel1("EnterpriseDao", "Found Group Gateway name - " + matchedGateway.getName() + ", Optimal host " + matchedGateway.getFinalOptimalHostMatched());
                                return matchedGateway;
                            }
                        }

                    } else {
                        //Non - grouped
                        matchedGateway.setFinalOptimalHostMatched(domainUrl);
                        AppLogger.debugAtLevel1("EnterpriseDao", "Found Gateway name - " + matchedGateway.getName() + ", Optimal host " + matchedGateway.getFinalOptimalHostMatched());

                        return matchedGateway;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the first gateway whose name matches ignoring case; missing input or no match yields
     * a blank Gateway rather than null.
     */
    public Gateway getGatewayByName(Enterprise enterprise, String gatewayName) {
        Gateway gateway = new Gateway();

        if (enterprise == null || enterprise.getGateways() == null || TextUtils.isEmpty(gatewayName)) {
            return gateway;
        }

        List<Gateway> gatewayList = enterprise.getGateways().getGatewayList();

        for(Gateway gw : gatewayList){
            if(gatewayName.equalsIgnoreCase(gw.getName())){
                gateway = gw;
                break;
            }
        }

        return gateway;
    }

    /**
     * Loads the enterprise by name and compares UUIDs with equals; as with the lookup by name, a
     * blank Gateway comes back when nothing matches.
     */
    public Gateway getGatewayByUuid(String enterpriseName, UUID uuid) {
        Enterprise enterprise = getEnterprise(enterpriseName);
        Gateway gateway = new Gateway();

        if (enterprise == null || enterprise.getGateways() == null || uuid == null) {
            return gateway;
        }

        List<Gateway> gatewayList = enterprise.getGateways().getGatewayList();

        for(Gateway gw : gatewayList){
            if(uuid.equals(gw.getUuid())){
                gateway = gw;
                break;
            }
        }

        return gateway;
    }

    /**
     * Gathers certificate text from every gateway of every stored enterprise, splits it into
     * certificate strings, and keeps those that parse, wrapped as SslCertificate in a set.
     */
    public HashSet<SslCertificate> getCaCertificates(){
        CertificateUtils certificateUtils = new CertificateUtils(SaseApplication.getAppContext());

        List<String> caCertificates = new ArrayList<>();
        HashSet<SslCertificate> certificates = new HashSet<>();
        List<String> enterpriseList = getEnterpriseNames();

        for(String enterpriseName : enterpriseList){
            for(Gateway gateway : getSortedGateways(enterpriseName)){
                String certString = "";
                // Source precedence per gateway: the gateway's own CA certificate, then the
                // authentication CA certificate, then the authentication certificate; with none of
                // these, an empty string is split.
                if(gateway.getCaCertificate() != null){
                    certString = gateway.getCaCertificate();
                } else if (gateway.getAuthentication() != null){
                    if (!TextUtils.isEmpty(gateway.getAuthentication().getCaCertificate())) {
                        certString = gateway.getAuthentication().getCaCertificate();
                    } else if (!TextUtils.isEmpty(gateway.getAuthentication().getCertificate())) {
                        certString = gateway.getAuthentication().getCertificate();
                    }
                }

                List<String> certList = certificateUtils.splitCertificate(certString);
                caCertificates.addAll(certList);
            }
        }

        if(!caCertificates.isEmpty()) {
            for (String certificate : caCertificates) {
                // A string that does not parse is skipped; the parse runs a second time to build
                // the certificate that is kept.
                if (certificateUtils.parseCertificate(certificate) != null) {
                    certificates.add(new SslCertificate(certificateUtils.parseCertificate(certificate)));
                }
            }
        }

        return certificates;
    }

    /**
     * Follows the same precedence as matchGatewayHost: the first entry of a non-empty host list,
     * else the single host, else null.
     */
    public String getFirstHost(Gateway gateway) {
        if (gateway.getHosts() != null && gateway.getHosts().getHostList() != null && !gateway.getHosts().getHostList().isEmpty()) {
            return gateway.getHosts().getHostList().get(0);
        } else if (gateway.getHost() != null) {
            return gateway.getHost();
        }

        return null;
    }

    // Gateways that are not user-created come first, by descending priority; user-created ones
    // follow, unordered among themselves.
    private static final Comparator<Gateway> GATEWAY_PRIORITY = (object1, object2) -> {
        if (object1.isUserCreatedGateway() != object2.isUserCreatedGateway()) {
            return object1.isUserCreatedGateway() ? 1 : -1;
        }
        if (!object1.isUserCreatedGateway()) {
            return Integer.valueOf(object2.getPriority()).compareTo(Integer.valueOf(object1.getPriority()));
        }
        return 0;
    };

    /**
     * Sorts the freshly loaded copy in place, by descending priority, so the order is never
     * persisted. User-created gateways come after the others and are not ordered by priority
     * among themselves. Collections.sort is stable, so equal
     * pairs keep their stored order. Example: non-user priorities 1, 5, 3 come out as 5, 3, 1.
     */
    public List<Gateway> getSortedGateways(String enterpriseName){
        Enterprise enterprise = getEnterprise(enterpriseName);
        List<Gateway> itemlist = new ArrayList<Gateway>();

        if (enterprise != null && enterprise.getGateways() != null) {
            itemlist = enterprise.getGateways().getGatewayList();

            Collections.sort(itemlist, GATEWAY_PRIORITY);
        }
        return itemlist;
    }

    /**
     * Names come out in priority order because they are read from getSortedGateways.
     */
    public List<String> getGatewayNames(String enterpriseName){
        List<Gateway> gatewayList = getSortedGateways(enterpriseName);
        List<String> gatewayNameList = new ArrayList<>();

        for(Gateway gateway : gatewayList){
            gatewayNameList.add(gateway.getName());
        }

        return gatewayNameList;
    }

    /**
     * Returns the position in the stored, unsorted list of the first gateway whose name matches
     * ignoring case. Callers pass that index to set on the same enterprise's list, so the list
     * must not be re-sorted in between.
     */
    public int getGatewayIndex(Enterprise enterprise, String gatewayName){
        Gateway gateway = new Gateway();
        int index = 0;

        if (enterprise == null || enterprise.getGateways() == null || TextUtils.isEmpty(gatewayName)) {
            return -1;
        }

        List<Gateway> gatewayList = enterprise.getGateways().getGatewayList();

        for(Gateway gw : gatewayList){
            if(gatewayName.equalsIgnoreCase(gw.getName())){
                gateway = gw;
                return index;
            }
            index++;
        }

        return -1;
    }

    /**
     * Builds one GroupedGateway per distinct group name, matched ignoring case. A gateway listed
     * in several groups joins each of them. The groups are returned ordered by their summed
     * gateway priority, highest first.
     */
    public List<GroupedGateway> getGatewayGroups(Enterprise enterprise) {

        List<GroupedGateway> groupList = new ArrayList<>();

        List<Gateway> gatewayList = new ArrayList<>();

        if (enterprise.getGateways() != null) {
            gatewayList = enterprise.getGateways().getGatewayList();
        }

        // Sorts the enterprise's gateway list in place by priority
        getTopGateway(enterprise);

        // Gateways are visited in the order left by the sort above, so groups are first created in
        // the order of the highest-ranked gateway in each.
        for (Gateway gateway : gatewayList) {

            if (gateway.getGroups() != null) {
                for (Group group : gateway.getGroups().getGroupList()) {

                    GroupedGateway groupedGateway = new GroupedGateway();
                    List<Gateway> gatewayForGroup = new ArrayList<>();

                    // An existing group with this name, ignoring case, gets the gateway appended;
                    // otherwise a new group is created whose host and name come from this first
                    // gateway.
                    int pos = indexOfGroup(group.getName(), groupList);
                    if (pos != -1) {
                        groupedGateway = groupList.get(pos);
                        gatewayForGroup = groupedGateway.getGatewayList();
                        gatewayForGroup.add(gateway);
                        groupedGateway.setGatewayList(gatewayForGroup);

                        // The value tracked here is replaced by the sum computed after the loop.
                        if (groupedGateway.getPriority() < gateway.getPriority()) {
                            groupedGateway.setPriority(gateway.getPriority());
                        }

                        groupList.set(pos, groupedGateway);
                    } else {
                        groupedGateway.setName(group.getName());

                        // With a captive portal, the group's URL is passed through
                        // replaceHostInUrl together with the portal URL; without one, a non-empty
                        // group URL is used as given.
                        if (gateway.getCaptivePortal() != null) {
                            groupedGateway.setHost(GeneralUtils.replaceHostInUrl(group.getUrl(), gateway.getCaptivePortal().getUrl(), false));
                        } else if (!TextUtils.isEmpty(group.getUrl())) {
                            groupedGateway.setHost(group.getUrl());
                        }

                        groupedGateway.setGroup(true);

                        gatewayForGroup.add(gateway);
                        groupedGateway.setGatewayList(gatewayForGroup);
                        groupedGateway.setPriority(gateway.getPriority());
                        groupList.add(groupedGateway);
                    }
                }
            }
        }

        // Group priority is the sum of its members' priorities; members with 5 and 3 give 8, which
        // ranks above a single-member group with 7.
        for (GroupedGateway groupedGateway : groupList) {
            int groupPriority = 0;
            for (Gateway gw : groupedGateway.getGatewayList()) {
                groupPriority += gw.getPriority();
            }
            groupedGateway.setPriority(groupPriority);
        }

        // Using Collections.sort method and passing the object of inner class Object that implements
        // interface Comparator.
        Collections.sort(groupList, new Comparator<GroupedGateway>() {
            // compare() method of Comparator interface is
            // rewritten here to define the sorting
            // criteria.
            public int compare(GroupedGateway a, GroupedGateway b) {
                // when a < b
                int priority = 0;

                // Larger priority sorts first; equal sums keep their creation order because the
                // sort is stable.
                if (a.getPriority() < b.getPriority()) {
                    priority = 1;
                } else if (a.getPriority() == b.getPriority()) {
                    priority = 0;
                }
                // when a > b
                else if (a.getPriority() > b.getPriority()) {
                    priority = -1;
                }
                // when a is not comparable to b
                else {
                    priority = -2;
                }

                return priority;
            }
        });

        return groupList;
    }

    /**
     * Sorts the enterprise's own gateway list in place with the shared priority comparator and
     * returns its first element, or null when there are no gateways.
     */
    public Gateway getTopGateway(Enterprise enterprise) {
        List<Gateway> itemlist = new ArrayList<>();

        if (enterprise != null && enterprise.getGateways() != null) {
            itemlist = enterprise.getGateways().getGatewayList();

            Collections.sort(itemlist, GATEWAY_PRIORITY);
        }
        return itemlist.size() > 0 ? itemlist.get(0) : null;
    }

    /**
     * Sorts the group's gateway list in place and returns its first element. The group must be
     * non-null with at least one gateway, because the first element is read whatever the list
     * holds.
     */
    public Gateway getTopGroupGateway(GroupedGateway groupedGateway) {
        List<Gateway> itemlist = new ArrayList<>();

        if (groupedGateway != null && groupedGateway.getGatewayList().size() > 0) {
            itemlist = groupedGateway.getGatewayList();

            Collections.sort(itemlist, GATEWAY_PRIORITY);
        }

        return itemlist.get(0);
    }

    /**
     * Reads the tunnel type at the connection's current index and falls back to the first item's
     * type when the index is past the end or the slot is null.
     */
    public String getCurrentTunnelType(ConnectionInfo connectionInfo) {
        if (hasTunnelOrder(connectionInfo)) {
            List<TunnelOrderItem> tunnelOrderItemList = connectionInfo.getGateway().getTunnelOrder()
                    .getTunnelOrderItemList();
            int index = connectionInfo.getCurrentTunnelOrder();

            if (index < tunnelOrderItemList.size()
                    && tunnelOrderItemList.get(index) != null) {
                return tunnelOrderItemList.get(index).getType();
            } else {
                return tunnelOrderItemList.get(0).getType();
            }
        } else {
            // Without any tunnel order the type defaults to "IPSEC".
            return "IPSEC";
        }
    }
}
