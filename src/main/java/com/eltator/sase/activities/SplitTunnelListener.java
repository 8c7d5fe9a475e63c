package com.eltator.sase.activities;

import android.widget.CompoundButton;

import com.eltator.sase.models.entities.Enterprise;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each toggle change is saved on this listener's single-thread executor, so saves run one at a
 * time in the order the changes were made.
 */
class SplitTunnelListener implements CompoundButton.OnCheckedChangeListener {
    final TrafficSteeringActivity activity;
    final Enterprise enterprise;
    final ExecutorService executor = Executors.newSingleThreadExecutor();

    SplitTunnelListener(TrafficSteeringActivity activity, Enterprise enterprise) {
        this.activity = activity;
        this.enterprise = enterprise;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        executor.submit(new SplitTunnelSaveTask(this, isChecked));
    }
}
