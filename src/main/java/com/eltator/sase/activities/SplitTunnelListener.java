package com.eltator.sase.activities;

import android.widget.CompoundButton;

import com.eltator.sase.models.entities.Enterprise;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each toggle change is saved on its own new single-thread executor. Two quick changes can
 * therefore run concurrently, with no ordering between their saves.
 */
class SplitTunnelListener implements CompoundButton.OnCheckedChangeListener {
    final TrafficSteeringActivity activity;
    final Enterprise enterprise;

    SplitTunnelListener(TrafficSteeringActivity activity, Enterprise enterprise) {
        this.activity = activity;
        this.enterprise = enterprise;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new SplitTunnelSaveTask(this, isChecked));
    }
}
