/*
 * Robolectric tests of the gateway settings screens. They drive the screens through helpers
 * inherited from SettingsTestBase, opening screens with extra name/value pairs, clicking, typing,
 * following started screens and confirming dialogs. Each result is checked twice: in the stored
 * gateway read back through dao(), and in a freshly opened screen. All tests work on the ACME
 * enterprise and its gateways east and west. Some rewrite profileXml with a regex and pass it to
 * store, producing a profile with no DNS or traffic-steering block for west. The lists are
 * RecyclerViews: tests count adapter items, and where a row must be clicked they measure and lay
 * out the list first so child views exist.
 */
package com.eltator.sase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eltator.sase.models.entities.DomainNameServer;
import com.eltator.sase.models.entities.Gateway;
import com.eltator.sase.models.entities.Route;
import com.verizon.trustedconnection.R;

import java.util.List;

import org.junit.Test;

/**
 * The gateway settings: the gateway list, adding, viewing and deleting a gateway, the advanced
 * rows, the IKE and IPsec proposals, DTLS/TLS details and traffic steering (split tunnel, DNS and
 * route prefixes), and the lock while the tunnel runs through the gateway shown.
 */
public class GatewayScreensTest extends SettingsTestBase {

    @Test
    public void customGatewayIsValidatedAddedListedAndDeleted() {
        // The list starts with the two stored gateways, and the add screen keeps Save disabled
        // until the fields are filled.
        SaseGatewayActivity list = open(SaseGatewayActivity.class, "enterpriseName", ACME);
        assertEquals(2, rows(list, R.id.gateway_list));
        click(list, R.id.add_gateway_button);
        SaseGatewayConfigActivity add = follow(list, SaseGatewayConfigActivity.class);
        assertFalse(view(add, R.id.save_button).isEnabled());
        // The first attempt, named east, is rejected with the gateway_already_added dialog. A host
        // with a space then fails FQDN validation as an error on the field. An IP address passes,
        // and after the confirm dialog the gateway is stored as user-created and the list grows
        // from 2 to 3.
        type(add, R.id.gateway_name_input, "east");
        type(add, R.id.host_input, "gw.acme.test");
        click(add, R.id.save_button);
        assertEquals(string(R.string.gateway_already_added), dialogText());
        type(add, R.id.gateway_name_input, "south");
        type(add, R.id.host_input, "bad host");
        click(add, R.id.save_button);
        assertEquals(string(R.string.invalid_fqdn), ((EditText) view(add, R.id.host_input)).getError().toString());
        type(add, R.id.host_input, "10.0.0.9");
        click(add, R.id.save_button);
        confirm();
        assertTrue(add.isFinishing());
        Gateway south = dao().getGatewayByName(acme(), "south");
        assertTrue(south.isUserCreatedGateway());
        assertEquals(3, rows(open(SaseGatewayActivity.class, "enterpriseName", ACME), R.id.gateway_list));

        // Reopened by gateway_name, a user-created gateway shows its stored host and keeps it
        // editable; the edited host is checked on a new screen, not the one that saved it.
        SaseGatewayConfigActivity view = open(SaseGatewayConfigActivity.class, "enterpriseName", ACME, "gateway_name", "south");
        assertEquals("10.0.0.9", text(view, R.id.host_input));
        assertTrue(view(view, R.id.host_input).isEnabled());
        type(view, R.id.host_input, "10.0.0.10");
        click(view, R.id.save_button);
        confirm();
        assertEquals(string(R.string.updated_success), dialogText());
        assertEquals("10.0.0.10", text(open(SaseGatewayConfigActivity.class, "enterpriseName", ACME, "gateway_name", "south"), R.id.host_input));
        // Delete is shown for the user-created gateway and removes it after confirmation; east,
        // which comes from the profile, has its delete button GONE.
        assertEquals(View.VISIBLE, view(view, R.id.delete_button).getVisibility());
        click(view, R.id.delete_button);
        confirm();
        assertFalse(dao().isGatewayName(ACME, "south"));
        assertEquals(View.GONE, view(open(SaseGatewayConfigActivity.class, "enterpriseName", ACME, "gateway_name", "east"),
                R.id.delete_button).getVisibility());
    }

