/*
 * Turns a parsed enterprise profile response into stored state. saveEnterprise sets the shared
 * profile store and context, then passes the Enterprise through a fixed chain of helpers. These
 * merge settings from the previously saved copy of the same enterprise, re-add user-added
 * gateways, restore the last connection and tunnel IPs, and fill hosts from captive-portal URLs.
 * The chain then builds one IKEv2-EAP VPN profile per gateway, settles which enterprise owns
 * always-on, refreshes stored connection info, and finally writes the enterprise as JSON into
 * preferences. The public string helpers flatten a gateway's DNS, search domain, route and app
 * lists into space-separated strings for the profile, and getOtpType maps a general response to an
 * OTP mode label.
 */
package com.eltator.sase.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.dorroria.data.vpnprofile.VpnProfile;
import com.dorroria.data.vpnprofile.VpnType;
import com.verizon.trustedconnection.R;
import com.eltator.sase.SaseApplication;
import com.eltator.sase.enums.FailMode;
import com.eltator.sase.models.entities.AlwaysConnected;
import com.eltator.sase.models.entities.Application;
import com.eltator.sase.models.entities.CaptivePortal;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.DomainNameServer;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.entities.Gateway;
import com.eltator.sase.models.entities.GroupedGateway;
import com.eltator.sase.models.entities.Hosts;
import com.eltator.sase.models.entities.Route;
import com.eltator.sase.models.responses.GeneralResponse;
import h3.VpnProfileStore;
import app.connection.dao.ConnectionDao;
import app.connection.dao.EnterpriseDao;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.strongswan.android.utils.CertificateUtils;

public class EnterpriseResponseHandler {

    /**
     * Shared VPN profile store, assigned only in saveEnterprise and read by buildVpnProfiles, so
     * it is null until saveEnterprise has run at least once.
     */
    static VpnProfileStore profileStore;
    /**
     * Context read by saveConnectionInfo, applyAlwaysOn, refreshConnectionInfo and
     * buildVpnProfiles; it is set in saveEnterprise before any of those helpers runs.
     */
    static Context context;

    /**
     * Builds connection info for the enterprise's top gateway and stores it.
     *
     * @param identifier pref_default_connection_info or pref_current_connection_info
     */
    private static void saveConnectionInfo(Enterprise enterprise, String identifier, GroupedGateway grouped) {

        // The top gateway is picked by EnterpriseDao, and its UUID is read below, so
        // buildVpnProfiles must already have assigned gateway UUIDs; saveEnterprise keeps that
        // order.
        EnterpriseDao enterpriseDao = new EnterpriseDao(context);
        Gateway gateway = enterpriseDao.getTopGateway(enterprise);
        // Only the default identifier also records this gateway's profile UUID as the default VPN
        // profile; the current identifier just stores connection info.
        if (identifier.equalsIgnoreCase("pref_default_connection_info")) {
            AppLogger.debug("EnterpriseResponse", "HandleAlwaysOn: Save UUID to Default VPN Profile");
            SaseApplication.getPreferenceStore().put("pref_default_vpn_profile", gateway.getUuid().toString());
        }
        ConnectionInfo connectionInfo = new ConnectionInfo();
        connectionInfo.setEnterpriseName(enterprise.getEnterpriseName());
        connectionInfo.setGroupOrGatewayName(gateway.getName());
        connectionInfo.setUsername(enterprise.getUser().getName());
        connectionInfo.setApiVersion(enterprise.getVersion());

        // For API versions above one, a gateway without a captive portal gets one whose URL is
        // built from its first host entry and service port, so later code can fall back to that
        // URL.
        if (GeneralUtils.isVersionAboveOne(enterprise)) {
            if (gateway.getCaptivePortal() == null) {

                CaptivePortal captivePortal = new CaptivePortal();
                String url = GeneralUtils.buildGatewayUrl(gateway.getHosts().getHostList().get(0), gateway.getServicePort());
                captivePortal.setUrl(url);
                gateway.setCaptivePortal(captivePortal);
            }
        }
        // Connect URL priority is the single host, then the first entry of the host list, then the
        // captive portal URL; if none is present the connect URL stays unset.
        if (!TextUtils.isEmpty(gateway.getHost()))
            connectionInfo.setConnectUrl(gateway.getHost());
        else if (gateway.getHosts() != null && gateway.getHosts().getHostList() != null && !gateway.getHosts().getHostList().isEmpty())
            connectionInfo.setConnectUrl(gateway.getHosts().getHostList().get(0));
        else if (gateway.getCaptivePortal() != null && !TextUtils.isEmpty(gateway.getCaptivePortal().getUrl()))
            connectionInfo.setConnectUrl(gateway.getCaptivePortal().getUrl());


        connectionInfo.setGateway(gateway);
        connectionInfo.setVpnProfileUuid(gateway.getUuid().toString());
        List<GroupedGateway> groupedGatewayList = enterpriseDao.getGatewayGroups(enterprise);
        // When the enterprise has gateway groups, the group whose name matches the passed group
        // (ignoring case) and has gateways is chosen; the loop does not break, so the last match
        // wins. With no match or a null group, as when applyAlwaysOn passes null, the first group
        // is used.
        if (groupedGatewayList != null && !groupedGatewayList.isEmpty()) {
            connectionInfo.setGrouped(true);
            boolean foundGroupedValue = false;
            if (grouped != null && !grouped.getGatewayList().isEmpty()) {
                for (GroupedGateway groupedGateway : groupedGatewayList) {
                    if (groupedGateway.getName().equalsIgnoreCase(grouped.getName())) {
                        if (groupedGateway.getGatewayList() != null && !groupedGateway.getGatewayList().isEmpty()) {
                            AppLogger.debug("EnterpriseResponse", "HandleAlwaysOn: Grouped: " + groupedGateway.getName());
                            connectionInfo.setGroupedGateway(groupedGateway);
                            foundGroupedValue = true;
                        }
                    }
                }
            }
            if (!foundGroupedValue) {
                AppLogger.debug("EnterpriseResponse", "HandleAlwaysOn: Grouped: " + groupedGatewayList.get(0).getName());
                connectionInfo.setGroupedGateway(groupedGatewayList.get(0));
            }
        }

        // The result is stored under the given identifier key, replacing whatever connection info
        // was there.
        ConnectionDao connectionDao = new ConnectionDao(context);
        connectionDao.saveConnectionInfo(connectionInfo, identifier);
    }

