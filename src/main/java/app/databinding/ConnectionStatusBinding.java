/*
 * Binds the connection-status layout, whose LinearLayout root contains two nested bindings, a
 * timer header and a standard header, plus a divider and two row layouts. bind resolves the five
 * IDs in order and builds each nested binding as soon as its view is found, and both inflate
 * methods end in bind. Any ID without a matching view stops the process with an exception that
 * names it.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.verizon.trustedconnection.R;

public final class ConnectionStatusBinding {
	@NonNull
	private final LinearLayout rootView;

	/**
	 * Built by ConnectionTimerBinding.bind from the view with ID connection_header_timer.
	 */
	@NonNull
	public final ConnectionTimerBinding timerHeader;

	@NonNull
	public final View statisticsDivider;

	@NonNull
	public final HeaderBinding header;

	@NonNull
	public final RelativeLayout detailsLayout;

	@NonNull
	public final RelativeLayout statisticsLayout;

	/**
	 * Called only by bind, once all five lookups have succeeded.
	 */
	private ConnectionStatusBinding(@NonNull LinearLayout rootView,
			@NonNull ConnectionTimerBinding timerHeader, @NonNull View statisticsDivider,
			@NonNull HeaderBinding header, @NonNull RelativeLayout detailsLayout,
			@NonNull RelativeLayout statisticsLayout) {
		this.rootView = rootView;
		this.timerHeader = timerHeader;
		this.statisticsDivider = statisticsDivider;
		this.header = header;
		this.detailsLayout = detailsLayout;
		this.statisticsLayout = statisticsLayout;
	}

	@NonNull
	public LinearLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static ConnectionStatusBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	/**
	 * With attachToParent true, parent must be non-null or addView throws; otherwise the parent
	 * only supplies layout parameters to the inflated root.
	 */
	@NonNull
	public static ConnectionStatusBinding inflate(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup parent, boolean attachToParent) {
		View root = inflater.inflate(R.layout.activity_connection_status, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	/**
	 * Example: when divider_above_statistics is absent, the timer binding has already been built,
	 * id holds R.id.divider_above_statistics, and header, rl_details and rl_statistics are never
	 * searched.
	 */
	@NonNull
	public static ConnectionStatusBinding bind(@NonNull View rootView) {
		// Each lookup stores its ID first so that a missing view can be named in the exception.
		int id;
		missingId: {
			id = R.id.connection_header_timer;
			View connectionHeaderTimer = ViewBindings.findChildViewById(rootView, id);
			if (connectionHeaderTimer == null) {
				break missingId;
			}
			ConnectionTimerBinding binding_connectionHeaderTimer = ConnectionTimerBinding.bind(connectionHeaderTimer);

			id = R.id.divider_above_statistics;
			View dividerAboveStatistics = ViewBindings.findChildViewById(rootView, id);
			if (dividerAboveStatistics == null) {
				break missingId;
			}

			id = R.id.header;
			View header = ViewBindings.findChildViewById(rootView, id);
			if (header == null) {
				break missingId;
			}
			HeaderBinding binding_header = HeaderBinding.bind(header);

			id = R.id.rl_details;
			RelativeLayout rlDetails = ViewBindings.findChildViewById(rootView, id);
			if (rlDetails == null) {
				break missingId;
			}

			id = R.id.rl_statistics;
			RelativeLayout rlStatistics = ViewBindings.findChildViewById(rootView, id);
			if (rlStatistics == null) {
				break missingId;
			}

			// Requires a LinearLayout root; another root type throws ClassCastException here.
			return new ConnectionStatusBinding((LinearLayout) rootView, binding_connectionHeaderTimer, dividerAboveStatistics, binding_header, rlDetails, rlStatistics);
		}
		// Runs only after a break, naming the last ID assigned.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