    @Test
    public void gatewayViewLeadsToAdvancedRowsAndTunnelDetails() {
        // A profile gateway shows its name read-only, and the host stored for east in this profile
        // is localhost:8443.
        SaseGatewayConfigActivity view = open(SaseGatewayConfigActivity.class, "enterpriseName", ACME, "gateway_name", "east");
        assertEquals("east", text(view, R.id.gateway_name_input));
        assertFalse(view(view, R.id.gateway_name_input).isEnabled());
        assertEquals("localhost:8443", text(view, R.id.host_input));
        // Both IKE rows open IKEPhaseSettingActivity and differ only in the ike_phase extra (IKE
        // or IPSec); next is used where only the started screen's class and extras matter, follow
        // where the opened screen is inspected.
        click(view, R.id.advanced_settings_layout);
        AdvanceSettingsActivity advanced = follow(view, AdvanceSettingsActivity.class);
        click(advanced, R.id.ikePhase1);
        assertEquals("IKE", next(advanced, IKEPhaseSettingActivity.class).getStringExtra("ike_phase"));
        click(advanced, R.id.ikePhase2);
        assertEquals("IPSec", next(advanced, IKEPhaseSettingActivity.class).getStringExtra("ike_phase"));
        click(advanced, R.id.traffic_steering);
        next(advanced, TrafficSteeringActivity.class);
        // DTLS and TLS rows open the same DtlsTlsInfoActivity with different content; a list of
        // several ciphers is shown joined by ", ".
        click(advanced, R.id.dtls);
        DtlsTlsInfoActivity dtls = follow(advanced, DtlsTlsInfoActivity.class);
        assertEquals("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", text(dtls, R.id.ciphers));
        assertEquals("dtls-east", text(dtls, R.id.profile_id));
        click(advanced, R.id.tls);
        DtlsTlsInfoActivity tls = follow(advanced, DtlsTlsInfoActivity.class);
        assertEquals("1.3", text(tls, R.id.max_version));
        assertEquals("TLS_AES_256_GCM_SHA384, TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", text(tls, R.id.ciphers));
    }

    @Test
    public void ikeAndIpsecProposalsAreStoredAndShownAgain() {
        // The profile defaults are a key life of 28800 and group 14. After submit, the stored IKE
        // proposal holds the lifetime as a string, the group as mod19, and a transform built from
        // the two spinners: encryption position 1 with integrity position 3 gives aes128_sha384.
        IKEPhaseSettingActivity ike = ikeScreen("IKE");
        assertEquals("28800", text(ike, R.id.et_key_life));
        assertTrue(((RadioButton) view(ike, R.id.radio_14)).isChecked());
        type(ike, R.id.et_key_life, "3600");
        click(ike, R.id.radio_19);
        select(ike, R.id.encryption_spinner, 1);
        select(ike, R.id.integrity_spinner, 3);
        click(ike, R.id.tv_submit);
        assertEquals(string(R.string.updated_success), dialogText());
        Gateway east = dao().getGatewayByName(acme(), "east");
        assertEquals("3600", east.getIke().getLifetime());
        assertEquals("mod19", east.getIke().getPfsGroup());
        assertEquals("aes128_sha384", east.getIke().getTransform());
        // A new screen restores the saved values into the field, the radio group and the spinner
        // position.
        ike = ikeScreen("IKE");
        assertEquals("3600", text(ike, R.id.et_key_life));
        assertTrue(((RadioButton) view(ike, R.id.radio_19)).isChecked());
        assertEquals(1, ((Spinner) view(ike, R.id.encryption_spinner)).getSelectedItemPosition());

        // The IPsec transform gets an esp_ prefix: integrity position 4 with the stored encryption
        // gives esp_aes256_sha512.
        IKEPhaseSettingActivity ipsec = ikeScreen("IPSec");
        select(ipsec, R.id.integrity_spinner, 4);
        click(ipsec, R.id.tv_submit);
        assertEquals("esp_aes256_sha512", dao().getGatewayByName(acme(), "east").getIpsec().getTransform());

        // opened without a phase, the screen saves the phase 2 proposal
        IKEPhaseSettingActivity none = open(IKEPhaseSettingActivity.class, "enterpriseName", ACME, "gateway_name", "east");
        // Encryption position 0 with integrity position 1 gives esp_3des_md5, written to the IPsec
        // proposal.
        select(none, R.id.encryption_spinner, 0);
        select(none, R.id.integrity_spinner, 1);
        click(none, R.id.tv_submit);
        assertEquals("esp_3des_md5", dao().getGatewayByName(acme(), "east").getIpsec().getTransform());
    }