    /**
     * Returns the enterprise name of the current connection info, or null when that preference is
     * absent or holds no name.
     */
    public static String getCurrentEnterpriseName() {
        ConnectionDao connectionDao = new ConnectionDao(SaseApplication.getAppContext());
        ConnectionInfo connectionInfo = new ConnectionInfo();
        if (connectionDao.hasPreference("pref_current_connection_info")) {
            connectionInfo = connectionDao.getConnectionInfo("pref_current_connection_info");
        }
        return connectionInfo != null && connectionInfo.getEnterpriseName() != null ? connectionInfo.getEnterpriseName() : null;
    }


    /**
     * Joins every name server of every DomainNameServer entry with spaces, so entries [a, b] and
     * [c] give "a b c". A null gateway or list gives "", and trim removes the leading space added
     * before the first value.
     */
    public static String getNameServers(Gateway gateway) {

        String nameServers = "";
        if (gateway != null && gateway.getDomainNameServers() != null) {
            List<DomainNameServer> nameServerList = gateway.getDomainNameServers().getDomainNameServerList();
            if (nameServerList != null) {
                for (DomainNameServer nameServer : nameServerList) {
                    if (nameServer.getNameservers() != null) {
                        for (String nameServers2 : nameServer.getNameservers().getNameServerList()) {
                            nameServers = nameServers + " " + nameServers2;
                        }
                    }
                }
            } else
                return "";
        } else
            return "";
        return nameServers.trim();
    }

    public static String extractHost(String url) {
        if (url == null || url.length() == 0)
            return "";
        int doubleslash = url.indexOf("//");
        if (doubleslash == -1)
            doubleslash = 0;
        else
            doubleslash += 2;
        int end = url.indexOf('/', doubleslash);
        end = end >= 0 ? end : url.length();
        int port = url.indexOf(':', doubleslash);
        // port > 0 ignores a ':' at index 0, which only matters when there is no "//" prefix.
        end = (port > 0 && port < end) ? port : end;
        return url.substring(doubleslash, end);
    }

    /**
     * Joins each entry's search domain with spaces, skipping null values and the literal text
     * "(null)" in any case; a null gateway or list gives "".
     */
    public static String getSearchDomains(Gateway gateway) {
        // SearchDomain can be null. Here we are avoiding it
        String searchDomains = "";
        if (gateway != null && gateway.getDomainNameServers() != null) {
            List<DomainNameServer> nameServerList = gateway.getDomainNameServers().getDomainNameServerList();
            if (nameServerList != null) {
                for (DomainNameServer nameServer : nameServerList) {
                    if (nameServer.getSearchDomain() != null && !nameServer.getSearchDomain().equalsIgnoreCase("(null)")) {
                        searchDomains = searchDomains + " " + nameServer.getSearchDomain();
                    }
                }
            } else
                return "";
        } else
            return "";
        return searchDomains.trim();
    }

