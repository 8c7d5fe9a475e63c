/*
 * Lets the user browse registered enterprises, start a new registration, or open troubleshooting
 * for the enterprise currently picked. onCreate reads the enterprise name, connection flag and
 * list position from the launching intent, and fills a RecyclerView with the names from
 * EnterpriseDao. Each onResume first shows any registration or deletion success dialog carried by
 * the intent. It then reloads the names and decides which enterprise's logo goes in the header,
 * storing that choice in selectedEnterpriseName, which the troubleshoot button passes on.
 * handleResultMessages can change enterpriseName and registrationSucceeded, so it runs before that
 * choice.
 */
package com.eltator.sase.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.verizon.trustedconnection.R;
import com.eltator.sase.enums.DialogType;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.DialogHelper;
import com.eltator.sase.utils.EnterpriseLogoLoader;
import com.eltator.sase.utils.EnterpriseResponseHandler;
import com.eltator.sase.utils.GeneralUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.SiteAdapter;
import app.connection.dao.EnterpriseDao;
import app.databinding.ActivitySettingsBinding;

public class SettingsActivity extends BaseActivity {
    private static final String TAG = "SettingsActivity";
    private ActivitySettingsBinding binding;
    private Activity activity;
    private Context context;
    /**
     * Names loaded from EnterpriseDao; reloaded on every onResume and handed to the adapter
     * through updateNames.
     */
    List<String> enterpriseNames;
    String enterpriseName;
    String selectedEnterpriseName;
    /**
     * Kept as the raw string extra; the code treats the enterprise as connected only when this
     * equals "true", ignoring case.
     */
    String isEnterpriseConnected;
    Enterprise enterprise;
    SiteAdapter enterpriseAdapter;
    /**
     * Index into enterpriseNames, held as text and used by onResume when no earlier rule picks an
     * enterprise; onCreate replaces this default with the intent extra, which may be null.
     */
    String enterprisePosition = "0";
    //to check the success message received from registration through intent
    boolean registrationSucceeded;

