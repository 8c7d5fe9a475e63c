/*
 * Binds the OTP authentication fragment layout, whose root must be a LinearLayout, and exposes
 * three TextViews. inflate builds R.layout.fragment_otpauth and passes the root to bind. bind
 * finds qr_code_link, tv_done and tv_open_link in that order. It throws naming the first of them
 * that is absent, so a returned instance has all three set.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.verizon.trustedconnection.R;
import androidx.viewbinding.ViewBindings;

public final class OtpAuthBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView qrCodeLink;

    @NonNull
    public final TextView tvDone;

    @NonNull
    public final TextView tvOpenLink;

    private OtpAuthBinding(@NonNull LinearLayout rootView, @NonNull TextView qrCodeLink,
            @NonNull TextView tvDone, @NonNull TextView tvOpenLink) {
        this.rootView = rootView;
        this.qrCodeLink = qrCodeLink;
        this.tvDone = tvDone;
        this.tvOpenLink = tvOpenLink;
    }


    /**
     * The only inflate variant takes a parent and a flag. Callers that want a detached view pass
     * null and false.
     */
    @NonNull
    public static OtpAuthBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_otpauth, parent, false);
        // attachToParent true requires a non-null parent, since addView is called on it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static OtpAuthBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // First of three lookups. Each one that fails leaves its id in id for the message
            // after the block.
            id = R.id.qr_code_link;
            TextView qrCodeLink = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (qrCodeLink == null) {
                break missingId;
            }

            id = R.id.tv_done;
            TextView tvDone = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvDone == null) {
                break missingId;
            }

            id = R.id.tv_open_link;
            TextView tvOpenLink = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvOpenLink == null) {
                break missingId;
            }

            // Reached only when all three TextViews were found. The root is cast, not looked up.
            return new OtpAuthBinding((LinearLayout) rootView, qrCodeLink, tvDone, tvOpenLink);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // For example, if tv_done is absent, lookups stop before tv_open_link and the message ends
        // with id/tv_done.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    public LinearLayout getRoot() {
        // The same LinearLayout that bind received.
        return rootView;
    }
}