    /**
     * existAppFromList selects the exclude-application list when true and the include list when
     * false. Only package names that pass isDottedIdentifier are kept, joined with spaces. When
     * the chosen list is missing, the result is "".
     */
    public static String getSelectedApps(Gateway gateway, boolean existAppFromList) {

        String list = "";
        List<Application> applicationList = null;

        if (gateway != null && gateway.getTrafficSteering() != null) {

            if (existAppFromList && gateway.getTrafficSteering().getExcludeApplication() != null)
                applicationList = gateway.getTrafficSteering().getExcludeApplication().getApplicationList();
            else if (!existAppFromList && gateway.getTrafficSteering().getIncludeApplication() != null)
                applicationList = gateway.getTrafficSteering().getIncludeApplication().getApplicationList();
        }

        if (applicationList != null) {
            for (Application application : applicationList) {
                if (application.getAndroid() != null && application.getAndroid().getPaths() != null) {

                    if (!application.getAndroid().getPaths().getPathList().isEmpty()) {
                        for (String packageName : application.getAndroid().getPaths().getPathList()) {
                            if (GeneralUtils.isDottedIdentifier(packageName)) {
                                list = list + " " + packageName;
                            }
                        }
                    }
                }
            }
        } else
            return "";

        return list.trim();
    }

    /**
     * Joins the prefix of every traffic-steering route with spaces; a null gateway, steering block
     * or route list gives "".
     */
    public static String getRoutePrefixes(Gateway gateway) {

        String prefixes = "";
        if (gateway != null && gateway.getTrafficSteering() != null
                && gateway.getTrafficSteering().getRoutes() != null) {

            List<Route> routeList = gateway.getTrafficSteering().getRoutes().getRouteList();
            if (routeList != null) {
                for (Route route : routeList) {
                    route.getPrefix();
                    prefixes = prefixes + " " + route.getPrefix();
                }
            } else
                return "";
        } else
            return "";
        return prefixes.trim();
    }

    /*
     * Update Always On value in shared preference
     * Update default default connection info
     * Update default VPN profile UUID
     * */
    private static Enterprise applyAlwaysOn(Enterprise enterprise) {
        //Check preference once
        boolean alwaysOnPref = SaseApplication.getPreferenceStore().getBoolean("pref_always_on", false);
        // Settles always-on across enterprises: at most one stored enterprise keeps it, tracked by
        // the pref_always_on preference. This runs after buildVpnProfiles because
        // saveConnectionInfo needs the gateway UUIDs.
        AppLogger.debug("EnterpriseResponse", "Enterprise has Always ON: " + enterprise.getApplicationControl().isAlwaysOn());
        EnterpriseDao enterpriseDao = new EnterpriseDao(context);
        // If no stored enterprise has always-on, the preference is reset so a stale true cannot
        // block this enterprise from taking always-on.
        Enterprise storedAlwaysOnEnterprise = enterpriseDao.getAlwaysOnEnterprise();
        if (storedAlwaysOnEnterprise == null) {
            AppLogger.debug("EnterpriseResponse", "HandleAlwaysOn: No enterprise with always-on enabled. Reset preference always-on to false");
            SaseApplication.getPreferenceStore().put("pref_always_on", false);
            alwaysOnPref = false;
        }
        // This enterprise wants always-on and none holds it yet, so it claims the preference and
        // its top gateway becomes the default connection info.
        if (enterprise.getApplicationControl() != null && enterprise.getApplicationControl().isAlwaysOn() && !alwaysOnPref) {
            SaseApplication.getPreferenceStore().put("pref_always_on", true);
            // Save first connection to default connection info
            saveConnectionInfo(enterprise, "pref_default_connection_info", null);
        } else if (enterprise.getApplicationControl().isAlwaysOn() && alwaysOnPref && !enterprise.getEnterpriseName().equalsIgnoreCase(storedAlwaysOnEnterprise.getEnterpriseName())) {
            // This branch needs alwaysOnPref to be true, which implies a stored always-on
            // enterprise exists. When its name differs, this enterprise's flag is cleared so the
            // first owner keeps always-on.
            AppLogger.info("EnterpriseResponse", "Already a enterprise enabled with always-on, So disabling always-on for current enterprise.");
            enterprise.getApplicationControl().setAlwaysOn(false);
        }

        return enterprise;
    }

