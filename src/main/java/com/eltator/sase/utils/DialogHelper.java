package com.eltator.sase.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.verizon.trustedconnection.R;
import com.eltator.sase.customcomponents.CustomScrollView;
import com.eltator.sase.enums.DialogType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Centralized helper for creating and showing various themed dialogs
 * (e.g., success, error, warning, general) with optional tick icons,
 * timeout-based auto-dismiss, and optional scrollable headers.
 * <p>
 * Provides one instance per key via key-based access and handles
 * lifecycle cleanup to prevent leaks.
 * <p>
 * Example:
 * DialogHelper helper = DialogHelper.getInstance(this);
 * helper.showDialog(this, this, "Saved", null, null, DialogType.SUCCESS);
 */

public class DialogHelper {

    /**
     * One helper per key, held in a static map with strong references. An Activity used as a key
     * stays reachable until releaseInstance() removes it.
     */
    private static final Map<Object, DialogHelper> instances = new HashMap<>();
    final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Only these types get the countdown indicator and auto-dismiss. GENERAL dialogs stay open
     * until a button or dismissDialog() closes them.
     */
    private static final Set<DialogType> timedTypes = new HashSet<>(Arrays.asList(
            DialogType.ERROR,
            DialogType.SUCCESS,
            DialogType.WARNING
    ));

    private final Object key;
    /**
     * Shared by every dialog this helper builds. When it is positive, ERROR dialogs use 10000
     * instead for their own countdown, without changing the stored value.
     */
    private int timeoutMillis = 6000;

    /**
     * Holds only the most recently built dialog; dismissDialog(), isShowing() and the close
     * handlers act on that one.
     */
    private Dialog dialog;
    boolean dismissed = false;

    private Activity activity;

    View.OnClickListener cancelListener;

    RestrictStateListener stateListener;

    /**
     * Listener interface for handling restrict mode state changes.
     */
    public interface RestrictStateListener {
        void onRestrictStateChanged(boolean isEnabled);
    }

    public DialogHelper(Object key) {
        this.key = key;
    }

    /**
     * activity is assigned only in showDialog(). A dialog shown through createDialog() is
     * auto-dismissed only if an earlier showDialog() stored a live activity.
     */
    final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (activity != null && !activity.isFinishing() && dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    };

    private void onSuccessLayoutClick(View view) {
        dialog.dismiss();
    }

    private void onErrorLayoutClick(View view) {
        dialog.dismiss();
    }

    private void onWarningLayoutClick(View view) {
        dialog.dismiss();
    }

    /**
     * Null or empty reasons are ignored, and a non-empty one reports true. The reason text goes
     * only to the log, not to the listener.
     */
    private void notifyRestrictReason(String reason) {
        if (!TextUtils.isEmpty(reason)) {
            AppLogger.debug("Restrict Disable Reason : ", reason);
            if (stateListener != null) {
                stateListener.onRestrictStateChanged(true);
            }
        }
    }

    /**
     * Apply styling and click behavior based on dialog type.
     *
     * @param layout      The main dialog layout
     * @param closeLayout Close button layout
     * @param type        DialogType enum
     */
    private void applyTypeStyle(LinearLayout layout, RelativeLayout closeLayout, DialogType type) {
        switch (type) {
            case GENERAL:
            case GENERAL_WITH_TICK:
                layout.setBackgroundResource(R.drawable.rounded_box_transparent);
                closeLayout.setVisibility(View.GONE);
                break;
            case SUCCESS:
                layout.setBackgroundResource(R.drawable.dialog_rounded_green);
                closeLayout.setVisibility(View.VISIBLE);
                closeLayout.setOnClickListener(this::onSuccessLayoutClick);
                break;
            case ERROR:
                layout.setBackgroundResource(R.drawable.dialog_rounded_red);
                closeLayout.setVisibility(View.VISIBLE);
                closeLayout.setOnClickListener(this::onErrorLayoutClick);
                break;
            case WARNING:
                layout.setBackgroundResource(R.drawable.dialog_rounded_yellow);
                closeLayout.setVisibility(View.VISIBLE);
                closeLayout.setOnClickListener(this::onWarningLayoutClick);
                break;
        }
    }