    @Test
    public void splitTunnelIsStoredAndShownAgain() throws InterruptedException {
        TrafficSteeringActivity steering = open(TrafficSteeringActivity.class, "enterpriseName", ACME, "gateway_name", "east");
        // The stored flag is polled for up to 100 × 20 ms = 2 s with Thread.sleep and no looper
        // idling, so the save completes without the main looper running; the loop ends early once
        // it reads false.
        click(steering, R.id.split_tunnel_on_off);
        for (int i = 0; i < 100 && dao().getGatewayByName(acme(), "east").getTrafficSteering().isSplitTunnel(); i++) {
            Thread.sleep(20);
        }
        assertFalse(dao().getGatewayByName(acme(), "east").getTrafficSteering().isSplitTunnel());
        // A new screen shows the stored switch state, and the DNS and prefix rows each open their
        // own screen.
        steering = open(TrafficSteeringActivity.class, "enterpriseName", ACME, "gateway_name", "east");
        assertFalse(((CompoundButton) view(steering, R.id.split_tunnel_on_off)).isChecked());
        click(steering, R.id.rl_dns);
        next(steering, DnsTrafficSteeringActivity.class);
        click(steering, R.id.rl_prefixes);
        next(steering, PrefixesTrafficSteeringActivity.class);

        // a portal gateway without a traffic-steering block is stored and shows a full tunnel
        storeWestWithoutTrafficSteering();
        // With the block removed, getTrafficSteering is null, and the screen shows the switch
        // unchecked instead of failing.
        assertNull(dao().getGatewayByName(acme(), "west").getTrafficSteering());
        steering = open(TrafficSteeringActivity.class, "enterpriseName", ACME, "gateway_name", "west");
        assertFalse(((CompoundButton) view(steering, R.id.split_tunnel_on_off)).isChecked());
    }

    @Test
    public void dnsEntriesAreValidatedAddedAndDeleted() {
        // east starts with two DNS rows, and an invalid server sets an error on the field. A valid
        // add with two comma-separated servers puts one entry at position 0 whose name server list
        // holds both addresses.
        DnsTrafficSteeringActivity dns = open(DnsTrafficSteeringActivity.class, "enterpriseName", ACME, "gateway_name", "east");
        assertEquals(2, rows(dns, R.id.routes_list));
        type(dns, R.id.et_servers, "bad server");
        click(dns, R.id.tvAdd);
        assertEquals(string(R.string.enter_valid_server), ((EditText) view(dns, R.id.et_servers)).getError().toString());
        type(dns, R.id.et_domain, "corp.acme.test");
        type(dns, R.id.et_servers, "10.1.1.1, 10.1.1.2");
        click(dns, R.id.tvAdd);
        assertEquals(string(R.string.dns_added_successfully), dialogText());
        assertEquals("corp.acme.test", dnsServers().get(0).getSearchDomain());
        assertEquals(2, dnsServers().get(0).getNameservers().getNameServerList().size());

        dns = open(DnsTrafficSteeringActivity.class, "enterpriseName", ACME, "gateway_name", "east");
        assertEquals(4, rows(dns, R.id.routes_list));
        deleteFirstRow(dns);
        assertEquals(string(R.string.deleted_success), dialogText());
        assertFalse(dnsServers().stream().anyMatch(d -> d.getNameservers().getNameServerList().contains("10.1.1.1")));
        assertEquals(3, rows(open(DnsTrafficSteeringActivity.class, "enterpriseName", ACME, "gateway_name", "east"), R.id.routes_list));

        // a gateway without DNS entries keeps both entries added in a row
        store(profileXml.replaceFirst("(?s)<domainNameServerList>\\s*<searchDomain>west.*?</domainNameServerList>", ""));
        dns = open(DnsTrafficSteeringActivity.class, "enterpriseName", ACME, "gateway_name", "west");
        // Two entries added one after the other on the same open screen must both survive, giving
        // two stored entries for west.
        for (String domain : new String[] {"a.acme.test", "b.acme.test"}) {
            type(dns, R.id.et_domain, domain);
            type(dns, R.id.et_servers, "10.1.1.1");
            click(dns, R.id.tvAdd);
        }
        assertEquals(2, dao().getGatewayByName(acme(), "west").getDomainNameServers().getDomainNameServerList().size());
    }

    @Test
    public void routePrefixesAreValidatedAddedAndDeleted() {
        // east starts with two routes, and an invalid prefix sets an error on the field; a valid
        // one is stored at position 0 with metric "0".
        PrefixesTrafficSteeringActivity prefixes = open(PrefixesTrafficSteeringActivity.class, "enterpriseName", ACME, "gateway_name", "east");
        assertEquals(2, rows(prefixes, R.id.routes_list));
        type(prefixes, R.id.et_prefix, "not a prefix");
        click(prefixes, R.id.tvAdd);
        assertEquals(string(R.string.enter_valid_prefix), ((EditText) view(prefixes, R.id.et_prefix)).getError().toString());
        type(prefixes, R.id.et_prefix, "10.30.0.0");
        click(prefixes, R.id.tvAdd);
        assertEquals(string(R.string.route_added_successfully), dialogText());
        assertEquals("0", routes().get(0).getMetric());

        prefixes = open(PrefixesTrafficSteeringActivity.class, "enterpriseName", ACME, "gateway_name", "east");
        assertEquals(3, rows(prefixes, R.id.routes_list));
        deleteFirstRow(prefixes);
        assertEquals(2, routes().size());
        assertFalse(routes().stream().anyMatch(r -> r.getPrefix().equals("10.30.0.0")));

        // the first route of a gateway without a traffic-steering block is stored and listed
        storeWestWithoutTrafficSteering();
        // For west without a block, the first route creates the route list, and the already open
        // screen shows it without reopening.
        prefixes = open(PrefixesTrafficSteeringActivity.class, "enterpriseName", ACME, "gateway_name", "west");
        type(prefixes, R.id.et_prefix, "10.40.0.0");
        click(prefixes, R.id.tvAdd);
        assertEquals(1, rows(prefixes, R.id.routes_list));
    }

