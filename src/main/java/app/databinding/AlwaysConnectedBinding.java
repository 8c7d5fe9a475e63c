/*
 * Gives typed access to the always-connected screen layout: a header binding, two row layouts, two
 * toggles and five text labels below a ScrollView root. The inflate methods create the tree and
 * delegate to bind, which also accepts a tree built elsewhere. bind checks the ten IDs one at a
 * time, header first, and builds the object only when all are present. The first miss aborts with
 * an exception that names that ID.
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

public final class AlwaysConnectedBinding {
	@NonNull
	private final ScrollView rootView;

	/**
	 * Built by HeaderBinding.bind from the view with ID header, so the header's views are reached
	 * through this nested binding.
	 */
	@NonNull
	public final HeaderBinding header;

	@NonNull
	public final RelativeLayout alwaysOnLayout;

	@NonNull
	public final RelativeLayout restrictedAccessLayout;

	@NonNull
	public final ToggleButton alwaysOnToggle;

	@NonNull
	public final ToggleButton restrictedAccessToggle;

	@NonNull
	public final TextView alwaysOnLabel;

	@NonNull
	public final TextView disconnectIntervalLabel;

	/**
	 * Comes from tv_restrict_access, while restrictedAccessLabel below comes from the distinct ID
	 * tv_restricted_access; the two are separate views.
	 */
	@NonNull
	public final TextView restrictAccessLabel;

	@NonNull
	public final TextView restrictedAccessLabel;

	@NonNull
	public final TextView restrictedAccessIntervalLabel;

	/**
	 * Private, so bind is the only way to build an instance; each argument is stored unchanged in
	 * the matching final field.
	 */
	private AlwaysConnectedBinding(@NonNull ScrollView rootView, @NonNull HeaderBinding header,
			@NonNull RelativeLayout alwaysOnLayout, @NonNull RelativeLayout restrictedAccessLayout,
			@NonNull ToggleButton alwaysOnToggle, @NonNull ToggleButton restrictedAccessToggle,
			@NonNull TextView alwaysOnLabel, @NonNull TextView disconnectIntervalLabel,
			@NonNull TextView restrictAccessLabel, @NonNull TextView restrictedAccessLabel,
			@NonNull TextView restrictedAccessIntervalLabel) {
		this.rootView = rootView;
		this.header = header;
		this.alwaysOnLayout = alwaysOnLayout;
		this.restrictedAccessLayout = restrictedAccessLayout;
		this.alwaysOnToggle = alwaysOnToggle;
		this.restrictedAccessToggle = restrictedAccessToggle;
		this.alwaysOnLabel = alwaysOnLabel;
		this.disconnectIntervalLabel = disconnectIntervalLabel;
		this.restrictAccessLabel = restrictAccessLabel;
		this.restrictedAccessLabel = restrictedAccessLabel;
		this.restrictedAccessIntervalLabel = restrictedAccessIntervalLabel;
	}

	@NonNull
	public ScrollView getRoot() {
		return rootView;
	}

	@NonNull
	public static AlwaysConnectedBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	/**
	 * The parent only informs layout parameters during inflation. Attaching is a separate addView
	 * call, which needs a non-null parent when attachToParent is true.
	 */
	@NonNull
	public static AlwaysConnectedBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
			boolean attachToParent) {
		View root = inflater.inflate(R.layout.activity_always_connected, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	/**
	 * Each typed local assumes the view under that ID has that type. If, say, toggle_always_on
	 * were a plain View, the assignment would throw ClassCastException instead of the missing-view
	 * exception. Example of a miss: with rl_restricted_access absent, header and rl_always_on are
	 * found, id stays R.id.rl_restricted_access, and the toggles and labels are never looked up.
	 */
	@NonNull
	public static AlwaysConnectedBinding bind(@NonNull View rootView) {
		// Each lookup stores its ID first so that a missing view can be named in the exception.
		int id;
		missingId: {
			id = R.id.header;
			View header = ViewBindings.findChildViewById(rootView, id);
			if (header == null) {
				break missingId;
			}
			HeaderBinding binding_header = HeaderBinding.bind(header);

			id = R.id.rl_always_on;
			RelativeLayout alwaysOnLayout = ViewBindings.findChildViewById(rootView, id);
			if (alwaysOnLayout == null) {
				break missingId;
			}

			id = R.id.rl_restricted_access;
			RelativeLayout restrictedAccessLayout = ViewBindings.findChildViewById(rootView, id);
			if (restrictedAccessLayout == null) {
				break missingId;
			}

			id = R.id.toggle_always_on;
			ToggleButton alwaysOnToggle = ViewBindings.findChildViewById(rootView, id);
			if (alwaysOnToggle == null) {
				break missingId;
			}

			id = R.id.toggle_restricted_access;
			ToggleButton restrictedAccessToggle = ViewBindings.findChildViewById(rootView, id);
			if (restrictedAccessToggle == null) {
				break missingId;
			}

			id = R.id.tv_always_on;
			TextView alwaysOnLabel = ViewBindings.findChildViewById(rootView, id);
			if (alwaysOnLabel == null) {
				break missingId;
			}

			id = R.id.tv_disconnect_interval;
			TextView disconnectIntervalLabel = ViewBindings.findChildViewById(rootView, id);
			if (disconnectIntervalLabel == null) {
				break missingId;
			}

			id = R.id.tv_restrict_access;
			TextView restrictAccessLabel = ViewBindings.findChildViewById(rootView, id);
			if (restrictAccessLabel == null) {
				break missingId;
			}

			id = R.id.tv_restricted_access;
			TextView restrictedAccessLabel = ViewBindings.findChildViewById(rootView, id);
			if (restrictedAccessLabel == null) {
				break missingId;
			}

			id = R.id.tv_restricted_access_interval;
			TextView restrictedAccessIntervalLabel = ViewBindings.findChildViewById(rootView, id);
			if (restrictedAccessIntervalLabel == null) {
				break missingId;
			}

			// The root itself must be a ScrollView, or this cast throws ClassCastException.
			return new AlwaysConnectedBinding((ScrollView) rootView, binding_header, alwaysOnLayout, restrictedAccessLayout, alwaysOnToggle, restrictedAccessToggle, alwaysOnLabel, disconnectIntervalLabel, restrictAccessLabel, restrictedAccessLabel, restrictedAccessIntervalLabel);
		}
		// Only reached through a break; getResourceName turns the saved ID into a
		// package:type/entry name for the message.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
