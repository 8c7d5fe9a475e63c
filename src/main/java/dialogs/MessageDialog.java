package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;

import com.verizon.trustedconnection.R;

/**
 * A message with an OK button and an App settings button that opens this app's system settings
 * page (where denied permissions are granted).
 */
public class MessageDialog extends DialogFragment {

    /** Needed by the fragment manager to recreate the dialog. */
    public MessageDialog() {
    }

    /**
     * The activity is not kept: the dialog uses the one it is shown in.
     */
    public MessageDialog(Activity activity) {
    }

    /**
     * Kept in the arguments, so the text survives recreation. Call before show().
     */
    public void setMessage(String message) {
        Bundle args = new Bundle();
        args.putString("message", message);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments() == null ? "" : getArguments().getString("message");
        return new AlertDialog.Builder(requireActivity(), R.style.AlertDialogTheme)
                .setMessage(message)
                .setPositiveButton(R.string.okay, (dialog, which) -> dismiss())
                .setNeutralButton(R.string.app_settings, (dialog, which) -> startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", requireActivity().getPackageName(), null))))
                .create();
    }
}