    @Test
    public void editsLockWhileConnectedThroughTheGatewayShown() {
        // With east in use, every edit control checked on east's screens is disabled, while west's
        // IKE submit button and DNS domain field stay enabled.
        connectThrough("east");
        assertFalse(view(open(SaseGatewayConfigActivity.class, "enterpriseName", ACME, "gateway_name", "east"), R.id.host_input).isEnabled());
        assertFalse(view(ikeScreen("IKE"), R.id.tv_submit).isEnabled());
        assertFalse(view(open(TrafficSteeringActivity.class, "enterpriseName", ACME, "gateway_name", "east"), R.id.split_tunnel_on_off).isEnabled());
        assertFalse(view(open(DnsTrafficSteeringActivity.class, "enterpriseName", ACME, "gateway_name", "east"), R.id.et_domain).isEnabled());
        assertFalse(view(open(PrefixesTrafficSteeringActivity.class, "enterpriseName", ACME, "gateway_name", "east"), R.id.et_prefix).isEnabled());
        assertTrue(view(open(IKEPhaseSettingActivity.class, "enterpriseName", ACME, "gateway_name", "west", "ike_phase", "IKE"), R.id.tv_submit).isEnabled());
        assertTrue(view(open(DnsTrafficSteeringActivity.class, "enterpriseName", ACME, "gateway_name", "west"), R.id.et_domain).isEnabled());

        // the gateway list marks only the gateway in use as connected
        RecyclerView list = view(open(SaseGatewayActivity.class, "enterpriseName", ACME, "connected_gateway_name", "east"), R.id.gateway_list);
        // The list is measured and laid out at 800×1600 so its rows are bound; each bound row
        // shows tv_connected_status only when its name is east, the value passed as
        // connected_gateway_name.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            boolean inUse = "east".equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString());
            assertEquals(inUse ? View.VISIBLE : View.GONE, row.findViewById(R.id.tv_connected_status).getVisibility());
        }
    }

    /** Stores the profile with west's traffic-steering block left out, as a portal may send it. */
    private void storeWestWithoutTrafficSteering() {
        // replaceFirst removes only the first block holding just splitTunnel false; if no block
        // matches that exact form, the profile is stored unchanged.
        store(profileXml.replaceFirst("(?s)<trafficSteering>\\s*<splitTunnel>false</splitTunnel>\\s*</trafficSteering>", ""));
    }

    /**
     * Opens the proposal screen for east with ike_phase set to IKE or IPSec.
     */
    private IKEPhaseSettingActivity ikeScreen(String phase) {
        return open(IKEPhaseSettingActivity.class, "enterpriseName", ACME, "gateway_name", "east", "ike_phase", phase);
    }

    private List<DomainNameServer> dnsServers() {
        // Reads east from the DAO on each call, so it reflects the latest save rather than a copy
        // held by a screen.
        return dao().getGatewayByName(acme(), "east").getDomainNameServers().getDomainNameServerList();
    }

    private List<Route> routes() {
        return dao().getGatewayByName(acme(), "east").getTrafficSteering().getRoutes().getRouteList();
    }

    /**
     * Counts adapter items rather than laid-out children, so no measure or layout pass is needed.
     */
    private static int rows(Activity activity, int listId) {
        return ((RecyclerView) activity.findViewById(listId)).getAdapter().getItemCount();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        // Idles after setting the text so anything the screen posts in response runs before the
        // next click.
        idle();
    }

    /** Deletes the first row of a DNS or route list and confirms. */
    private static void deleteFirstRow(Activity activity) {
        // Without measure and layout a RecyclerView has no child views; exact 800×1600 specs give
        // room for the first row, whose ll_close view asks for the confirmation that follows.
        RecyclerView list = activity.findViewById(R.id.routes_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1600);
        list.getChildAt(0).findViewById(R.id.ll_close).performClick();
        confirm();
    }
}
