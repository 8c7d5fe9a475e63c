/*
 * Shows and edits the DNS steering entries stored on one gateway and saves them through the
 * enterprise DAO. onCreate loads the enterprise and gateway named in the intent, binds to the VPN
 * state service and builds the list. When the binding completes, checkCurrentConnection may lock
 * editing. refreshDnsList always re-reads the gateway from the DAO and rebuilds the adapter with
 * the current editable flag, so any change to that flag or to the stored entries needs a refresh
 * to reach the rows. saveDnsEntry checks the form, merges it into the gateway's list and writes
 * the list back.
 */
package com.eltator.sase.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.verizon.trustedconnection.R;
import com.eltator.sase.enums.DialogType;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.DomainNameServer;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.entities.Gateway;
import com.eltator.sase.models.entities.Nameservers;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.DialogHelper;
import com.eltator.sase.utils.EnterpriseLogoLoader;
import com.eltator.sase.utils.GeneralUtils;

import app.connection.dao.ConnectionDao;
import app.databinding.DnsTrafficSteeringBinding;
import app.ui.DnsServerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.strongswan.android.logic.VpnStateService;

/**
 * Screen for listing and adding DNS steering entries (search domain plus name servers) of one
 * gateway in one enterprise. Editing is locked when isEditGateway returns false for the
 * enterprise, or when the VPN is connected or connecting to this same enterprise and gateway.
 */
public class DnsTrafficSteeringActivity extends BaseActivity implements VpnStateService.VpnStateListener {
    /**
     * Starts true and is only ever set to false, by lockEditing; it is handed to each new
     * DnsServerAdapter.
     */
    private boolean editable = true;
    private DnsTrafficSteeringBinding binding;
    private Activity activity;
    private Context context;
    String enterpriseName, gatewayName;
    Enterprise enterprise;

    Gateway gateway;

    private VpnStateService vpnService;

    /**
     * Binding is asynchronous, so the lock check runs here, after onCreate has already built an
     * editable list.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            AppLogger.debug("DnsTrafficSteering", "onServiceConnected");
            vpnService = ((VpnStateService.LocalBinder) service).getService();
            vpnService.registerListener(DnsTrafficSteeringActivity.this);
            checkCurrentConnection();
        }

        public void onServiceDisconnected(ComponentName name) {
            vpnService = null;
        }
    };

    /**
     * Locks the form only if the VPN is up or coming up and the current connection has the same
     * enterprise and gateway names as this screen, compared case-insensitively.
     */
    private void checkCurrentConnection() {
        if (isVpnConnected() && vpnService != null) {
            ConnectionDao manager = new ConnectionDao(context);
            ConnectionInfo connectionInfo = manager.getConnectionInfo("pref_current_connection_info");
            if (connectionInfo.getEnterpriseName().equalsIgnoreCase(enterpriseName) && connectionInfo.getGateway() != null && connectionInfo.getGateway().getName() != null && connectionInfo.getGateway().getName().equalsIgnoreCase(gatewayName)) {
                lockEditing();
            }
        }
    }

    private void showDiscardDialog() {
        DialogHelper dialogHelper = new DialogHelper(this);
        Dialog discardDialog = dialogHelper.createGeneralDialog(binding.getRoot().getContext(), getString(R.string.add_config_msg), getString(R.string.all_yes_confirmation), getString(R.string.all_no));
        dialogHelper.setButtonClickListener((view) -> onDialogButtonClick(discardDialog, view));
        if (!isFinishing()) {
            discardDialog.show();
        }
    }

