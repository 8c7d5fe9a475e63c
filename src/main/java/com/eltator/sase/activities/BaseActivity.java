package com.eltator.sase.activities;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import androidx.appcompat.app.AppCompatActivity;

import com.verizon.trustedconnection.R;
import com.eltator.sase.SaseApplication;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.utils.PreferenceStore;

import app.connection.dao.EnterpriseDao;

/**
 * Base of the app's screens: the preference store, the enterprise store and the last saved
 * location ("lat"/"LONG"), all set in onCreate, plus the shared loader set-up.
 */
public class BaseActivity extends AppCompatActivity {
    protected PreferenceStore sharedPreferencesManager;
    protected EnterpriseDao enterpriseDao;
    protected String latitude;
    protected String longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferencesManager = SaseApplication.getPreferenceStore();
        enterpriseDao = new EnterpriseDao(this);
        latitude = sharedPreferencesManager.getString("lat", "");
        longitude = sharedPreferencesManager.getString("LONG", "");
    }

    public EnterpriseDao getEnterpriseDao() {
        return enterpriseDao;
    }

    /**
     * The stored enterprise of that name, or null.
     */
    public Enterprise getEnterprise(String enterpriseName) {
        return enterpriseDao.getEnterprise(enterpriseName);
    }

    /**
     * Spins the loader icon of the content view's loader layout, if it has one. Call after
     * setContentView.
     */
    protected void initLoaderView() {
        View icon = findViewById(R.id.ic_loader);
        if (icon != null) {
            RotateAnimation spin = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            spin.setDuration(1000);
            spin.setRepeatCount(Animation.INFINITE);
            spin.setInterpolator(new LinearInterpolator());
            icon.startAnimation(spin);
        }
    }
}