    /**
     * Rebuilds stored connection info only when it belongs to this enterprise, has a gateway, and
     * that gateway's name (ignoring case) is no longer in the new gateway list. The rebuild uses
     * the top gateway and passes the previous group as the preferred group.
     */
    private static void refreshConnectionInfo(Enterprise enterprise, String identifier) {

        ConnectionDao connectionDao = new ConnectionDao(context);
        ConnectionInfo preferenceConnectionInfo = connectionDao.getConnectionInfo(identifier);

        // The inner if below is the sole body of this unbraced if, so both the null/empty check
        // and the name match must hold.
        if (preferenceConnectionInfo != null && !TextUtils.isEmpty(preferenceConnectionInfo.getEnterpriseName()))
            if (preferenceConnectionInfo.getEnterpriseName().equalsIgnoreCase(enterprise.getEnterpriseName())) {
                boolean foundConnectedGateway = false;
                if (preferenceConnectionInfo.getGateway() != null) {
                    for (Gateway gateway : enterprise.getGateways().getGatewayList()) {
                        if (gateway.getName().equalsIgnoreCase(preferenceConnectionInfo.getGateway().getName()))
                            foundConnectedGateway = true;
                    }
                    if (!foundConnectedGateway) {
                        GroupedGateway groupedGateway = null;
                        if (preferenceConnectionInfo.isGrouped()) {
                            if (preferenceConnectionInfo.getGroupedGateway() != null)
                                groupedGateway = preferenceConnectionInfo.getGroupedGateway();
                        }
                        saveConnectionInfo(enterprise, identifier, groupedGateway);
                    }
                }
            }

    }

    /**
     * For each old gateway with a previous tunnel IP, finds the new gateway with the same name,
     * ignoring case. The inner loop does not break, so the last match wins, and the IP is copied
     * onto it. It does nothing when no saved copy exists or the new enterprise has no gateways
     * block.
     */
    private static Enterprise restorePreviousTunnelIps(Context context, Enterprise newEnterprise) {

        EnterpriseDao enterpriseDao = new EnterpriseDao(context);
        Enterprise oldEnterprise = enterpriseDao.getEnterprise(newEnterprise.getEnterpriseName());
        if (oldEnterprise != null && !TextUtils.isEmpty(oldEnterprise.getEnterpriseName())) {

            if (newEnterprise.getGateways() != null) {
                List<Gateway> oldGatewayList = oldEnterprise.getGateways().getGatewayList();
                List<Gateway> newGatewayList = newEnterprise.getGateways().getGatewayList();
                Gateway newGateway = null;
                int index = -1;

                for (Gateway gateway : oldGatewayList) {
                    if (!TextUtils.isEmpty(gateway.getPreviousTunnelIp())) {
                        newGateway = null;
                        index = -1;
                        int count = 0;
                        for (Gateway gateway1 : newGatewayList) {
                            if (gateway1.getName().equalsIgnoreCase(gateway.getName())) {
                                index = count;
                                newGateway = gateway1;
                            }
                            count++;
                        }
                        if (newGateway != null && index != -1) {
                            newGateway.setPreviousTunnelIp(gateway.getPreviousTunnelIp());
                            newGatewayList.set(index, newGateway);
                        }
                    }
                }
                newEnterprise.getGateways().setGatewayList(newGatewayList);
            }
        }
        return newEnterprise;
    }

    /**
     * Tunnel monitoring is switched off on every save, whatever the server sent.
     */
    private static Enterprise disableTunnelMonitoring(Enterprise enterprise) {
        if (enterprise.getApplicationControl() != null && enterprise.getApplicationControl().getTunnelMonitoring() != null) {
            enterprise.getApplicationControl().getTunnelMonitoring().setTunnelMonitorStatus(false);
        }
        return enterprise;
    }

