/*
 * Runs on the UI thread after a split-tunnel save succeeds and shows a success dialog built from
 * the owning activity's context and strings.
 */
package com.eltator.sase.activities;

import com.verizon.trustedconnection.R;
import com.eltator.sase.enums.DialogType;
import com.eltator.sase.utils.DialogHelper;

class SuccessDialogTask implements Runnable {
    final SplitTunnelSaveTask saveTask;

    SuccessDialogTask(SplitTunnelSaveTask saveTask) {
        this.saveTask = saveTask;
    }

    @Override
    public void run() {
        DialogHelper dialogHelper = new DialogHelper(this);
        // Reaches the activity through the save task and then its listener.
        dialogHelper.showDialog(saveTask.listener.activity.activity, saveTask.listener.activity.binding.getRoot().getContext(), saveTask.listener.activity.getString(R.string.updated_success), null, null, DialogType.SUCCESS);
    }
}
