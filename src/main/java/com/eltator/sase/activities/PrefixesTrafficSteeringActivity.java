/*
 * Shows and edits the traffic-steering routes (a prefix plus a metric) of one gateway of one
 * enterprise, both chosen by intent extras. onCreate loads the gateway through enterpriseDao,
 * renders its routes, binds to VpnStateService and wires the form. Once the service connects,
 * checkConnectedGateway locks the form if this gateway is the current connection; the form is also
 * locked when the enterprise does not allow gateway editing. addPrefix builds a Route from the
 * inputs, creates any missing containers on the gateway, rejects duplicates, inserts the route at
 * the front, saves the whole list and re-renders. The allowDelete flag, cleared by disableInputs,
 * is handed to each RouteAdapter that showRoutes builds.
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
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.entities.Gateway;
import com.eltator.sase.models.entities.Route;
import com.eltator.sase.models.entities.Routes;
import com.eltator.sase.models.entities.TrafficSteering;
import com.eltator.sase.utils.DialogHelper;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.EnterpriseLogoLoader;
import com.eltator.sase.utils.GeneralUtils;

import app.connection.dao.ConnectionDao;
import app.databinding.PrefixesTrafficSteeringBinding;
import app.ui.RouteAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.strongswan.android.logic.VpnStateService;

public class PrefixesTrafficSteeringActivity extends BaseActivity implements VpnStateService.VpnStateListener {
    Enterprise enterprise;
    String enterpriseName;
    String gatewayName;
    Gateway gateway;
    private Activity activity;
    private PrefixesTrafficSteeringBinding binding;
    private Context context;
    private VpnStateService vpnService;
    /**
     * Starts true; only disableInputs sets it to false, and it is never set back to true on this
     * screen. The value only takes effect when showRoutes builds a new adapter, which is why
     * disableInputs calls showRoutes right after changing it.
     */
    private boolean allowDelete = true;
    /**
     * Binding is asynchronous, so vpnService stays null until onServiceConnected runs. The
     * connected-gateway check is started from here rather than from onCreate because it needs the
     * service's state.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            AppLogger.debug("PrefixesTrafficSteering", "onServiceConnected");

            vpnService = ((VpnStateService.LocalBinder) iBinder).getService();
            // Registration happens only here; onPause and onDestroy remove the listener again.
            vpnService.registerListener(PrefixesTrafficSteeringActivity.this);

            checkConnectedGateway();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With the reference cleared, isVpnConnected reports false and onPause/onDestroy skip
            // unregistering.
            vpnService = null;
        }
    };

    /**
     * Both inputs share this watcher logic. The Add button is enabled when the edited field is
     * non-empty and the trimmed prefix is non-empty, so typing only a metric never enables it.
     * Emptying either field disables the button even if the other still holds text; for example,
     * with a prefix typed, clearing the metric disables Add until either field is typed in again.
     */
    private void watchInput(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    // Clears the error that addPrefix puts on the prefix field as soon as the user
                    // types again.
                    editText.setError(null);
                    if (!TextUtils.isEmpty(binding.prefixInput.getText().toString().trim())) {
                        enableAddButton();
                    }
                } else {
                    disableAddButton();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Locks the whole form: both inputs, the Add button and deletion. The form box background
     * turns grey to show the locked state.
     */
    private void disableInputs(){
        binding.prefixInput.setEnabled(false);
        binding.prefixInput.setClickable(false);

        binding.metricInput.setEnabled(false);
        binding.metricInput.setClickable(false);

        binding.llFormBox.setBackground(getResources().getDrawable(R.drawable.box_grey_rectangle));

        disableAddButton();
        allowDelete = false;
        showRoutes();
    }

    /**
     * A missing service or any error state gives false. CONNECTING counts as connected, so the
     * form can lock before the tunnel is fully up.
     */
    private boolean isVpnConnected() {
        AppLogger.debug("PrefixesTrafficSteering", "VPN: isConnected()");
        VpnStateService currentService = vpnService;
        if (currentService == null) {
            AppLogger.debug("PrefixesTrafficSteering", "VPN: mService null");
            return false;
        }
        if (currentService.getErrorState() != VpnStateService.ErrorState.NO_ERROR) {
            return false;
        }
        return (vpnService.getState() == VpnStateService.State.CONNECTED || vpnService.getState() == VpnStateService.State.CONNECTING);
    }

    private void goToSettings(View view) {
        Map<String, String> param = new HashMap<>();
        param.put("enterpriseName", enterpriseName);
        new GeneralUtils(activity.getBaseContext()).startActivityWithFlags(activity, SettingsActivity.class, param, true);
    }

    private void hideKeyboardOnClick(View view) {
        GeneralUtils.hideKeyboard(activity);
    }

    private void onAddClicked(View clickedView) {
        addPrefix();
    }

    /**
     * Only the done button finishes the screen; any other button just closes the dialog. After
     * finish() isFinishing() is true, so the dismiss below is skipped on that path.
     */
    private void onDiscardConfirmed(Dialog dlg, View view) {
        if (R.id.btn_done == view.getId()) {
            finish();
        }
        if (!isFinishing()) {
            dlg.dismiss();
        }
    }

    private void addPrefix(){
        // Disabled at the start and re-enabled at the end on every path that gets past validation.
        // When validation fails, the early return leaves it disabled until the text watcher sees
        // new input.
        disableAddButton();
        Editable rawText = binding.prefixInput.getText();
        // The prefix is validated after trimming. A null Editable skips this check entirely.
        if (rawText != null && !GeneralUtils.isValidHostOrIp(rawText.toString().trim())) {
            binding.prefixInput.setError(getString(R.string.enter_valid_prefix));
            return;
        }
        String metricValue;
        // A blank metric is stored as "0". Leaving it blank and typing 0 therefore produce the
        // same route for the duplicate check below.
        if (!TextUtils.isEmpty(binding.metricInput.getText())) {
            metricValue = binding.metricInput.getText().toString().trim();
        } else {
            metricValue = "0";
        }
        GeneralUtils.hideKeyboard(this.activity);

        Route route = new Route();
        route.setPrefix(binding.prefixInput.getText().toString().trim());
        route.setMetric(metricValue);

        // Each nested container is created when missing so that a gateway with no steering
        // configuration can still take its first route. The new objects are attached to the
        // in-memory gateway before anything is saved.
        if (gateway.getTrafficSteering() == null) {
            TrafficSteering trafficSteering = new TrafficSteering();
            gateway.setTrafficSteering(trafficSteering);
        }

        if (gateway.getTrafficSteering().getRoutes() == null) {
            Routes routes = new Routes();
            gateway.getTrafficSteering().setRoutes(routes);
        }

        List<Route> routeList = gateway.getTrafficSteering().getRoutes().getRouteList();

        if (routeList == null) {
            routeList = new ArrayList<>();
            gateway.getTrafficSteering().getRoutes().setRouteList(routeList);
        }

        // A duplicate matches on both metric and prefix, ignoring case. For example, an existing
        // "ABC" with metric "5" blocks a new "abc" with "5", but not "abc" with "6". Entries whose
        // metric or prefix is null never match.
        boolean routeExists = false;
        for (Route routeCurrent : routeList) {
            if (routeCurrent.getMetric() != null && routeCurrent.getPrefix() != null && routeCurrent.getMetric().equalsIgnoreCase(route.getMetric()) && routeCurrent.getPrefix().equalsIgnoreCase(route.getPrefix())) {
                // Route already exists
                routeExists = true;
                break;
            }
        }

        if (!routeExists) {
            // New routes go to index 0, so the newest is listed first. The list belongs to the
            // gateway, so the insertion is already in memory when updateRoutes is called.
            routeList.add(0, route);

            // The whole list is saved under a freshly looked-up enterprise and the gateway name.
            // The inputs are cleared, the list is re-rendered and the success dialog is shown only
            // when the call returns true.
            boolean res = this.enterpriseDao.updateRoutes(getEnterprise(enterpriseName), gatewayName, routeList);

            if (res) {
                binding.prefixInput.setText("");
                binding.metricInput.setText("");

                showRoutes();

                new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), getString(R.string.route_added_successfully),null, null, DialogType.SUCCESS);
            }
        }else{
            new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), getString(R.string.route_already_exists),null, null, DialogType.WARNING);
        }

        enableAddButton();
    }

    /**
     * Called from onServiceConnected. It reads the stored current connection and locks the form
     * when both its enterprise name and its gateway name match this screen's, ignoring case.
     */
    private void checkConnectedGateway() {
        if(!isVpnConnected()){
            return;
        }

        if(vpnService != null) {
            ConnectionDao connectionDao = new ConnectionDao(context);
            ConnectionInfo connection = connectionDao.getConnectionInfo("pref_current_connection_info");
            // Editing is locked while this gateway is the active connection
            if (connection.getEnterpriseName().equalsIgnoreCase(enterpriseName) && connection.getGateway() != null && connection.getGateway().getName() != null && connection.getGateway().getName().equalsIgnoreCase(gatewayName)) {
                disableInputs();
            }
        }
    }

    /**
     * Opened by onBackPressed when either input holds text. The dialog itself is passed into
     * onDiscardConfirmed so the button handler can dismiss it.
     */
    private void showDiscardDialog() {

        DialogHelper dialogHelper = new DialogHelper(this);

        Dialog dlg = dialogHelper.createGeneralDialog(binding.getRoot().getContext(), getString(R.string.add_config_msg), getString(R.string.all_yes_confirmation), getString(R.string.all_no));

        dialogHelper.setButtonClickListener(view -> onDiscardConfirmed(dlg, view));

        if (!isFinishing()) {
            dlg.show();
        }
    }

    /**
     * Builds a new adapter on every call, using the current allowDelete value. The RecyclerView is
     * only made visible and given the adapter when the list has items; with zero items the view is
     * left as it was.
     */
    private void showRoutes() {
        TrafficSteering trafficSteering = gateway.getTrafficSteering();
        if(trafficSteering != null && trafficSteering.getRoutes() != null) {
            RouteAdapter adapter = new RouteAdapter(trafficSteering.getRoutes().getRouteList(), activity, enterpriseDao, enterprise, gatewayName, allowDelete);

            adapter.setOnChangeListener(new RouteAdapter.RouteChangeListener() {
                @Override
                public void onChanged(boolean hasDeleted) {
                    if (hasDeleted) {
                        // Posting through runOnUiThread makes the dialog show on the main thread,
                        // whichever thread calls onChanged.
                        runOnUiThread(this::showDeletedMessage);
                    }
                }

                private void showDeletedMessage() {
                    new DialogHelper(this).showDialog(activity, binding.getRoot().getContext(), getString(R.string.deleted_success),null, null, DialogType.SUCCESS);
                }
            });
            AppLogger.debugAtLevel2("PrefixesTrafficSteering", "PrefixList Count: " + adapter.getItemCount());
            if (adapter.getItemCount() != 0) {
                binding.routesList.setVisibility(View.VISIBLE);

                binding.routesList.setHasFixedSize(true);
                binding.routesList.setLayoutManager(new LinearLayoutManager(this));
                binding.routesList.setAdapter(adapter);
            }
        }else{
            AppLogger.errorAtLevel3("PrefixesTrafficSteering", "Object null: trafficSteering or trafficSteering.getRoutes()");
        }
    }

    /**
     * Besides disabling the button, the text colour is switched to the theme's disabled colour so
     * the state is visible.
     */
    public void disableAddButton(){
        binding.addButton.setEnabled(false);
        binding.addButton.setTextColor(GeneralUtils.resolveThemeAttribute(context, R.attr.colorControlDisabled));
    }

    @Override
    public void onBackPressed() {
        GeneralUtils.hideKeyboard(activity);
        // Back finishes directly only when both inputs are empty; any typed text first asks for
        // confirmation.
        if (TextUtils.isEmpty(binding.prefixInput.getText()) && TextUtils.isEmpty(binding.metricInput.getText())) {
            this.finish();
        }else {
            this.showDiscardDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = PrefixesTrafficSteeringBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        activity = this;
        context = this;

        // The gateway is found by name inside the enterprise that is loaded from the
        // enterpriseName extra.
        gatewayName = getIntent().getStringExtra("gateway_name");
        enterpriseName = activity.getIntent().getStringExtra("enterpriseName");
        enterprise = getEnterprise(enterpriseName);
        EnterpriseLogoLoader.showEnterpriseLogo(context, enterprise, binding.header.logo);
        gateway = enterpriseDao.getGatewayByName(enterprise, gatewayName);

        // BIND_AUTO_CREATE creates the service if it is not running; the result arrives later in
        // serviceConnection.
        bindService(new Intent(this, VpnStateService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        // This first render uses allowDelete as true; disableInputs below re-renders if the
        // enterprise forbids editing.
        showRoutes();

        binding.header.settingsButton.setEnabled(true);
        binding.header.settingsButton.setOnClickListener(this::goToSettings);

        binding.header.backButton.setOnClickListener(view -> onBackPressed());

        binding.rootView2.setOnClickListener(this::hideKeyboardOnClick);
        binding.addButton.setOnClickListener(this::onAddClicked);
        // The button starts disabled until the text watchers see input.
        disableAddButton();

        if(!enterpriseDao.isEditGateway(enterprise)){
            disableInputs();
        }

        watchInput(binding.prefixInput);
        watchInput(binding.metricInput);
    }

    @Override
    public void stateChanged() {

    }

    @Override
    public void onDestroy() {
        // The null check covers a service that never connected. The listener is removed before the
        // service is unbound.
        if(vpnService !=null) {
            vpnService.unregisterListener(this);
        }
        DialogHelper.getInstance(this).releaseInstance();
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Registration is only redone in onServiceConnected, so after a pause no further state
        // callbacks reach this activity.
        if(vpnService !=null) {
            vpnService.unregisterListener(this);
        }
    }

    public void enableAddButton(){
        binding.addButton.setEnabled(true);
        binding.addButton.setTextColor(GeneralUtils.resolveThemeAttribute(context, R.attr.colorControlPrimaryNormal));
    }
}