    /**
     * Carries user choices from the saved copy of the same enterprise into the incoming one, then
     * derives always-on for API versions above one.
     */
    private static Enterprise mergeExistingSettings(Context context, Enterprise enterprise) {
        EnterpriseDao enterpriseDao = new EnterpriseDao(context);
        Enterprise enterpriseSaved = enterpriseDao.getEnterprise(enterprise.getEnterpriseName());
        if (enterpriseSaved != null && !TextUtils.isEmpty(enterpriseSaved.getEnterpriseName())) {
            // For a registered name, the saved remember-credential and always-on flags override
            // the server values. Otherwise the password is cleared when remembering is off.
            if (enterpriseDao.isEnterpriseName(enterprise.getEnterpriseName())) {
                enterprise.getApplicationControl().setRememberCredential(enterpriseSaved.getApplicationControl().isRememberCredential());
                enterprise.getApplicationControl().setAlwaysOn(enterpriseSaved.getApplicationControl().isAlwaysOn());
            } else if (enterprise.getApplicationControl() != null) {
                if (!enterprise.getApplicationControl().isRememberCredential()) {
                    enterprise.getUser().setPassword("");
                }
            }
            AppLogger.debug("EnterpriseResponse", "Existing Details: User modified status " + enterpriseSaved.isUserModifiedAlwaysOn()
                    + " , AlwaysOnBoolean " + enterpriseSaved.getApplicationControl().isAlwaysOn() + ", Portal value " + enterpriseSaved.isAlwaysONEnabledInPortal());
        }

        // If version is above 1 then set Always On to based on Always Connected status
        if (GeneralUtils.isVersionAboveOne(enterprise) && enterprise.getApplicationControl() != null) {
            // For a registered enterprise, isAlwaysOn here is already the saved value. When it is
            // on but no AlwaysConnected block came from the server, a default block is created
            // that allows disconnect, uses an interval of 120 and fails open.
            if (enterprise.getApplicationControl().isAlwaysOn() && enterprise.getApplicationControl().getAlwaysConnected() == null) {
                AppLogger.debugAtLevel2("EnterpriseResponse", "Always Connected is null, create default pojo");
                AlwaysConnected alwaysConnected = new AlwaysConnected();
                alwaysConnected.setAllowDisconnect(true);
                alwaysConnected.setDisconnectInterval(120L);
                alwaysConnected.setFailMode(FailMode.Open.toString());
                enterprise.getApplicationControl().setAlwaysConnected(alwaysConnected);
            }

            // The portal flag is true exactly when an AlwaysConnected block exists, which includes
            // the default just created.
            enterprise.setAlwaysONEnabledInPortal(enterprise.getApplicationControl() != null
                    && enterprise.getApplicationControl().getAlwaysConnected() != null);
            AppLogger.debug("EnterpriseResponse", " Portal AlwaysON detail " + enterprise.isAlwaysONEnabledInPortal());
            // Always-on follows the portal flag unless the saved copy records a user edit, in
            // which case the saved value is kept. For example, with no block and always-on false,
            // the result is false. With always-on true, the default block makes it true.
            if (enterpriseDao.isEnterpriseName(enterprise.getEnterpriseName())) {
                if (!enterprise.getEnterpriseName().equalsIgnoreCase(enterpriseSaved.getEnterpriseName())
                        || !enterpriseSaved.isUserModifiedAlwaysOn()) {
                    enterprise.getApplicationControl().setAlwaysOn(enterprise.getApplicationControl() != null && enterprise.getApplicationControl().getAlwaysConnected() != null);
                } else// honor the edit gateway status
                {
                    enterprise.getApplicationControl().setAlwaysOn(enterpriseSaved.getApplicationControl().isAlwaysOn());
                }
            } else {
                enterprise.getApplicationControl().setAlwaysOn(enterprise.getApplicationControl() != null && enterprise.getApplicationControl().getAlwaysConnected() != null);
            }
            AppLogger.debug("EnterpriseResponse", " Honor edit gateway AlwaysON " + enterprise.getApplicationControl().isAlwaysOn());
        }

        return enterprise;
    }

    /**
     * The last connection info is always cleared first. It is restored from the saved copy only if
     * its gateway name still appears in the new gateway list, so it never points at a removed
     * gateway.
     */
    private static Enterprise restoreLastConnection(Context context, Enterprise enterprise) {
        EnterpriseDao enterpriseDao = new EnterpriseDao(context);
        Enterprise enterpriseSaved = enterpriseDao.getEnterprise(enterprise.getEnterpriseName());
        enterprise.setLastConnectionInfo(null);
        if (enterpriseSaved != null && enterpriseSaved.getLastConnectionInfo() != null && !TextUtils.isEmpty(enterpriseSaved.getEnterpriseName())) {
            for (Gateway gateway : enterprise.getGateways().getGatewayList()) {
                if (gateway.getName().equalsIgnoreCase(enterpriseSaved.getLastConnectionInfo().getGateway().getName())) {
                    enterprise.setLastConnectionInfo(enterpriseSaved.getLastConnectionInfo());
                    break;
                }
            }
        }
        return enterprise;
    }

    /**
     * Appends every user-added gateway from the saved copy to the incoming list, so a sync that
     * lacks them does not drop them. This runs before buildVpnProfiles, so those gateways also get
     * profiles.
     */
    private static Enterprise restoreUserAddedGateways(Context context, Enterprise enterprise) {
        List<Gateway> currentGateways = enterprise.getGateways().getGatewayList();
        EnterpriseDao enterpriseDao = new EnterpriseDao(context);
        Enterprise enterpriseSaved = enterpriseDao.getEnterprise(enterprise.getEnterpriseName());
        if (enterpriseSaved != null && !TextUtils.isEmpty(enterpriseSaved.getEnterpriseName())) {
            for (Gateway gateway : enterpriseSaved.getGateways().getGatewayList()) {
                if (gateway.isUserAdded()) {
                    currentGateways.add(gateway);
                }
            }
        }
        enterprise.getGateways().setGatewayList(currentGateways);
        return enterprise;
    }

