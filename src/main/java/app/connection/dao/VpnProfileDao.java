/*
 * Manages VPN profiles in the store obtained from SaseApplication. It keeps a placeholder profile
 * for the blocked state, deletes profiles that match no gateway known to EnterpriseDao, and
 * rewrites a connection profile's credentials. The constructor initialises the VPN manager when
 * the VPN is not connected before fetching the store, and every method relies on that store. The
 * blocking profile is found by name, connection profiles by UUID.
 */
package app.connection.dao;

import android.content.Context;

import com.dorroria.data.vpnprofile.VpnProfile;
import com.dorroria.data.vpnprofile.VpnType;
import com.eltator.sase.SaseApplication;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.Gateway;
import com.eltator.sase.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.strongswan.android.logic.VpnStateService;

import h3.VpnProfileStore;

/**
 * Data Object for VPN Profile storage
 */

public class VpnProfileDao {

    Context context;
    VpnProfileStore store;

    public VpnProfileDao(Context ctx) {
        context = ctx;

        if (!SaseApplication.isVpnConnected()) SaseApplication.initVpnManager();

        store = SaseApplication.getVpnManager();
    }

    /**
     * Get blocking profile, create if not existent
     */
    public VpnProfile getBlockingProfile() {
        // Creating first lets the lookup below find a profile; if the save in
        // createBlockingProfile fails, the lookup can still return null.
        if (!hasBlockingProfile()) {
            createBlockingProfile();
        }

        return store.getProfileByName(VpnStateService.State.BLOCKED.toString());
    }

    /**
     * Check if Blocking VPN Profile exists
     */
    public boolean hasBlockingProfile() {
        VpnProfile vpnProfileBlockingSaved = store.getProfileByName(VpnStateService.State.BLOCKED.toString());

        return (vpnProfileBlockingSaved != null);
    }

    /**
     * Delete stored VPN profiles whose UUID belongs to no known enterprise gateway.
     */
    public void removeStaleProfiles() {
        EnterpriseDao dao = new EnterpriseDao(context);
        List<String> enterprises = dao.getEnterpriseNames();
        List<UUID> uuids = new ArrayList<UUID>();

        if (enterprises != null && enterprises.size() > 0) {
            for (String enterprise : enterprises) {
                List<Gateway> gateways = dao.getSortedGateways(enterprise);

                for (Gateway gateway : gateways) {
                    uuids.add(gateway.getUuid());
                }
            }
        }

        // When no gateway UUIDs are collected, for example with no enterprises, nothing is deleted
        // rather than every profile.
        if (uuids.size() > 0) {
            for (VpnProfile profile : store.getAllProfiles()) {
                // Any profile whose UUID is not a gateway UUID is deleted, which can include the
                // blocking profile; getBlockingProfile recreates it when next asked.
                if (!uuids.contains(profile.getUuid())) {
                    store.deleteProfile(profile);
                }
            }
        }
    }

    /**
     * Create the Blocking profile
     */
    public boolean createBlockingProfile() {
        VpnProfile vpnProfileBlocking = new VpnProfile();
        // A new random UUID each time; the profile is identified by its name, the BLOCKED state's
        // string, not by UUID.
        vpnProfileBlocking.setUuid(UUID.randomUUID());
        vpnProfileBlocking.setName(VpnStateService.State.BLOCKED.toString());
        vpnProfileBlocking.setGateway("blocking.com");
        vpnProfileBlocking.setVpnType(VpnType.IKEV2_EAP);
        vpnProfileBlocking.setUsername("Blocking");

        return store.saveProfile(vpnProfileBlocking);
    }

    /**
     * Update the stored profile of the connection with the current EAP id and local id,
     * saving it only when something changed.
     */
    public boolean updateProfileCredentials(ConnectionInfo connectionInfo, boolean disconnect) {
        VpnProfile vpnProfileConnected = store.getProfileByUuid(connectionInfo.getVpnProfileUuid());
        boolean success = false;

        // The EAP id depends on the disconnect flag, so one connection can yield different ids for
        // connecting and disconnecting.
        String eapIdProfile = GeneralUtils.prepareEapId(connectionInfo.getUsername(), connectionInfo.getEnterpriseName(), disconnect);
        String ipAddress = GeneralUtils.getPrivateIp();
        boolean vpnProfileModified = false;

        // The username is replaced only when a stored one exists and differs ignoring case.
        if (vpnProfileConnected != null && vpnProfileConnected.getUsername() != null && !vpnProfileConnected.getUsername().equalsIgnoreCase(eapIdProfile)) {
            vpnProfileConnected.setUsername(eapIdProfile);
            vpnProfileModified = true;
        }

        // On disconnect the local id becomes the EAP id, otherwise the device's private IP; a null
        // local id is always replaced.
        if (disconnect) {
            if (vpnProfileConnected != null && (vpnProfileConnected.getLocalId() == null || !vpnProfileConnected.getLocalId().equalsIgnoreCase(eapIdProfile))) {
                vpnProfileConnected.setLocalId(eapIdProfile);
                vpnProfileModified = true;
            }

        } else {
            if (vpnProfileConnected != null && (vpnProfileConnected.getLocalId() == null || !vpnProfileConnected.getLocalId().equalsIgnoreCase(ipAddress))) {
                vpnProfileConnected.setLocalId(ipAddress);
                vpnProfileModified = true;
            }
        }

        // Saving only on change means false is returned both when the profile is missing and when
        // nothing differed.
        if (vpnProfileModified) success = store.saveProfile(vpnProfileConnected);

        return success;
    }
}