    //to check the delete success message
    boolean deleteSucceeded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySettingsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        activity = this;
        context = this;
        enterpriseName = getIntent().getStringExtra("enterpriseName");
        selectedEnterpriseName = enterpriseName;
        isEnterpriseConnected = getIntent().getStringExtra("isEnterpriseConnected");
        enterprise = getEnterprise(enterpriseName);
        enterprisePosition = getIntent().getStringExtra("enterprisePosition");
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        binding.addEnterpriseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new GeneralUtils(activity.getBaseContext()).startActivity(activity, RegisterActivity.class, null);
            }
        });
        binding.troubleshootButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map<String, String> myMap = new HashMap<>();
                // The field is read when the button is clicked, not when the listener is set, so
                // the name passed on is the one onResume chose last.
                myMap.put("enterpriseName", selectedEnterpriseName);
                new GeneralUtils(activity.getBaseContext()).startActivity(activity, TroubleshootActivity.class, myMap);
            }
        });
        binding.header.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });
        binding.header.settingsButton.setEnabled(false);
        enterpriseNames = new EnterpriseDao(context).getEnterpriseNames();
        // With no registered enterprise the list title and layout are hidden; onResume repeats
        // this check and shows them again once names exist.
        if (enterpriseNames.size() == 0) {
            binding.enterpriseListTitle.setVisibility(View.GONE);
            binding.enterpriseListLayout.setVisibility(View.GONE);
        }
        enterpriseAdapter = new SiteAdapter(enterpriseNames, activity);
        AppLogger.debug(TAG, "Enterprise List Count: " + enterpriseAdapter.getItemCount());
        binding.enterpriseList.setHasFixedSize(true);
        binding.enterpriseList.setLayoutManager(new LinearLayoutManager(this));
        binding.enterpriseList.setAdapter(enterpriseAdapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        AppLogger.debug("SettingsActivity", "setting on resume");
        //to check the success message received from registration through intent
        handleResultMessages(getIntent());

        // Reloading here picks up enterprises added or removed while another screen was on top,
        // such as RegisterActivity.
        enterpriseNames = new EnterpriseDao(context).getEnterpriseNames();
        enterpriseAdapter.updateNames(enterpriseNames);
        // With no names left, the header falls back to the default main_logo drawable.
        if (enterpriseNames.isEmpty()) {
            AppLogger.debug(TAG, "enterprise is empty");
            binding.enterpriseListTitle.setVisibility(View.GONE);
            binding.enterpriseListLayout.setVisibility(View.GONE);
            AppLogger.debug(TAG, "enterprise default logo");
            binding.header.logo.setImageResource(R.drawable.main_logo);
        } else {
            binding.enterpriseListTitle.setVisibility(View.VISIBLE);
            binding.enterpriseListLayout.setVisibility(View.VISIBLE);
            // Taken when the launching name is set but isEnterpriseName does not report it. The
            // inner test still needs the connected flag and the name in the fresh list; otherwise
            // the first enterprise in the list is shown.
            if (!TextUtils.isEmpty(enterpriseName) && !enterpriseDao.isEnterpriseName(enterpriseName)) {
                AppLogger.debug(TAG, "Deleted enterprise is not in the list");
                if (!TextUtils.isEmpty(isEnterpriseConnected) && isEnterpriseConnected.equalsIgnoreCase("true") && enterpriseNames.contains(enterpriseName)) {
                    selectedEnterpriseName = enterpriseName;
                    AppLogger.debug(TAG, "Deleted connected enterprise:" + enterpriseName);
                    Enterprise enterprise = enterpriseDao.getEnterprise(enterpriseName);
                    EnterpriseLogoLoader.showEnterpriseLogo(context,enterprise,binding.header.logo);
                } else {
                    // enterpriseNames is non-empty in this branch, so index 0 always exists.
                    enterprise = enterpriseDao.getEnterprise(enterpriseNames.get(0));
                    AppLogger.debug(TAG, "Enterprise not connected, show 0th position" + enterprise.getEnterpriseName());
                    selectedEnterpriseName = enterprise.getEnterpriseName();
                    EnterpriseLogoLoader.showEnterpriseLogo(context,enterprise,binding.header.logo);
                }
            } else {
                // registrationSucceeded is set by handleResultMessages and is never cleared in
                // this class, so later resumes keep taking this branch while enterpriseName is
                // set.
                if (registrationSucceeded && !TextUtils.isEmpty(enterpriseName)) {
                    selectedEnterpriseName = enterprise.getEnterpriseName();
                    AppLogger.debug(TAG, "Enterprise Register:" + enterpriseName);
                    Enterprise enterprise = enterpriseDao.getEnterprise(enterpriseName);
                    EnterpriseLogoLoader.showEnterpriseLogo(context,enterprise,binding.header.logo);
                } else if (!TextUtils.isEmpty(isEnterpriseConnected) && isEnterpriseConnected.equalsIgnoreCase("true") && !TextUtils.isEmpty(enterpriseName) && enterpriseNames.contains(enterpriseName)) {
                    // Reached when the intent marked the enterprise as connected and its name is
                    // still in the list; that enterprise's logo and name are used.
                    Enterprise enterprise = enterpriseDao.getEnterprise(enterpriseName);
                    AppLogger.debug(TAG, "Enterprise Register:" + enterpriseName);
                    selectedEnterpriseName = enterprise.getEnterpriseName();
                    EnterpriseLogoLoader.showEnterpriseLogo(context,enterprise,binding.header.logo);
                } else {
                    AppLogger.debug(TAG, "Else part enterprise" + enterpriseName);
                    if (!enterpriseNames.isEmpty()) {

                        Enterprise enterprise;
                        AppLogger.debug(TAG, "Enterprise not empty Position:" + enterprisePosition);
                        // Worked example: with position "2" and three names, the third enterprise
                        // is used; with only two names, the code falls back to the connected
                        // enterprise from EnterpriseResponseHandler, then to index 0. A
                        // non-numeric position makes Integer.parseInt throw NumberFormatException.
                        if (!TextUtils.isEmpty(enterprisePosition) && (enterpriseNames.size() > Integer.parseInt(enterprisePosition))) {
                            enterprise = enterpriseDao.getEnterprise(enterpriseNames.get(Integer.parseInt(enterprisePosition)));
                        } else if (!TextUtils.isEmpty(EnterpriseResponseHandler.getCurrentEnterpriseName())) {
                            enterprise = getEnterprise(EnterpriseResponseHandler.getCurrentEnterpriseName());
                            AppLogger.debug(TAG, "Connected enterprise : " + enterpriseName);
                        } else {
                            AppLogger.debug(TAG, "First position : " + enterpriseName);
                            enterprise = getEnterprise(enterpriseNames.get(0));

                        }
                        selectedEnterpriseName = enterprise.getEnterpriseName();
                        AppLogger.debug(TAG, "enterprise not empty" + enterprise.getEnterpriseName());
                        EnterpriseLogoLoader.showEnterpriseLogo(context,enterprise,binding.header.logo);
                    } else if (TextUtils.isEmpty(enterpriseName) || enterpriseNames.isEmpty()) {
                        AppLogger.debug(TAG, "Enterprise name empty" + enterpriseName);
                        binding.header.logo.setImageResource(R.drawable.main_logo);
                    }
                }
            }

        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        DialogHelper.getInstance(this).releaseInstance();
        super.onDestroy();
    }

    /**
     * Shows the success message of a registration or a deletion, if the intent carries one.
     *
     * @param intent intent holding the result extras.
     */
    private void handleResultMessages(Intent intent) {
        // The registration message needs both the success_message and the enterpriseName extras;
        // only when that fails is delete_success_message checked.
        if (!TextUtils.isEmpty(intent.getStringExtra("success_message")) && !TextUtils.isEmpty(intent.getStringExtra("enterpriseName"))) {
            AppLogger.debug(TAG, "Intent: success_message");
            Resources res = getResources();
            // Overwrites the field, so the logo choice in onResume uses the registered enterprise.
            enterpriseName = intent.getStringExtra("enterpriseName");
            // This local only feeds the message text and leaves the field of the same name
            // unchanged; when registered_enterpriseName is missing, the enterpriseName extra is
            // shown instead.
            String selectedEnterpriseName = intent.getStringExtra("registered_enterpriseName");
            if (TextUtils.isEmpty(selectedEnterpriseName)) {
                selectedEnterpriseName = enterpriseName;
            }
            registrationSucceeded = true;
            String message = String.format(res.getString(R.string.registration_success), selectedEnterpriseName);
            // No dialog is shown while the activity is finishing.
            if (!isFinishing()) {
                DialogHelper dialogHelper = new DialogHelper(this);
                dialogHelper.showDialog(activity, binding.getRoot().getContext(), message, null, null, DialogType.SUCCESS);
            }
            // The extra is removed from the activity's own intent, so the next onResume does not
            // show the same dialog again; the enterpriseName extra stays.
            intent.removeExtra("success_message");
        } else if (!TextUtils.isEmpty(intent.getStringExtra("delete_success_message"))) {
            deleteSucceeded = true;
            AppLogger.debug(TAG, "Enterprise Deleted Successfully: ");
            // The deleted name comes from the enterprise_name extra, a different key from the
            // enterpriseName key used for registration.
            String message = String.format(getResources().getString(R.string.deleted_successfully), intent.getStringExtra("enterprise_name"));
            if (!isFinishing()) {
                DialogHelper dialogHelper = new DialogHelper(this);
                dialogHelper.showDialog(activity, binding.getRoot().getContext(), message, null, null, DialogType.SUCCESS);
            }
            // Only the message extra is removed, which is enough to keep a later resume from
            // repeating the dialog.
            intent.removeExtra("delete_success_message");
        }
    }
}