    /**
     * Reads the stored list again rather than using the cached gateway, so rows deleted through
     * the adapter or added by saveDnsEntry show up. A null list is treated as empty.
     */
    private void refreshDnsList() {
        List<DomainNameServer> dnsList = enterpriseDao.getGatewayByName(getEnterprise(enterpriseName), gatewayName).getDomainNameServers().getDomainNameServerList();
        AppLogger.debug("DnsTrafficSteering", "Domain name list: " + dnsList);
        if (dnsList == null) {
            dnsList = new ArrayList<>();
        }
        // The adapter gets one row per name server, not one per stored entry, and it can delete
        // rows itself through the DAO.
        DnsServerAdapter dnsServerAdapter = new DnsServerAdapter(flattenNameservers(dnsList), this.activity, enterpriseDao, enterprise, gatewayName, editable);
        AppLogger.debug("DnsTrafficSteering", "DNS list count: " + dnsServerAdapter.getItemCount());

        dnsServerAdapter.setOnChangeListener(new DnsServerAdapter.DataChangeListener() {
            @Override
            public void onChanged(boolean isChanged) {
                if (isChanged) {
                    runOnUiThread(() -> {
                        showDeletedDialog();
                    });
                }
            }

            // Here this is the listener object, not the activity, and it is what goes to
            // DialogHelper's constructor.
            private void showDeletedDialog() {
                new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), getString(R.string.deleted_success), null, null, DialogType.SUCCESS);
            }
        });
        // With no rows the RecyclerView is left as the layout has it, and no adapter is set.
        if (dnsServerAdapter.getItemCount() != 0) {
            binding.routesList.setVisibility(View.VISIBLE);
            binding.routesList.setHasFixedSize(true);
            binding.routesList.setLayoutManager(new LinearLayoutManager(this));
            binding.routesList.setAdapter(dnsServerAdapter);
        }
    }

    /**
     * The same watcher goes on both fields. Typing in either field enables Save, and clearing
     * either field disables it, even if the other field still has text.
     */
    private void addInputWatcher(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Does nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    editText.setError(null);
                    if (binding.serversInput.getText() != null) {
                        enableSaveButton();
                    }
                } else {
                    disableSaveButton();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Does nothing
            }
        });
    }

    /**
     * editable is set before the refresh, so the rebuilt adapter gets false and its rows are
     * locked as well as the form.
     */
    private void lockEditing() {
        binding.domainInput.setEnabled(false);
        binding.domainInput.setClickable(false);
        binding.serversInput.setEnabled(false);
        binding.serversInput.setClickable(false);
        binding.formBox.setBackground(getResources().getDrawable(R.drawable.box_grey_rectangle));
        disableSaveButton();
        editable = false;
        refreshDnsList();
    }

    private static List<DomainNameServer> flattenNameservers(List<DomainNameServer> input) {
        List<DomainNameServer> result = new ArrayList<>();

        for (DomainNameServer domainNameServer : input) {
            if (domainNameServer.getNameservers() != null && domainNameServer.getNameservers().getNameServerList() != null) {
                for (String serverAddress : domainNameServer.getNameservers().getNameServerList()) {
                    // One entry per server address, keeping the search domain
                    DomainNameServer newDomainNameServer = new DomainNameServer();
                    Nameservers newNameserver = new Nameservers();
                    List<String> newServerList = new ArrayList<>();
                    newServerList.add(serverAddress);
                    newNameserver.setNameServerList(newServerList);
                    newDomainNameServer.setNameservers(newNameserver);
                    newDomainNameServer.setSearchDomain(domainNameServer.getSearchDomain());
                    result.add(newDomainNameServer);
                }
            }
        }

        return result;
    }

    /**
     * Any error state counts as not connected, and CONNECTING counts as connected, so the form is
     * also locked while a connection is being set up.
     */
    private boolean isVpnConnected() {
        AppLogger.debug("DnsTrafficSteering", "VPN: isConnected()");
        if (vpnService == null) {
            AppLogger.debug("DnsTrafficSteering", "VPN: mService null");
            return false;
        }
        if (vpnService.getErrorState() != VpnStateService.ErrorState.NO_ERROR) {
            return false;
        }
        return vpnService.getState() == VpnStateService.State.CONNECTED || vpnService.getState() == VpnStateService.State.CONNECTING;
    }

    @Override
    public void stateChanged() {
    }

    private void onKeyboardHideClicked(View view) {
        GeneralUtils.hideKeyboard(activity);
    }

    private void onCancelClicked(View view) {
        GeneralUtils.hideKeyboard(activity);
        onBackPressed();
    }

    private void onCollapseClicked(View view) {
        GeneralUtils.hideKeyboard(activity);
    }

    private void onSaveClicked(View view) {
        saveDnsEntry();
    }

    /**
     * btn_done confirms the discard and closes the screen. The dismiss is skipped once finishing
     * has begun.
     */
    private void onDialogButtonClick(Dialog dialog, View view) {
        if (R.id.btn_done == view.getId()) {
            finish();
        }
        if (!isFinishing()) {
            dialog.dismiss();
        }
    }

    /**
     * Save is disabled at the start. The early returns on a bad server leave it disabled until the
     * text watcher sees the next edit.
     */
    private void saveDnsEntry() {
        GeneralUtils.hideKeyboard(this.activity);
        disableSaveButton();
        List<String> nameServers = new ArrayList<>();
        String domain;
        // A blank domain is saved as "*", and "*" skips the FQDN check below.
        if (!TextUtils.isEmpty(binding.domainInput.getText())) {
            domain = binding.domainInput.getText().toString().trim();
        } else {
            domain = "*";
        }
        String servers = binding.serversInput.getText().toString().trim();
        for (String server : servers.split(",")) {
            if (TextUtils.isEmpty(server) || TextUtils.isEmpty(server.trim())) {
                binding.serversInput.setError(getString(R.string.enter_valid_server));
                return;
            }
            if (!nameServers.contains(server.trim())) {
                if (GeneralUtils.isValidHostOrIp(server.trim())) {
                    nameServers.add(server.trim());
                } else {
                    binding.serversInput.setError(getString(R.string.enter_valid_server));
                    return;
                }
            }
        }
        // The domain is checked only after every server has passed. Its error shows without a
        // return, so the end of the method still runs.
        if (!domain.equals("*") && !GeneralUtils.isValidFqdn(domain)) {
            binding.domainInput.setError(getString(R.string.enter_valid_domain));
        } else {
            // This uses the gateway cached in onCreate. A null list is replaced and attached to it
            // so the new entry has a place to go.
            List<DomainNameServer> domainNameServers = gateway.getDomainNameServers().getDomainNameServerList();
            if (domainNameServers == null) {
                domainNameServers = new ArrayList<>();
                gateway.getDomainNameServers().setDomainNameServerList(domainNameServers);
            }
            // Servers already stored under the same search domain (case-insensitive) are removed
            // from the input. For example, input [a, b] against a stored entry with [b] leaves
            // [a].
            for (DomainNameServer dns : domainNameServers) {
                if (!TextUtils.isEmpty(dns.getSearchDomain()) && dns.getNameservers() != null && dns.getSearchDomain().equalsIgnoreCase(domain)) {
                    // Drop servers already configured for this domain
                    for (int i = 0; i < nameServers.size(); i++) {
                        if (dns.getNameservers().getNameServerList().contains(nameServers.get(i))) {
                            nameServers.remove(i);
                            i--;
                        }
                    }
                }
            }

            // If every server was already present, nothing is written and a warning is shown
            // instead.
            if (nameServers.size() != 0) {
                // The new entry goes at index 0 of the in-memory list, and the whole list is then
                // written through the DAO. The form is cleared and the list rebuilt only when the
                // update returns true.
                domainNameServers.add(0, new DomainNameServer(domain, new Nameservers(nameServers)));
                if (enterpriseDao.updateDomainNameServers(getEnterprise(enterpriseName), gatewayName, domainNameServers)) {
                    binding.domainInput.setText("");
                    binding.serversInput.setText("");
                    refreshDnsList();
                    new DialogHelper(this).showDialog(this.activity, binding.getRoot().getContext(), getString(R.string.dns_added_successfully), null, null, DialogType.SUCCESS);
                }
            } else {
                new DialogHelper(this).showDialog(this.activity, binding.getRoot().getContext(), getString(R.string.dns_already_exists), null, null, DialogType.WARNING);
            }
        }
        enableSaveButton();
    }

    /**
     * Closes at once when both fields are empty; otherwise it asks before unsaved input is
     * discarded.
     */
    @Override
    public void onBackPressed() {
        GeneralUtils.hideKeyboard(activity);
        if (TextUtils.isEmpty(binding.serversInput.getText()) && TextUtils.isEmpty(binding.domainInput.getText())) {
            finish();
        } else {
            showDiscardDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DnsTrafficSteeringBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        activity = this;
        context = activity;

        // The two extras use different key styles, "gateway_name" and "enterpriseName"; callers
        // must use these exact keys.
        gatewayName = getIntent().getStringExtra("gateway_name");
        enterpriseName = this.activity.getIntent().getStringExtra("enterpriseName");
        enterprise = getEnterprise(enterpriseName);
        EnterpriseLogoLoader.showEnterpriseLogo(context, enterprise, binding.header.logo);

        gateway = enterpriseDao.getGatewayByName(enterprise, gatewayName);

        Intent serviceIntent = new Intent(this, VpnStateService.class);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // The list is built before the editability check. lockEditing rebuilds it if the gateway
        // cannot be edited.
        refreshDnsList();

        binding.container.setOnClickListener((view) -> onKeyboardHideClicked(view));

        binding.header.settingsButton.setEnabled(true);
        binding.header.settingsButton.setOnClickListener(view -> {
            Map<String, String> params = new HashMap<>();
            params.put("enterpriseName", enterpriseName);
            new GeneralUtils(activity.getBaseContext()).startActivityWithFlags(activity, SettingsActivity.class, params, true);
        });
        binding.header.backButton.setOnClickListener((view) -> onCancelClicked(view));

        // This replaces the container listener set above; both only hide the keyboard.
        binding.container.setOnClickListener((view) -> onCollapseClicked(view));

        binding.addText.setOnClickListener((view) -> onSaveClicked(view));

        // Save starts disabled until the text watcher sees input.
        disableSaveButton();

        if (!enterpriseDao.isEditGateway(enterprise)) {
            lockEditing();
        }

        // The watchers are attached after any lock, so typing into a locked, disabled field cannot
        // enable Save.
        addInputWatcher(binding.serversInput);
        addInputWatcher(binding.domainInput);
    }

    /**
     * The listener is removed before unbinding, and the dialog helper instance is released with
     * the screen.
     */
    @Override
    public void onDestroy() {
        if (vpnService != null) {
            vpnService.unregisterListener(this);
        }
        DialogHelper.getInstance(this).releaseInstance();
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (vpnService != null) {
            vpnService.unregisterListener(this);
        }
    }

    /**
     * The text colour comes from a theme attribute, so the disabled look follows the current
     * theme.
     */
    public void disableSaveButton() {
        binding.addText.setEnabled(false);
        binding.addText.setTextColor(GeneralUtils.resolveThemeAttribute(context, R.attr.colorControlDisabled));
    }

    public void enableSaveButton() {
        binding.addText.setEnabled(true);
        binding.addText.setTextColor(GeneralUtils.resolveThemeAttribute(context, R.attr.colorControlPrimaryNormal));
    }
}