    /**
     * Builds and saves one IKEv2-EAP profile per gateway, then replaces the gateway list with the
     * same gateways, each now carrying its profile UUID.
     */
    private static Enterprise buildVpnProfiles(Enterprise enterprise) {

        if (enterprise != null && enterprise.getGateways() != null) {

            List<Gateway> gatewayList = enterprise.getGateways().getGatewayList();
            VpnProfile vpnProfile;

            CertificateUtils certificateUtils = new CertificateUtils(context);
            // import certificate if there

            List<Gateway> newGatewayList = new ArrayList<>();

            boolean isFqdnPreferred = GeneralUtils.isFqdnPreferredIke();
            // The EAP identity and the private IP are computed once and shared by every gateway's
            // profile.
            String fqdnVal = GeneralUtils.prepareEapId(enterprise.getUser().getName(), enterprise.getEnterpriseName(), isFqdnPreferred);
            String clientIp = GeneralUtils.getPrivateIp();
            for (Gateway gateway : gatewayList) {
                vpnProfile = new VpnProfile();
                // Profile name is the trimmed enterprise name with spaces turned into underscores,
                // plus "-" and the gateway name; for example " My Org " and gateway "east" give
                // "My_Org-east".
                String alias = enterprise.getEnterpriseName().trim().replace(" ", "_");
                alias = alias + "-" + gateway.getName();
                // An existing profile with the same name keeps its UUID, so the UUIDs stored in
                // default and current connection info stay valid across syncs; otherwise a random
                // UUID is made.
                VpnProfile existingProfile = profileStore.getProfileByName(alias);

                UUID uuid;
                if (existingProfile != null && existingProfile.getUUID() != null) {
                    uuid = existingProfile.getUUID();
                } else {
                    uuid = UUID.randomUUID();
                }
                vpnProfile.setUUID(uuid);
                vpnProfile.setName(alias);

                // Server address
                if (gateway.getHost() != null) {
                    // Server address and remote ID both come from the single host, else from the
                    // first host entry. When neither exists both stay unset, which
                    // fillCaptivePortalHosts tries to prevent.
                    vpnProfile.setGateway(gateway.getHost());
                    vpnProfile.setRemoteId(gateway.getHost());
                } else if (gateway.getHosts() != null && gateway.getHosts().getHostList() != null && gateway.getHosts().getHostList().size() > 0) {
                    vpnProfile.setGateway(gateway.getHosts().getHostList().get(0));
                    vpnProfile.setRemoteId(gateway.getHosts().getHostList().get(0));
                }

                vpnProfile.setVpnType(VpnType.IKEV2_EAP);

                vpnProfile.setLocalId(isFqdnPreferred ? fqdnVal : clientIp);

                int lifetime = 34560;

                if (gateway.getIke() != null) {
                    // let's store the default lifetime in vpn profile itself
                    lifetime = Integer.parseInt(TextUtils.isEmpty(gateway.getIke().getLifetime()) ? "34560" : gateway.getIke().getLifetime());
                    vpnProfile.setIkeLifetime(lifetime);
                } else {
                    // if ike object is null then use the default ike lifetime
                    vpnProfile.setIkeLifetime(lifetime);
                }

                // IPsec lifetime, default 34560
                if (gateway.getIpsec() != null) {
                    // Same rule as the IKE lifetime: an empty or absent value gives 34560, and
                    // non-numeric text throws.
                    vpnProfile.setIpsecLifetime(Integer.parseInt(TextUtils.isEmpty(gateway.getIpsec().getLifetime()) ? "34560" : gateway.getIpsec().getLifetime()));
                } else {
                    vpnProfile.setIpsecLifetime(34560);
                }
                // Set Ike Proposal
                vpnProfile.setIkeProposal(GeneralUtils.getIkeProposal(gateway));

                //set ESP Proposal
                vpnProfile.setEspProposal(GeneralUtils.getEspProposal(gateway));

                // set search domains (space separated)
                vpnProfile.setSearchDomains(getSearchDomains(gateway));

                // set DNS server IP addresses (space separated)
                vpnProfile.setDnsServers(getNameServers(gateway));

                // set route prefixes (space separated)
                vpnProfile.setRoutePrefixes(getRoutePrefixes(gateway));

                // Split tunnelling is off unless a traffic-steering block says otherwise.
                boolean splitTunnel = gateway.getTrafficSteering() != null && gateway.getTrafficSteering().isSplitTunnel();

                // set default route
                vpnProfile.setFlags(splitTunnel ? null
                        : Integer.valueOf(3));

                // Split tunnel reads the include list and uses SELECTED_APPS_ONLY; full tunnel
                // reads the exclude list and uses SELECTED_APPS_EXCLUDE. An empty result sets no
                // app handling.
                String selectedApps = getSelectedApps(gateway, !splitTunnel);// !true --> Exclude Apps
                if (!TextUtils.isEmpty(selectedApps)) {
                    // set selected apps
                    vpnProfile.setSelectedAppsHandling(splitTunnel ?
                            VpnProfile.SelectedAppsHandling.SELECTED_APPS_ONLY :
                            VpnProfile.SelectedAppsHandling.SELECTED_APPS_EXCLUDE);
                    vpnProfile.setSelectedApps(selectedApps);
                }

                if (enterprise.getUser() != null) {
                    vpnProfile.setUsername(GeneralUtils.prepareEapId(enterprise.getUser().getName(), enterprise.getEnterpriseName(), isFqdnPreferred));
                }

                // The profile is saved before certificates are handled, so it is stored even if
                // certificate handling fails afterwards.
                profileStore.saveProfile(vpnProfile);

                // Above version one the CA certificate is the gateway's own, possibly copied from
                // the captive portal by fillCaptivePortalHosts. Version one reads it from the
                // authentication block instead.
                if (GeneralUtils.isVersionAboveOne(enterprise)) {
                    if (gateway.getCaCertificate() != null)
                        certificateUtils.handleCertificate(gateway.getCaCertificate());
                } else {
                    if (gateway.getAuthentication() != null) {
                        certificateUtils.handleCertificate(gateway.getAuthentication().getCaCertificate());
                    }
                }

                if (gateway.getAuthentication() != null) {
                    certificateUtils.handleCertificate(gateway.getAuthentication().getCertificate());
                }

                // The UUID set here is what saveConnectionInfo later writes as the default VPN
                // profile.
                gateway.setUuid(uuid);
                newGatewayList.add(gateway);
            }
            enterprise.getGateways().setGatewayList(newGatewayList);
        }
        return enterprise;
    }

