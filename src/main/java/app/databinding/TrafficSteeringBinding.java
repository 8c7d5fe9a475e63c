/*
 * Binds the traffic-steering layout: a ScrollView root holding a header, three row layouts, a
 * toggle and its label, all as typed final fields. Both inflate variants delegate to bind, which
 * looks up the six IDs in a fixed order and wraps the header in a HeaderBinding. It throws with
 * the ID's name at the first ID that has no view.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.verizon.trustedconnection.R;

public final class TrafficSteeringBinding {
	@NonNull
	private final ScrollView rootView;

	@NonNull
	public final HeaderBinding header;

	@NonNull
	public final RelativeLayout dnsLayout;

	@NonNull
	public final RelativeLayout prefixesLayout;

	@NonNull
	public final RelativeLayout splitTunnelLayout;

	/**
	 * Comes from the ID split_tunnel_on_off.
	 */
	@NonNull
	public final ToggleButton splitTunnelToggle;

	@NonNull
	public final TextView splitTunnelLabel;

	/**
	 * Called only by bind, with views already checked to be non-null.
	 */
	private TrafficSteeringBinding(@NonNull ScrollView rootView, @NonNull HeaderBinding header,
			@NonNull RelativeLayout dnsLayout, @NonNull RelativeLayout prefixesLayout,
			@NonNull RelativeLayout splitTunnelLayout, @NonNull ToggleButton splitTunnelToggle,
			@NonNull TextView splitTunnelLabel) {
		this.rootView = rootView;
		this.header = header;
		this.dnsLayout = dnsLayout;
		this.prefixesLayout = prefixesLayout;
		this.splitTunnelLayout = splitTunnelLayout;
		this.splitTunnelToggle = splitTunnelToggle;
		this.splitTunnelLabel = splitTunnelLabel;
	}

	@NonNull
	public ScrollView getRoot() {
		return rootView;
	}

	@NonNull
	public static TrafficSteeringBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	/**
	 * Passing true for attachToParent with a null parent throws NullPointerException at addView. A
	 * non-null parent without attaching only shapes the root's layout parameters.
	 */
	@NonNull
	public static TrafficSteeringBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
			boolean attachToParent) {
		View root = inflater.inflate(R.layout.activity_traffic_steering, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	/**
	 * Example: if rl_prefixes is missing, header and rl_dns are found first, the break leaves id
	 * at R.id.rl_prefixes, and rl_split_tunnel, split_tunnel_on_off and tv_split_tunnel are
	 * skipped. A view of the wrong type under an ID throws ClassCastException at its assignment
	 * instead.
	 */
	@NonNull
	public static TrafficSteeringBinding bind(@NonNull View rootView) {
		// Each lookup stores its ID first so that a missing view can be named in the exception.
		int id;
		missingId: {
			id = R.id.header;
			View header = ViewBindings.findChildViewById(rootView, id);
			if (header == null) {
				break missingId;
			}
			HeaderBinding binding_header = HeaderBinding.bind(header);

			id = R.id.rl_dns;
			RelativeLayout dnsLayout = ViewBindings.findChildViewById(rootView, id);
			if (dnsLayout == null) {
				break missingId;
			}

			id = R.id.rl_prefixes;
			RelativeLayout prefixesLayout = ViewBindings.findChildViewById(rootView, id);
			if (prefixesLayout == null) {
				break missingId;
			}

			id = R.id.rl_split_tunnel;
			RelativeLayout splitTunnelLayout = ViewBindings.findChildViewById(rootView, id);
			if (splitTunnelLayout == null) {
				break missingId;
			}

			id = R.id.split_tunnel_on_off;
			ToggleButton splitTunnelToggle = ViewBindings.findChildViewById(rootView, id);
			if (splitTunnelToggle == null) {
				break missingId;
			}

			id = R.id.tv_split_tunnel;
			TextView splitTunnelLabel = ViewBindings.findChildViewById(rootView, id);
			if (splitTunnelLabel == null) {
				break missingId;
			}

			// The layout root must be a ScrollView for this cast to succeed.
			return new TrafficSteeringBinding((ScrollView) rootView, binding_header, dnsLayout, prefixesLayout, splitTunnelLayout, splitTunnelToggle, splitTunnelLabel);
		}
		// Reached only through a break from the block above.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
