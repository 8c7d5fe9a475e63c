/*
 * Shows a certificate's details in a dialog whose confirm action depends on the certificate's
 * source and on whether it is trusted. The caller passes the details, source ordinal, trusted flag
 * and alias as fragment arguments under the key constants. Local certificates offer trust or
 * delete, which are passed to the host through the listener; other certificates only close the
 * dialog.
 */
package org.strongswan.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.verizon.trustedconnection.R;
import com.eltator.sase.enums.DialogType;
import com.eltator.sase.utils.DialogHelper;

import org.strongswan.android.logic.TrustedCertificateManager;

public class CertificateConfirmationDialog extends AppCompatDialogFragment {

    public static final String TYPE = "type";
    public static final String TRUSTED = "trusted";
    public static final String ALIAS = "alias";
    public static final String CERTIFICATE_DETAILS = "certificate_details";

    public interface OnCertificateActionListener {
        default void onTrust(String alias) {

        }

        void onDelete(String alias);
    }

    /**
     * Set only when the attached context implements the interface; otherwise it stays null.
     */
    OnCertificateActionListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnCertificateActionListener) {
            mListener = (OnCertificateActionListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String certificateDetails = getArguments().getString(CERTIFICATE_DETAILS);
        // The source arrives as an int and is compared with the LOCAL ordinal, so the caller must
        // store the enum's ordinal under TYPE.
        boolean isLocal = getArguments().getInt(TYPE) == TrustedCertificateManager.TrustedCertificateSource.LOCAL.ordinal();
        boolean isTrusted = getArguments().getBoolean(TRUSTED);
        String okText = getResources().getString(R.string.all_ok);
        String cancelText = getResources().getString(R.string.cancel);
        DialogType dialogType = DialogType.GENERAL;
        // Local and trusted gives Delete, local and untrusted gives Trust, and any other source
        // gives OK.
        String confirmAction = isLocal ? isTrusted ? getResources().getString(R.string.delete) : getResources().getString(R.string.trust) : okText;

        DialogHelper dialogHelper = new DialogHelper(this);
        final Dialog dialog = dialogHelper.createDialog(getContext(), certificateDetails, confirmAction, cancelText, dialogType, true, getResources().getString(R.string.security_certificate));

        // Confirming a local certificate calls onDelete or onTrust with the alias, and any other
        // click calls dismiss(). In both cases the dialog is then dismissed if the activity is
        // alive and not finishing.
        dialogHelper.setButtonClickListener(view -> {
            if (R.id.btn_done == view.getId() && isLocal) {
                if (isTrusted) {
                    mListener.onDelete(getArguments().getString(ALIAS));
                } else {
                    mListener.onTrust(getArguments().getString(ALIAS));
                }
            } else if (getActivity() != null && !getActivity().isFinishing()) {
                    dismiss();
            }
            if (getActivity() != null && !getActivity().isFinishing()) {
                    dialog.dismiss();
            }
        });

        return dialog;
    }

}