    /**
     * Animate the progress bar from 0 to 100 over {@code timeoutMillis}.
     *
     * @param progressIndicator The ProgressBar to animate
     */
    private void startProgressAnimation(CircularProgressIndicator progressIndicator) {
        if (timeoutMillis != 0) {
            progressIndicator.setVisibility(View.VISIBLE);
            progressIndicator.show();
            progressIndicator.setProgress(0);
            final int[] progressStatus = {0};

            Timer timer = new Timer();
            // Example: 6000 ms gives 60 ms per 1% step, so 100 steps. Below 100 ms the period is
            // 0, and scheduleAtFixedRate throws IllegalArgumentException.
            final int delay = timeoutMillis / 100; // ms per increment (1% per step)

            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // The timer runs on a background thread, so each update is posted to the main
                    // looper, where views may be touched.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        progressIndicator.setProgress(++progressStatus[0]);
                        // Reaching 100 is the only point where the timer is cancelled.
                        if (progressStatus[0] == 100) {
                            timer.cancel();
                            timer.purge();
                        }
                    }, 0);
                }
            }, 0, delay);
        } else {
            progressIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Get per-context instance of DialogHelper.
     *
     * @param key Activity/Fragment/Custom context key
     * @return DialogHelper instance
     */
    public static DialogHelper getInstance(Object key) {
        // Created lazily on first use of a key. Keys that are equal by equals()/hashCode() share
        // one helper.
        if (instances.get(key) == null) {
            instances.put(key, new DialogHelper(key));
        }
        return instances.get(key);
    }

    /**
     * Called when dialog is shown; starts progress animation and auto-dismiss if needed.
     *
     * @param dialog DialogType
     */
    private void onDialogShown(DialogType dialog, CircularProgressIndicator progressBar, DialogInterface dialogInterface) {
        // The countdown bar and the real dismissal both use timeoutMillis, so the bar reaches 100%
        // as the dialog closes.
        int baseTimeout = timeoutMillis;
        if (dialog == DialogType.ERROR && timeoutMillis > 0) {
            timeoutMillis = 10000; // Set timeout for error dialog
        }
        if (timeoutMillis > 0 && timedTypes.contains(dialog)) {
            startProgressAnimation(progressBar);
            handler.postDelayed(dismissRunnable, timeoutMillis);
        }
        timeoutMillis = baseTimeout;
    }

    /**
     * Called when dialog is dismissed; cancels the pending auto-dismiss.
     *
     * @param dialog DialogType
     */
    private void onDialogDismissed(DialogType dialog, DialogInterface dialogInterface) {
        if (timeoutMillis > 0 && timedTypes.contains(dialog)) {
            // Removes the pending auto-dismiss so it cannot later close a newer dialog held in the
            // same field.
            handler.removeCallbacks(dismissRunnable);
        }
    }

    private void onSubmitClick(EditText etReason, View view) {
        String reason = etReason.getText().toString();
        notifyRestrictReason(reason);
    }

    private boolean onReasonKeyEnter(Activity activity, EditText etReason, View view, int keyCode, KeyEvent event) {
        // Acts only on ACTION_UP, so one Enter press notifies once. Other keys return false and
        // reach the EditText normally.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
            GeneralUtils.hideKeyboard(activity);
            String reason = etReason.getText().toString();
            notifyRestrictReason(reason);
            return true;
        }
        return false;
    }

    /**
     * Clears the text and disables submit directly. setText("") also fires the watcher, which
     * hides the clear icon.
     */
    private static void clearReasonInput(EditText etReason, LinearLayout okLayout, TextView okText, Context context, View view) {
        etReason.setText("");
        okLayout.setEnabled(false);
        okText.setTextColor(context.getResources().getColor(R.color.disabled, context.getTheme()));
    }

    private void onCancelClick(View view) {
        if (stateListener != null) {
            stateListener.onRestrictStateChanged(false);
        }
    }

    /**
     * Sets the timeout duration for automatically dismissing the dialog.
     *
     * @param milliseconds Timeout in milliseconds
     * @return this instance for chaining
     */
    public DialogHelper setTimeoutMillis(int milliseconds) {
        // Zero or less turns off the countdown and auto-dismiss. Values from 1 to 99 make the
        // countdown timer throw (see startProgressAnimation).
        this.timeoutMillis = milliseconds;
        return this;
    }


    /**
     * Sets the OnClickListener for both the Cancel and Done buttons in the dialog.
     *
     * @param listener The listener to handle button click events.
     */
    public void setButtonClickListener(View.OnClickListener listener) {
        // Call only after a dialog has been built, since dialog is dereferenced directly. The same
        // listener serves both buttons, so it must tell them apart by view ID.
        cancelListener = listener;

        TextView btnCancel = dialog.findViewById(R.id.btn_cancel);
        LinearLayout btnDone = dialog.findViewById(R.id.btn_done);

        btnCancel.setOnClickListener(listener);
        btnDone.setOnClickListener(listener);
    }


    /**
     * Sets a listener for restrict state changes (Enable/Disable).
     *
     * @param listener Listener to be notified when the restrict state changes
     */
    public void setStateListener(RestrictStateListener listener) {
        stateListener = listener;
    }

    /**
     * Builds but does not show. It replaces the dialog field, so the helper loses its handle on
     * any earlier dialog.
     */
    public Dialog buildDialog(Context context, String header, String optionDone, String optionCancel, DialogType type, boolean isScrollHeader, String title) {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.save_config_dialog);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);

        // GENERAL dialogs ignore back and outside touches; only their buttons or dismissDialog()
        // close them.
        if (type == DialogType.GENERAL || type == DialogType.GENERAL_WITH_TICK) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        }

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        if (type == DialogType.GENERAL || type == DialogType.GENERAL_WITH_TICK) {
            wlp.gravity = Gravity.CENTER;
        } else {
            wlp.gravity = Gravity.BOTTOM;
        }
        // Remove dim effect
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);

        LinearLayout root = dialog.findViewById(R.id.root);
        RelativeLayout llCloseIcon = dialog.findViewById(R.id.ll_close_dialog_icon);
        CircularProgressIndicator progressBar = dialog.findViewById(R.id.progressBar);
        TextView tvHeader = dialog.findViewById(R.id.dialog_header);
        TextView btnCancel = dialog.findViewById(R.id.btn_cancel);
        LinearLayout btnDone = dialog.findViewById(R.id.btn_done);
        TextView tvBtnDone = dialog.findViewById(R.id.btn_done_txt);

        // Points tvHeader at the scrollable view so the header text below lands there. Only this
        // path renders the header as HTML.
        if (isScrollHeader) {
            CustomScrollView cl = dialog.findViewById(R.id.sr_dialog_header);
            TextView tvHeaderScroll = dialog.findViewById(R.id.dialog_header_scroll);
            tvHeader.setVisibility(View.GONE);
            cl.setVisibility(View.VISIBLE);
            tvHeaderScroll.setGravity(Gravity.START);
            tvHeader = tvHeaderScroll;
        }

        if (title != null) {
            LinearLayout llTitle = dialog.findViewById(R.id.ll_title);
            TextView tvTitle = dialog.findViewById(R.id.title);
            llTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        }

        applyTypeStyle(root, llCloseIcon, type);

        if (header != null) {
            if (isScrollHeader) {
                tvHeader.setText(Html.fromHtml(header));
            } else {
                tvHeader.setText(header);
            }
        }
        if (optionCancel != null) {
            btnCancel.setText(optionCancel);
            btnCancel.setVisibility(View.VISIBLE);
        } else {
            btnCancel.setVisibility(View.GONE);
        }
        if (optionDone != null) {
            btnDone.setVisibility(View.VISIBLE);
            tvBtnDone.setText(optionDone);
        } else {
            btnDone.setVisibility(View.GONE);
        }
        if (type == DialogType.GENERAL_WITH_TICK) {
            tvBtnDone.setTextColor(context.getResources().getColor(R.color.secondary, context.getTheme()));
            ImageView iconTick = dialog.findViewById(R.id.trust_status);
            iconTick.setVisibility(View.VISIBLE);
        }
        // The show listener starts the timed auto-dismiss and the dismiss listener cancels it, so
        // every built dialog needs both.
        dialog.setOnShowListener(dialogInterface -> onDialogShown(type, progressBar, dialogInterface));
        dialog.setOnDismissListener(dialogInterface -> onDialogDismissed(type, dialogInterface));
        return dialog;
    }

    //For General Dialogs
    public Dialog createGeneralDialog(Context context, String header, String optionDone, String optionCancel) {
        dialog = buildDialog(context, header, optionDone, optionCancel, DialogType.GENERAL, false, null);
        return dialog;
    }

    //For Others Dialogs
    public Dialog createDialog(Context context, String header, String optionDone, String optionCancel, DialogType type, boolean isScrollHeader, String title) {
        return buildDialog(context, header, optionDone, optionCancel, type, isScrollHeader, title);
    }

    /**
     * Always returns true, even when nothing is shown because the activity is null or finishing.
     * The activity is stored first so dismissRunnable can check it later.
     */
    public boolean showDialog(Activity activity, Context context, String header, String optionDone, String optionCancel, DialogType type) {
        this.activity = activity;
        if (activity != null && !activity.isFinishing()) {
            buildDialog(context, header, optionDone, optionCancel, type, false, null).show();
        }
        return true;
    }

    /**
     * Shows a dialog prompting the user to enter a reason for disabling restrict mode.
     * The dialog includes input validation (Submit button enables only when not empty),
     * soft keyboard handling, and returns the configured {@link Dialog} instance.
     *
     * @param context         Context used for styling and resource access.
     * @param activity        Host activity for keyboard control.
     * @param restrictDuration Duration value injected into the header.
     * @return The configured and displayed {@link Dialog}.
     */
    @SuppressLint("StringFormatInvalid")
    public Dialog showRestrictDisableReasonDialog(Context context, Activity activity, long restrictDuration) {

        new AlertDialog.Builder(context)
                .setView(LayoutInflater.from(context).inflate(R.layout.restrict_disable_reason_dialog, null));

        dialog = new Dialog(context);
        dialog.setContentView(R.layout.restrict_disable_reason_dialog);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        // Remove dim effect
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        // Re-adds the flag cleared just above, so this dialog does dim the screen behind it,
        // unlike those from buildDialog().
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        TextView tvSubTip = dialog.findViewById(R.id.dialog_header);
        EditText etReason = dialog.findViewById(R.id.et_disable_reason);
        LinearLayout cancelLayout = dialog.findViewById(R.id.ll_cancel);
        LinearLayout okLayout = dialog.findViewById(R.id.ll_ok);
        TextView tvOk = dialog.findViewById(R.id.btn_ok);
        ImageView ivCloseIcon = dialog.findViewById(R.id.iv_close_restrict_access);

        tvSubTip.setText(context.getString(R.string.restrict_mode_disable_msg, restrictDuration + ""));
        etReason.setText("");
        // Submit starts disabled until the watcher sees text. Enter does not go through the
        // button, so empty input is filtered by notifyRestrictReason instead.
        okLayout.setEnabled(false);
        tvOk.setTextColor(context.getResources().getColor(R.color.disabled, context.getTheme()));
        okLayout.setOnClickListener(v -> {
            onSubmitClick(etReason, v);
        });
        etReason.setOnKeyListener((view, i, keyEvent) -> onReasonKeyEnter(activity, etReason, view, i, keyEvent));
        etReason.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    okLayout.setEnabled(true);
                    ivCloseIcon.setVisibility(View.VISIBLE);
                    tvOk.setEnabled(true);
                    tvOk.setTextColor(context.getResources().getColor(R.color.color_delete, context.getTheme()));
                } else {
                    okLayout.setEnabled(false);
                    ivCloseIcon.setVisibility(View.GONE);
                    tvOk.setEnabled(false);
                    tvOk.setTextColor(context.getResources().getColor(R.color.disabled, context.getTheme()));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        ivCloseIcon.setOnClickListener(substring -> clearReasonInput(etReason, okLayout, tvOk, context, substring));
        // Neither submit nor cancel dismisses this dialog, and it is not cancelable. The
        // listener's owner has to call dismissDialog() or releaseInstance().
        cancelLayout.setOnClickListener(v -> {
            onCancelClick(v);
        });

        return dialog;
    }

    /**
     * Release dialog instance and remove from map.
     */
    public void releaseInstance() {
        // After removal, getInstance(key) creates a fresh helper with the default 6000 ms timeout
        // and no listeners.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (instances.get(key) != null) {
            instances.remove(key);
        }
    }

    /**
     * Dismisses the dialog if it is currently showing.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Checks if the dialog is currently showing.
     *
     * @return true if the dialog is visible, false otherwise
     */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}
