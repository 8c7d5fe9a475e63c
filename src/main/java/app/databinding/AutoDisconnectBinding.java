/*
 * Wraps the auto-disconnect screen layout, exposing its ScrollView root, a header binding, one row
 * layout, one toggle and three labels as typed fields. Inflation through either inflate method
 * ends in bind. bind looks up the six required IDs in order and builds the object only if all are
 * found; a missing one stops the search and is reported by name in a NullPointerException.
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

public final class AutoDisconnectBinding {
	@NonNull
	private final ScrollView rootView;

	/**
	 * Holds HeaderBinding.bind applied to the view with ID header, not the raw view.
	 */
	@NonNull
	public final HeaderBinding header;

	@NonNull
	public final RelativeLayout autoDisconnectLayout;

	@NonNull
	public final ToggleButton autoDisconnectToggle;

	@NonNull
	public final TextView autoDisconnectLabel;

	@NonNull
	public final TextView autoDisconnectHintLabel;

	@NonNull
	public final TextView autoDisconnectIntervalLabel;

	/**
	 * Reachable only from bind; stores each view unchanged.
	 */
	private AutoDisconnectBinding(@NonNull ScrollView rootView, @NonNull HeaderBinding header,
			@NonNull RelativeLayout autoDisconnectLayout, @NonNull ToggleButton autoDisconnectToggle,
			@NonNull TextView autoDisconnectLabel, @NonNull TextView autoDisconnectHintLabel,
			@NonNull TextView autoDisconnectIntervalLabel) {
		this.rootView = rootView;
		this.header = header;
		this.autoDisconnectLayout = autoDisconnectLayout;
		this.autoDisconnectToggle = autoDisconnectToggle;
		this.autoDisconnectLabel = autoDisconnectLabel;
		this.autoDisconnectHintLabel = autoDisconnectHintLabel;
		this.autoDisconnectIntervalLabel = autoDisconnectIntervalLabel;
	}

	@NonNull
	public ScrollView getRoot() {
		return rootView;
	}

	@NonNull
	public static AutoDisconnectBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	/**
	 * With attachToParent true and a null parent, the call reaches parent.addView and throws
	 * NullPointerException. With attachToParent false, the parent, if any, only shapes the root's
	 * layout parameters.
	 */
	@NonNull
	public static AutoDisconnectBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
			boolean attachToParent) {
		View root = inflater.inflate(R.layout.activity_auto_disconnect, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	/**
	 * The order of lookups decides which ID is reported. If both tv_auto_disconnect_hint and
	 * tv_auto_disconnect_interval are missing, only the hint ID is named, because the break
	 * happens at the first null.
	 */
	@NonNull
	public static AutoDisconnectBinding bind(@NonNull View rootView) {
		// Each lookup stores its ID first so that a missing view can be named in the exception.
		int id;
		missingId: {
			id = R.id.header;
			View header = ViewBindings.findChildViewById(rootView, id);
			if (header == null) {
				break missingId;
			}
			HeaderBinding binding_header = HeaderBinding.bind(header);

			id = R.id.rl_auto_disconnect;
			RelativeLayout autoDisconnectLayout = ViewBindings.findChildViewById(rootView, id);
			if (autoDisconnectLayout == null) {
				break missingId;
			}

			id = R.id.toggle_auto_disconnect;
			ToggleButton autoDisconnectToggle = ViewBindings.findChildViewById(rootView, id);
			if (autoDisconnectToggle == null) {
				break missingId;
			}

			id = R.id.tv_auto_disconnect;
			TextView autoDisconnectLabel = ViewBindings.findChildViewById(rootView, id);
			if (autoDisconnectLabel == null) {
				break missingId;
			}

			id = R.id.tv_auto_disconnect_hint;
			TextView autoDisconnectHintLabel = ViewBindings.findChildViewById(rootView, id);
			if (autoDisconnectHintLabel == null) {
				break missingId;
			}

			id = R.id.tv_auto_disconnect_interval;
			TextView autoDisconnectIntervalLabel = ViewBindings.findChildViewById(rootView, id);
			if (autoDisconnectIntervalLabel == null) {
				break missingId;
			}

			// Casting to ScrollView assumes the layout's root has that type; otherwise
			// ClassCastException is thrown here.
			return new AutoDisconnectBinding((ScrollView) rootView, binding_header, autoDisconnectLayout, autoDisconnectToggle, autoDisconnectLabel, autoDisconnectHintLabel, autoDisconnectIntervalLabel);
		}
		// id still holds the value assigned just before the failed lookup.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