    /**
     * Only for API versions above one. A gateway without a CA certificate takes the captive
     * portal's, and a gateway without hosts gets a single host parsed from the captive portal URL.
     * Both must be done before buildVpnProfiles reads hosts and certificates.
     */
    private static Enterprise fillCaptivePortalHosts(Enterprise enterprise) {
        List<Gateway> gatewayList = enterprise.getGateways().getGatewayList();
        if (GeneralUtils.isVersionAboveOne(enterprise) && !gatewayList.isEmpty()) {

            List<String> hostList;
            for (Gateway gateway : gatewayList) {

                if (gateway.getCaCertificate() == null && gateway.getCaptivePortal() != null && gateway.getCaptivePortal().getCaCertificate() != null) {
                    gateway.setCaCertificate(gateway.getCaptivePortal().getCaCertificate());
                }
                // getHostList is called on non-null Hosts without a null check, so a Hosts object
                // must carry a list here.
                if ((gateway.getHosts() == null || gateway.getHosts().getHostList().isEmpty()) && gateway.getCaptivePortal() != null && gateway.getCaptivePortal().getUrl() != null) {
                    gateway.setHosts(new Hosts());
                    hostList = new ArrayList<>();
                    String value = gateway.getCaptivePortal().getUrl();
                    String urlHost;

                    try {
                        URL url = new URL(value);
                        urlHost = url.getHost();
                        int port = new URL(value).getPort();
                        if (port != -1 && TextUtils.isEmpty(gateway.getServicePort()))
                            gateway.setServicePort(String.valueOf(port));
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        // On a malformed URL, the simpler string parse of extractHost supplies the
                        // host instead.
                        urlHost = extractHost(gateway.getCaptivePortal().getUrl());
                    }
                    hostList.add(urlHost);
                    gateway.getHosts().setHostList(hostList);
                }
            }
        }
        return enterprise;
    }

