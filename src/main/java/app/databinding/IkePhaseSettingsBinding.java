/*
 * Gives typed access to the IKE phase settings form. The form has two spinners with arrow icons
 * and wrapper layouts, a key-life EditText, a radio button with its container, and two text
 * actions. Two children are wrapped by nested bindings: dhgroup_items and header. inflate builds
 * R.layout.activity_ike_phase_settings and passes the root to bind. bind looks up each id in order
 * and either returns a complete instance or throws naming the first absent id. One field, llRoot,
 * is the root itself and is not looked up.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.verizon.trustedconnection.R;
import androidx.viewbinding.ViewBindings;

public final class IkePhaseSettingsBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView ctvPhase;

    /**
     * A RadioOptionsBinding built from the dhgroup_items view, not the raw view.
     */
    @NonNull
    public final RadioOptionsBinding dhgroupItems;

    @NonNull
    public final Spinner encryptionSpinner;

    @NonNull
    public final EditText etKeyLife;

    /**
     * Nested HeaderBinding for the view with id header. It is looked up after et_key_life in
     * bind's order.
     */
    @NonNull
    public final HeaderBinding header;

    @NonNull
    public final Spinner integritySpinner;

    @NonNull
    public final ImageView ivArrowEncryption;

    @NonNull
    public final ImageView ivArrowIntegrity;

    @NonNull
    public final LinearLayout llDpd;

    @NonNull
    public final LinearLayout llEncryptionSpinner;

    @NonNull
    public final LinearLayout llForm;

    @NonNull
    public final LinearLayout llIntegritySpinner;

    /**
     * The same object as rootView, cast to LinearLayout, not a separate child view.
     */
    @NonNull
    public final LinearLayout llRoot;

    @NonNull
    public final RadioButton radioDpd;

    @NonNull
    public final RelativeLayout rlEncryptionSpinner;

    @NonNull
    public final RelativeLayout rlIntegritySpinner;

    @NonNull
    public final ScrollView svForm;

    @NonNull
    public final TextView tvCancel;

    @NonNull
    public final TextView tvSubmit;

    @NonNull
    public final View viewEnd;

    private IkePhaseSettingsBinding(@NonNull LinearLayout rootView, @NonNull TextView ctvPhase,
            @NonNull RadioOptionsBinding dhgroupItems, @NonNull Spinner encryptionSpinner,
            @NonNull EditText etKeyLife, @NonNull HeaderBinding header,
            @NonNull Spinner integritySpinner, @NonNull ImageView ivArrowEncryption,
            @NonNull ImageView ivArrowIntegrity, @NonNull LinearLayout llDpd,
            @NonNull LinearLayout llEncryptionSpinner, @NonNull LinearLayout llForm,
            @NonNull LinearLayout llIntegritySpinner, @NonNull LinearLayout llRoot,
            @NonNull RadioButton radioDpd, @NonNull RelativeLayout rlEncryptionSpinner,
            @NonNull RelativeLayout rlIntegritySpinner, @NonNull ScrollView svForm,
            @NonNull TextView tvCancel, @NonNull TextView tvSubmit, @NonNull View viewEnd) {
        this.rootView = rootView;
        this.ctvPhase = ctvPhase;
        this.dhgroupItems = dhgroupItems;
        this.encryptionSpinner = encryptionSpinner;
        this.etKeyLife = etKeyLife;
        this.header = header;
        this.integritySpinner = integritySpinner;
        this.ivArrowEncryption = ivArrowEncryption;
        this.ivArrowIntegrity = ivArrowIntegrity;
        this.llDpd = llDpd;
        this.llEncryptionSpinner = llEncryptionSpinner;
        this.llForm = llForm;
        this.llIntegritySpinner = llIntegritySpinner;
        this.llRoot = llRoot;
        this.radioDpd = radioDpd;
        this.rlEncryptionSpinner = rlEncryptionSpinner;
        this.rlIntegritySpinner = rlIntegritySpinner;
        this.svForm = svForm;
        this.tvCancel = tvCancel;
        this.tvSubmit = tvSubmit;
        this.viewEnd = viewEnd;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static IkePhaseSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static IkePhaseSettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The root is inflated unattached. addView below attaches it when requested, and bind then
        // runs on that root.
        View root = inflater.inflate(R.layout.activity_ike_phase_settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static IkePhaseSettingsBinding bind(@NonNull View rootView) {
        // Updated before every lookup, so after a break it identifies the view that was not found.
        int id;
        missingId: {
            id = R.id.ctv_phase;
            TextView ctvPhase = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (ctvPhase == null) {
                break missingId;
            }

            id = R.id.dhgroup_items;
            View dhgroupItems = ViewBindings.findChildViewById(rootView, id);
            if (dhgroupItems == null) {
                break missingId;
            }
            // Wrapped immediately after its null check. Only the nested binding is stored.
            RadioOptionsBinding radioOptionsBinding = RadioOptionsBinding.bind(dhgroupItems);

            id = R.id.encryption_spinner;
            Spinner encryptionSpinner = (Spinner) ViewBindings.findChildViewById(rootView, id);
            if (encryptionSpinner == null) {
                break missingId;
            }

            id = R.id.et_key_life;
            EditText etKeyLife = (EditText) ViewBindings.findChildViewById(rootView, id);
            if (etKeyLife == null) {
                break missingId;
            }

            id = R.id.header;
            View header = ViewBindings.findChildViewById(rootView, id);
            if (header == null) {
                break missingId;
            }
            HeaderBinding headerBinding = HeaderBinding.bind(header);

            id = R.id.integrity_spinner;
            Spinner integritySpinner = (Spinner) ViewBindings.findChildViewById(rootView, id);
            if (integritySpinner == null) {
                break missingId;
            }

            id = R.id.iv_arrow_encryption;
            ImageView ivArrowEncryption = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (ivArrowEncryption == null) {
                break missingId;
            }

            id = R.id.iv_arrow_integrity;
            ImageView ivArrowIntegrity = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (ivArrowIntegrity == null) {
                break missingId;
            }

            id = R.id.ll_dpd;
            LinearLayout llDpd = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (llDpd == null) {
                break missingId;
            }

            id = R.id.ll_encryption_spinner;
            LinearLayout llEncryptionSpinner = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (llEncryptionSpinner == null) {
                break missingId;
            }

            id = R.id.ll_form;
            LinearLayout llForm = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (llForm == null) {
                break missingId;
            }

            id = R.id.ll_integrity_spinner;
            LinearLayout llIntegritySpinner = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (llIntegritySpinner == null) {
                break missingId;
            }

            // Neither a lookup nor a null check is needed because this is rootView itself. id is
            // left unchanged, so a later failure still reports the id of the view that failed.
            LinearLayout llRoot = (LinearLayout) rootView;

            id = R.id.radio_dpd;
            RadioButton radioDpd = (RadioButton) ViewBindings.findChildViewById(rootView, id);
            if (radioDpd == null) {
                break missingId;
            }

            id = R.id.rl_encryption_spinner;
            RelativeLayout rlEncryptionSpinner = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (rlEncryptionSpinner == null) {
                break missingId;
            }

            id = R.id.rl_integrity_spinner;
            RelativeLayout rlIntegritySpinner = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (rlIntegritySpinner == null) {
                break missingId;
            }

            // The ScrollView is found by its own id. Views nested inside it are still resolved
            // from rootView by the lookups around it.
            id = R.id.sv_form;
            ScrollView svForm = (ScrollView) ViewBindings.findChildViewById(rootView, id);
            if (svForm == null) {
                break missingId;
            }

            id = R.id.tv_cancel;
            TextView tvCancel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvCancel == null) {
                break missingId;
            }

            id = R.id.tv_submit;
            TextView tvSubmit = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvSubmit == null) {
                break missingId;
            }

            // Looked up last and typed as plain View. If only view_end is absent, the message ends
            // with id/view_end.
            id = R.id.view_end;
            View viewEnd = ViewBindings.findChildViewById(rootView, id);
            if (viewEnd == null) {
                break missingId;
            }

            // rootView is passed twice, once as the root and once as llRoot, so getRoot and llRoot
            // return the same view.
            return new IkePhaseSettingsBinding((LinearLayout) rootView, ctvPhase,
                    radioOptionsBinding, encryptionSpinner, etKeyLife, headerBinding,
                    integritySpinner, ivArrowEncryption, ivArrowIntegrity, llDpd,
                    llEncryptionSpinner, llForm, llIntegritySpinner, llRoot, radioDpd,
                    rlEncryptionSpinner, rlIntegritySpinner, svForm, tvCancel, tvSubmit, viewEnd);
        }
        // getResourceName expands the id held at the break into its package:type/entry name for
        // the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
