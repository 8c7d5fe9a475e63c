/*
 * Hosts the TOTP authentication tabs shown during registration. onCreate reads the enterprise
 * name, server URL and username, shows the enterprise logo, and copies the uri, names, URL,
 * password and optional flags into a Bundle for a TabPagerAdapter whose ViewPager is linked to a
 * TabLayout. Back never leaves directly; it opens a confirmation dialog, and confirming goes to
 * MainActivity for an automatic profile sync, or back to RegisterActivity with the entered
 * details, both marked operation_cancelled.
 */
package com.eltator.sase.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.verizon.trustedconnection.R;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.DialogHelper;
import com.eltator.sase.utils.EnterpriseLogoLoader;
import com.eltator.sase.utils.GeneralUtils;

import app.ui.TabPagerAdapter;
import app.databinding.TotpAuthDetailBinding;

import java.util.HashMap;
import java.util.Map;

public class TotpAuthDetailActivity extends BaseActivity {

    private static final String TAG = "TotpAuthDetailActivity";
    private TotpAuthDetailBinding binding;
    private Activity activity;
    private Context context;
    private String enterpriseName;
    private String serverUrl;
    private String username;
    /**
     * Set in onCreate from the re-register extra; finishWithResult passes the flag back to
     * RegisterActivity.
     */
    private boolean isReRegister;
    TabPagerAdapter pagerAdapter;
    /**
     * When true, cancelling returns to MainActivity instead of RegisterActivity.
     */
    private boolean isAutoProfileSync = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = TotpAuthDetailBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        activity = this;
        context = this;
        Intent intent = getIntent();
        enterpriseName = intent.getStringExtra("enterpriseName");
        serverUrl = intent.getStringExtra("serverUrl");
        username = intent.getStringExtra("username");
        Enterprise enterprise = getEnterprise(enterpriseName);
        EnterpriseLogoLoader.showEnterpriseLogo(context,enterprise,binding.header.logo);
        //Extras handed to the pager adapter
        Bundle extras = new Bundle();
        extras.putString("uri", intent.getStringExtra("uri"));
        extras.putString("enterpriseName", intent.getStringExtra("enterpriseName"));
        extras.putString("username", intent.getStringExtra("username"));
        extras.putString("serverUrl", intent.getStringExtra("serverUrl"));
        extras.putString("password", intent.getStringExtra("password"));
        // A flag is taken only when its extra is present and its text contains the flag's own key,
        // such as a value of re-register; it is then copied into the pager extras and remembered
        // for finishWithResult.
        if (intent.hasExtra("re-register") && intent.getStringExtra("re-register").contains("re-register")) {
            extras.putString("re-register", intent.getStringExtra("re-register"));
            isReRegister = true;
        }

        if (intent.hasExtra("is_auto_profile_sync") && intent.getStringExtra("is_auto_profile_sync").contains("is_auto_profile_sync")) {
            extras.putString("is_auto_profile_sync", intent.getStringExtra("is_auto_profile_sync"));
            isAutoProfileSync = true;
        }

        // The adapter receives the Bundle built above, password included, for the tab pages.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), 1, extras);
        binding.viewPager.setAdapter(pagerAdapter);
        binding.tabLayout.setupWithViewPager(binding.viewPager);
        // These two listeners keep the selected tab and the visible page in step in both
        // directions.
        binding.viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(binding.tabLayout));
        binding.tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(binding.viewPager));
        // A tap on the content background hides the soft keyboard.
        binding.contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GeneralUtils.hideKeyboard(activity);
            }
        });
        binding.header.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        binding.header.settingsButton.setEnabled(false);
    }

    @Override
    public void onBackPressed() {
            // The keyboard is hidden before the dialog appears; super.onBackPressed is never
            // called, so only a confirmation can leave this screen.
            GeneralUtils.hideKeyboard(activity);
            // Display the alert dialog
            DialogHelper dialogHelper = new DialogHelper(this);
            Dialog dialog = dialogHelper.createGeneralDialog(binding.getRoot().getContext(), getString(R.string.dialog_cancel), getString(R.string.all_yes_confirmation), getString(R.string.all_no));
            dialogHelper.setButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only btn_done leads to finishWithResult; after any button the dialog is
                    // dismissed unless the activity is already finishing.
                    if (R.id.btn_done == v.getId()) {
                        finishWithResult();
                    }
                    if(!isFinishing())
                        dialog.dismiss();
                }
            });
            if(!isFinishing())
             dialog.show();
    }

    private void finishWithResult() {
        GeneralUtils.hideKeyboard(activity);
        Map<String, String> extras = new HashMap<>();
        extras.put("operation_cancelled", "operation_cancelled");
        // The auto-sync path sends only operation_cancelled to MainActivity; the other path adds
        // the enterprise, username, server URL and, for a re-registration, the re-register marker,
        // but not the password.
        if (this.isAutoProfileSync){
            AppLogger.debug(TAG,"To Main Page");
            new GeneralUtils(activity.getBaseContext()).startActivityWithFlags(activity, MainActivity.class, extras, true);
        }
        else {
            extras.put("enterpriseName", enterpriseName);
            extras.put("username", username);
            extras.put("serverUrl", serverUrl);
            if (isReRegister){
                extras.put("re-register","re-register");
            }
            new GeneralUtils(activity.getBaseContext()).startActivityWithFlags(activity, RegisterActivity.class, extras, true);
        }
    }

    @Override
    protected void onDestroy() {
        DialogHelper.getInstance(this).releaseInstance();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
