/*
 * Gives typed access to the connection-detail screen's fourteen child views through final fields,
 * so callers never look up their ids. inflate builds the tree from
 * R.layout.fragment_connection_detail and passes its root to bind. bind can also be called
 * directly on a tree that already exists. bind resolves the ids in a fixed order. It either
 * returns an instance with every field set or throws, naming the first id it could not find.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.verizon.trustedconnection.R;
import androidx.viewbinding.ViewBindings;

public final class ConnectionDetailBinding {
    /**
     * bind casts the view it receives to FrameLayout, so the layout's top element must be a
     * FrameLayout or bind fails with ClassCastException.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * isp and tvIsp are separate views under different ids (R.id.isp and R.id.tv_isp), so setting
     * one leaves the other unchanged.
     */
    @NonNull
    public final TextView isp;

    /**
     * Typed as plain View, so only View methods are available on it without a cast.
     */
    @NonNull
    public final View lineIsp;

    @NonNull
    public final LinearLayout llIsp;

    @NonNull
    public final TextView myLocalIp;

    @NonNull
    public final TextView myPublicIp;

    @NonNull
    public final TextView tvAuthentication;

    @NonNull
    public final TextView tvConnectionType;

    @NonNull
    public final TextView tvDestination;

    @NonNull
    public final TextView tvEncryption;

    @NonNull
    public final TextView tvIsp;

    @NonNull
    public final TextView tvMyPrivateIp;

    @NonNull
    public final TextView tvNetworkAdapter;

    @NonNull
    public final TextView tvPublicIp;

    @NonNull
    public final TextView tvTunnelAddress;

    private ConnectionDetailBinding(@NonNull FrameLayout rootView, @NonNull TextView isp,
            @NonNull View lineIsp, @NonNull LinearLayout llIsp, @NonNull TextView myLocalIp,
            @NonNull TextView myPublicIp, @NonNull TextView tvAuthentication,
            @NonNull TextView tvConnectionType, @NonNull TextView tvDestination,
            @NonNull TextView tvEncryption, @NonNull TextView tvIsp,
            @NonNull TextView tvMyPrivateIp, @NonNull TextView tvNetworkAdapter,
            @NonNull TextView tvPublicIp, @NonNull TextView tvTunnelAddress) {
        this.rootView = rootView;
        this.isp = isp;
        this.lineIsp = lineIsp;
        this.llIsp = llIsp;
        this.myLocalIp = myLocalIp;
        this.myPublicIp = myPublicIp;
        this.tvAuthentication = tvAuthentication;
        this.tvConnectionType = tvConnectionType;
        this.tvDestination = tvDestination;
        this.tvEncryption = tvEncryption;
        this.tvIsp = tvIsp;
        this.tvMyPrivateIp = tvMyPrivateIp;
        this.tvNetworkAdapter = tvNetworkAdapter;
        this.tvPublicIp = tvPublicIp;
        this.tvTunnelAddress = tvTunnelAddress;
    }

    @NonNull
    public static ConnectionDetailBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent, so the root gets no parent-derived layout params and stays detached
        // until the caller adds it somewhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ConnectionDetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false even when attaching. parent is used only to build the root's
        // layout params, and adding happens by hand below, so bind runs on the same root in both
        // cases.
        View root = inflater.inflate(R.layout.fragment_connection_detail, parent, false);
        if (attachToParent) {
            // parent must be non-null whenever attachToParent is true, because addView is called
            // on it directly.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ConnectionDetailBinding bind(@NonNull View rootView) {
        // Declared outside the labeled block so that after a break it still holds the id just
        // tried, which the error message reads.
        int id;
        // Each failed lookup breaks out of this block, skips the return and falls through to the
        // throw. Lookups stop at the first absent view.
        missingId: {
            id = R.id.isp;
            // findChildViewById returns null when no view has the id, and the check below turns
            // that into a break. The cast assumes the view found is a TextView.
            TextView isp = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (isp == null) {
                break missingId;
            }

            id = R.id.line_isp;
            View lineIsp = ViewBindings.findChildViewById(rootView, id);
            if (lineIsp == null) {
                break missingId;
            }

            id = R.id.ll_isp;
            LinearLayout llIsp = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (llIsp == null) {
                break missingId;
            }

            id = R.id.my_local_ip;
            TextView myLocalIp = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (myLocalIp == null) {
                break missingId;
            }

            id = R.id.my_public_ip;
            TextView myPublicIp = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (myPublicIp == null) {
                break missingId;
            }

            id = R.id.tv_authentication;
            TextView tvAuthentication = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvAuthentication == null) {
                break missingId;
            }

            id = R.id.tv_connection_type;
            TextView tvConnectionType = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvConnectionType == null) {
                break missingId;
            }

            id = R.id.tv_destination;
            TextView tvDestination = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvDestination == null) {
                break missingId;
            }

            id = R.id.tv_encryption;
            TextView tvEncryption = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvEncryption == null) {
                break missingId;
            }

            id = R.id.tv_isp;
            TextView tvIsp = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvIsp == null) {
                break missingId;
            }

            id = R.id.tv_my_private_ip;
            TextView tvMyPrivateIp = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvMyPrivateIp == null) {
                break missingId;
            }

            id = R.id.tv_network_adapter;
            TextView tvNetworkAdapter = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvNetworkAdapter == null) {
                break missingId;
            }

            id = R.id.tv_public_ip;
            TextView tvPublicIp = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvPublicIp == null) {
                break missingId;
            }

            id = R.id.tv_tunnel_address;
            TextView tvTunnelAddress = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvTunnelAddress == null) {
                break missingId;
            }

            // Reached only after all fourteen lookups succeed. The root itself is cast, not looked
            // up.
            return new ConnectionDetailBinding((FrameLayout) rootView, isp, lineIsp, llIsp,
                    myLocalIp, myPublicIp, tvAuthentication, tvConnectionType, tvDestination,
                    tvEncryption, tvIsp, tvMyPrivateIp, tvNetworkAdapter, tvPublicIp,
                    tvTunnelAddress);
        }
        // getResourceName gives the package:type/entry form of the id. If tv_encryption is absent,
        // lookups stop there with id equal to R.id.tv_encryption, and the message ends with
        // id/tv_encryption.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    public FrameLayout getRoot() {
        // Returns the same FrameLayout that was passed to bind.
        return rootView;
    }
}
