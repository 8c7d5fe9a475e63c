/*
 * Gives typed access to the views of the DTLS/TLS settings layout, whose root must be a
 * LinearLayout. inflate builds R.layout.activity_dtls_tls and hands the root to bind, or bind is
 * called on an existing tree. bind checks twelve ids one after another and wraps the header child
 * with HeaderBinding.bind. A returned instance has every field set, and otherwise an exception
 * names the first id that was not found.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.verizon.trustedconnection.R;
import androidx.viewbinding.ViewBindings;

public final class DtlsTlsBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView ciphers;

    /**
     * Holds a nested binding rather than a View, so the header's inner views are reached through
     * this object.
     */
    @NonNull
    public final HeaderBinding header;

    @NonNull
    public final TextView maxVersion;

    @NonNull
    public final TextView minVersion;

    @NonNull
    public final TextView port;

    @NonNull
    public final TextView profileId;

    /**
     * The five rl_ RelativeLayouts have ids of their own, separate from the TextViews with similar
     * names. Each is fetched and null-checked independently.
     */
    @NonNull
    public final RelativeLayout rlCiphers;

    @NonNull
    public final RelativeLayout rlMaxVersion;

    @NonNull
    public final RelativeLayout rlMinVersion;

    @NonNull
    public final RelativeLayout rlPort;

    @NonNull
    public final RelativeLayout rlProfileId;

    @NonNull
    public final TextView title;

    private DtlsTlsBinding(@NonNull LinearLayout rootView, @NonNull TextView ciphers,
            @NonNull HeaderBinding header, @NonNull TextView maxVersion,
            @NonNull TextView minVersion, @NonNull TextView port, @NonNull TextView profileId,
            @NonNull RelativeLayout rlCiphers, @NonNull RelativeLayout rlMaxVersion,
            @NonNull RelativeLayout rlMinVersion, @NonNull RelativeLayout rlPort,
            @NonNull RelativeLayout rlProfileId, @NonNull TextView title) {
        this.rootView = rootView;
        this.ciphers = ciphers;
        this.header = header;
        this.maxVersion = maxVersion;
        this.minVersion = minVersion;
        this.port = port;
        this.profileId = profileId;
        this.rlCiphers = rlCiphers;
        this.rlMaxVersion = rlMaxVersion;
        this.rlMinVersion = rlMinVersion;
        this.rlPort = rlPort;
        this.rlProfileId = rlProfileId;
        this.title = title;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DtlsTlsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DtlsTlsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Same pattern as the other bindings: parent supplies only layout params, and addView runs
        // after inflation when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_dtls_tls, parent, false);
        if (attachToParent) {
            // Throws if attachToParent is true and parent is null.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DtlsTlsBinding bind(@NonNull View rootView) {
        // Holds the id currently being looked up, so the throw after the block can name it.
        int id;
        missingId: {
            id = R.id.ciphers;
            TextView ciphers = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (ciphers == null) {
                break missingId;
            }

            id = R.id.header;
            View header = ViewBindings.findChildViewById(rootView, id);
            if (header == null) {
                break missingId;
            }
            // Runs only after the null check above, so HeaderBinding.bind always receives a found
            // view.
            HeaderBinding headerBinding = HeaderBinding.bind(header);

            id = R.id.max_version;
            TextView maxVersion = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (maxVersion == null) {
                break missingId;
            }

            id = R.id.min_version;
            TextView minVersion = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (minVersion == null) {
                break missingId;
            }

            id = R.id.port;
            TextView port = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (port == null) {
                break missingId;
            }

            id = R.id.profile_id;
            TextView profileId = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (profileId == null) {
                break missingId;
            }

            id = R.id.rl_ciphers;
            RelativeLayout rlCiphers = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (rlCiphers == null) {
                break missingId;
            }

            id = R.id.rl_max_version;
            RelativeLayout rlMaxVersion = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (rlMaxVersion == null) {
                break missingId;
            }

            id = R.id.rl_min_version;
            RelativeLayout rlMinVersion = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (rlMinVersion == null) {
                break missingId;
            }

            id = R.id.rl_port;
            RelativeLayout rlPort = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (rlPort == null) {
                break missingId;
            }

            id = R.id.rl_profile_id;
            RelativeLayout rlProfileId = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (rlProfileId == null) {
                break missingId;
            }

            // title is looked up last. If every other view exists but title does not, id is
            // R.id.title at the break and the message ends with id/title.
            id = R.id.title;
            TextView title = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // Arguments must follow the constructor's parameter order. Many are TextViews or
            // RelativeLayouts, so two swapped arguments of the same type would still compile but
            // fill the wrong fields.
            return new DtlsTlsBinding((LinearLayout) rootView, ciphers, headerBinding, maxVersion,
                    minVersion, port, profileId, rlCiphers, rlMaxVersion, rlMinVersion, rlPort,
                    rlProfileId, title);
        }
        // getResourceName converts the numeric id held after the break into its readable resource
        // name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