    /**
     * Entry point for a profile response. Alias, server URL and password are trimmed and the
     * shared store and context are set first. The enterprise then passes through the helpers in an
     * order each step depends on, and is finally stored as JSON keyed by the alias.
     */
    public static boolean saveEnterprise(Context context, Enterprise enterprise, String alias, String serverUrl, String password, String response) {


        /**
         * Initialization code starts here
         *
         * */
        if (!SaseApplication.isVpnConnected())
            SaseApplication.initVpnManager();
        // The VPN manager is created first when no VPN is connected, so the store read here is
        // available.
        profileStore = SaseApplication.getVpnManager();
        alias = alias.trim();
        serverUrl = serverUrl.trim();
        password = password.trim();

        enterprise.setRawXmlData(response);

        // Must precede every helper that reads the shared context field.
        EnterpriseResponseHandler.context = context;

        enterprise.setEnterpriseName(alias);
        enterprise.setServerUrl(serverUrl);


        // Runs first because it can overwrite the remember-credential flag that decides below
        // whether the password is stored.
        enterprise = mergeExistingSettings(context, enterprise);

        // The trimmed password is stored only when remember-credential is on; otherwise whatever
        // password the enterprise already holds stays.
        if (enterprise.getApplicationControl().isRememberCredential()) {
            enterprise.getUser().setPassword(password);
        }

        //Adding removed gateway from profile sync
        enterprise = restoreUserAddedGateways(context, enterprise);

        // Additional Features
        enterprise = restoreLastConnection(context, enterprise);

        //Restore previous tunnel ips
        enterprise = restorePreviousTunnelIps(context, enterprise);

        // Fill the host with captive portal URL host
        enterprise = fillCaptivePortalHosts(enterprise);

        /*
         * Profile building part
         * */
        // disable the tunnel monitoring
        enterprise = disableTunnelMonitoring(enterprise);
        // Build and disable always on if multiple AlwaysOn is there
        // Save the always_on_connection info
        // Save the current_connection_info
        enterprise = buildVpnProfiles(enterprise);

        // Runs after buildVpnProfiles because claiming always-on saves connection info that reads
        // gateway UUIDs.
        enterprise = applyAlwaysOn(enterprise);

        // Both default and current connection info are checked, so neither keeps a gateway this
        // sync removed.
        refreshConnectionInfo(enterprise, "pref_default_connection_info");

        refreshConnectionInfo(enterprise, "pref_current_connection_info");

        // Update sync update time
        enterprise.setLastProfileSync(System.currentTimeMillis());

        // Retain Eip Agent Profile Status
        enterprise.setEipAgentProfile(enterprise.getEipAgentProfile());

        // Serialized only after every step, so the stored JSON includes the UUIDs, restored fields
        // and sync time.
        String enterpriseJSon = new Gson().toJson(enterprise, Enterprise.class);

        // Let the current enterprise details be just the active enterprise
        EnterpriseDao enterpriseDao = new EnterpriseDao(context);
        // Registering the name makes isEnterpriseName true on later syncs, which switches
        // mergeExistingSettings to keep the saved choices.
        enterpriseDao.addEnterpriseName(alias);

        // The preference key joins the enterprise-values resource string and the alias with an
        // underscore, so each alias has its own stored JSON.
        SaseApplication.getPreferenceStore().put(GeneralUtils.joinWithUnderscore(context.getString(R.string.pref_enterprise_values), alias), enterpriseJSon);

        return false;
    }

    /**
     * A top-level time-based OTP block takes precedence, and then the top-level OTP flag is used.
     * Otherwise the capabilities block (v2.0) is read, then the register block (v1.0). A null
     * response gives "BASIC".
     */
    public static String getOtpType(GeneralResponse generalResponse) {

        boolean oneTimePassword = false;
        boolean timeBasedOtp = false;

        if (generalResponse != null) {
            oneTimePassword = generalResponse.isOneTimePassword();
            if (generalResponse.getTimeBasedOtp() == null) {
                if (generalResponse.getCapabilities() != null) { // v2.0 check otp attributes
                    if (generalResponse.getCapabilities().getTimeBasedOtp() != null) {
                        timeBasedOtp = generalResponse.getCapabilities().getTimeBasedOtp().isStatus();
                    }
                    oneTimePassword = generalResponse.getCapabilities().isOneTimePassword();
                } else if (generalResponse.getRegister() != null) // v1.0 check otp attributes
                {
                    if (generalResponse.getRegister().getTimeBasedOtp() != null) {
                        timeBasedOtp = generalResponse.getRegister().getTimeBasedOtp().isStatus();
                    }
                    oneTimePassword = generalResponse.getRegister().isOneTimePassword();
                }


            } else {
                timeBasedOtp = generalResponse.getTimeBasedOtp().isStatus();
            }
        }

        // Mapping: OTP only gives "OTP", any time-based OTP gives "TOTP" even with OTP also set,
        // and neither gives "BASIC".
        if (oneTimePassword && !timeBasedOtp) {
            return "OTP";
        } else if (timeBasedOtp && !oneTimePassword) {
            return "TOTP";
        } else if (!oneTimePassword && !timeBasedOtp) {
            return "BASIC";
        } else if (oneTimePassword && timeBasedOtp) {
            return "TOTP";
        } else {
            return "";
        }

    }

}
