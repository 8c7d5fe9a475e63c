/*
 * Binds the troubleshooting layout, exposing its LinearLayout root and twenty required views:
 * labels, a toggle, three spinners, arrow images, row layouts, and nested header and loader
 * bindings. Both inflate methods create the tree and call bind, which resolves the IDs one by one
 * in a fixed order and only then calls the private constructor. A missing ID ends the search at
 * once and is named in the thrown exception, so every field of a returned instance is non-null.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.verizon.trustedconnection.R;

public final class TroubleshootBinding {
	@NonNull
	private final LinearLayout rootView;

	/**
	 * Typed as TextView though its ID is ctv_connection_type; the lookup casts to TextView, so any
	 * subclass of it fits.
	 */
	@NonNull
	public final TextView connectionTypeLabel;

	@NonNull
	public final ToggleButton eipToggle;

	/**
	 * Holds the Spinner with ID fail_mode, unlike the other two spinners, whose IDs begin with
	 * spinner_.
	 */
	@NonNull
	public final Spinner failModeSpinner;

	@NonNull
	public final HeaderBinding header;

	@NonNull
	public final ImageView connectionTypeArrow;

	@NonNull
	public final ImageView failModeArrow;

	@NonNull
	public final ImageView logArrow;

	@NonNull
	public final LinearLayout clearLogsLayout;

	@NonNull
	public final LinearLayout connectionTypeLayout;

	@NonNull
	public final LinearLayout exportLogsLayout;

	@NonNull
	public final LinearLayout logLevelLayout;

	/**
	 * Nested binding built by LoaderBinding.bind from the view with ID loader.
	 */
	@NonNull
	public final LoaderBinding loader;

	@NonNull
	public final RelativeLayout caCertificatesLayout;

	@NonNull
	public final RelativeLayout collectEipLayout;

	@NonNull
	public final RelativeLayout eipLayout;

	@NonNull
	public final Spinner connectionTypeSpinner;

	@NonNull
	public final Spinner logLevelSpinner;

	@NonNull
	public final TextView caCertificatesLabel;

	@NonNull
	public final TextView eipLabel;

	@NonNull
	public final TextView failModeLabel;

	/**
	 * Parameter order follows the lookup order in bind. Any reordering here must be mirrored in
	 * the constructor call at the end of bind, since several parameters share a type and a swap
	 * would still compile.
	 */
	private TroubleshootBinding(@NonNull LinearLayout rootView, @NonNull TextView connectionTypeLabel,
			@NonNull ToggleButton eipToggle, @NonNull Spinner failModeSpinner, @NonNull HeaderBinding header,
			@NonNull ImageView connectionTypeArrow, @NonNull ImageView failModeArrow, @NonNull ImageView logArrow,
			@NonNull LinearLayout clearLogsLayout, @NonNull LinearLayout connectionTypeLayout,
			@NonNull LinearLayout exportLogsLayout, @NonNull LinearLayout logLevelLayout, @NonNull LoaderBinding loader,
			@NonNull RelativeLayout caCertificatesLayout, @NonNull RelativeLayout collectEipLayout,
			@NonNull RelativeLayout eipLayout, @NonNull Spinner connectionTypeSpinner, @NonNull Spinner logLevelSpinner,
			@NonNull TextView caCertificatesLabel, @NonNull TextView eipLabel, @NonNull TextView failModeLabel) {
		this.rootView = rootView;
		this.connectionTypeLabel = connectionTypeLabel;
		this.eipToggle = eipToggle;
		this.failModeSpinner = failModeSpinner;
		this.header = header;
		this.connectionTypeArrow = connectionTypeArrow;
		this.failModeArrow = failModeArrow;
		this.logArrow = logArrow;
		this.clearLogsLayout = clearLogsLayout;
		this.connectionTypeLayout = connectionTypeLayout;
		this.exportLogsLayout = exportLogsLayout;
		this.logLevelLayout = logLevelLayout;
		this.loader = loader;
		this.caCertificatesLayout = caCertificatesLayout;
		this.collectEipLayout = collectEipLayout;
		this.eipLayout = eipLayout;
		this.connectionTypeSpinner = connectionTypeSpinner;
		this.logLevelSpinner = logLevelSpinner;
		this.caCertificatesLabel = caCertificatesLabel;
		this.eipLabel = eipLabel;
		this.failModeLabel = failModeLabel;
	}

	@NonNull
	public LinearLayout getRoot() {
		return rootView;
	}

	/**
	 * Equivalent to inflating with a null parent and no attachment.
	 */
	@NonNull
	public static TroubleshootBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	/**
	 * If attachToParent is true, parent must be non-null for addView. The inflater is always told
	 * not to attach, so the view is added only once.
	 */
	@NonNull
	public static TroubleshootBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
			boolean attachToParent) {
		View root = inflater.inflate(R.layout.activity_troubleshoot, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	/**
	 * Lookups go through ViewBindings.findChildViewById, which searches the root's descendants but
	 * not the root. Example: if iv_log_arrow is missing, the first six lookups succeed and the
	 * header binding is built, id is left at R.id.iv_log_arrow, and the remaining thirteen IDs are
	 * not searched.
	 */
	@NonNull
	public static TroubleshootBinding bind(@NonNull View rootView) {
		// Each lookup stores its ID first so that a missing view can be named in the exception.
		int id;
		missingId: {
			id = R.id.ctv_connection_type;
			TextView connectionTypeLabel = ViewBindings.findChildViewById(rootView, id);
			if (connectionTypeLabel == null) {
				break missingId;
			}

			id = R.id.eip_on_off;
			ToggleButton eipToggle = ViewBindings.findChildViewById(rootView, id);
			if (eipToggle == null) {
				break missingId;
			}

			// A Spinner is expected here; if the view with this ID is another type, the assignment
			// throws ClassCastException rather than reaching the missing-view path.
			id = R.id.fail_mode;
			Spinner failModeSpinner = ViewBindings.findChildViewById(rootView, id);
			if (failModeSpinner == null) {
				break missingId;
			}

			// The header is searched fourth, so when it is missing only the three IDs before it
			// have been checked.
			id = R.id.header;
			View header = ViewBindings.findChildViewById(rootView, id);
			if (header == null) {
				break missingId;
			}
			HeaderBinding binding_header = HeaderBinding.bind(header);

			id = R.id.iv_connection_type_arrow;
			ImageView connectionTypeArrow = ViewBindings.findChildViewById(rootView, id);
			if (connectionTypeArrow == null) {
				break missingId;
			}

			id = R.id.iv_fail_mode_arrow;
			ImageView failModeArrow = ViewBindings.findChildViewById(rootView, id);
			if (failModeArrow == null) {
				break missingId;
			}

			id = R.id.iv_log_arrow;
			ImageView logArrow = ViewBindings.findChildViewById(rootView, id);
			if (logArrow == null) {
				break missingId;
			}

			id = R.id.ll_clear_logs;
			LinearLayout clearLogsLayout = ViewBindings.findChildViewById(rootView, id);
			if (clearLogsLayout == null) {
				break missingId;
			}

			id = R.id.ll_connection_type;
			LinearLayout connectionTypeLayout = ViewBindings.findChildViewById(rootView, id);
			if (connectionTypeLayout == null) {
				break missingId;
			}

			id = R.id.ll_export_logs;
			LinearLayout exportLogsLayout = ViewBindings.findChildViewById(rootView, id);
			if (exportLogsLayout == null) {
				break missingId;
			}

			id = R.id.ll_log_level;
			LinearLayout logLevelLayout = ViewBindings.findChildViewById(rootView, id);
			if (logLevelLayout == null) {
				break missingId;
			}

			// Found as a plain View and then wrapped, like header, so the field holds a
			// LoaderBinding.
			id = R.id.loader;
			View loader = ViewBindings.findChildViewById(rootView, id);
			if (loader == null) {
				break missingId;
			}
			LoaderBinding binding_loader = LoaderBinding.bind(loader);

			id = R.id.rl_ca_certificates;
			RelativeLayout caCertificatesLayout = ViewBindings.findChildViewById(rootView, id);
			if (caCertificatesLayout == null) {
				break missingId;
			}

			id = R.id.rl_collect_eip;
			RelativeLayout collectEipLayout = ViewBindings.findChildViewById(rootView, id);
			if (collectEipLayout == null) {
				break missingId;
			}

			id = R.id.rl_eip;
			RelativeLayout eipLayout = ViewBindings.findChildViewById(rootView, id);
			if (eipLayout == null) {
				break missingId;
			}

			// Two more spinners are found here and next; all three spinners must be present for
			// bind to return.
			id = R.id.spinner_connection_type;
			Spinner connectionTypeSpinner = ViewBindings.findChildViewById(rootView, id);
			if (connectionTypeSpinner == null) {
				break missingId;
			}

			id = R.id.spinner_log_level;
			Spinner logLevelSpinner = ViewBindings.findChildViewById(rootView, id);
			if (logLevelSpinner == null) {
				break missingId;
			}

			id = R.id.tv_ca_certificates;
			TextView caCertificatesLabel = ViewBindings.findChildViewById(rootView, id);
			if (caCertificatesLabel == null) {
				break missingId;
			}

			id = R.id.tv_eip;
			TextView eipLabel = ViewBindings.findChildViewById(rootView, id);
			if (eipLabel == null) {
				break missingId;
			}

			id = R.id.tv_fail_mode;
			TextView failModeLabel = ViewBindings.findChildViewById(rootView, id);
			if (failModeLabel == null) {
				break missingId;
			}

			// Casts the root to LinearLayout, throwing ClassCastException for any other root type;
			// the arguments must line up with the constructor's parameter order.
			return new TroubleshootBinding((LinearLayout) rootView, connectionTypeLabel, eipToggle, failModeSpinner, binding_header, connectionTypeArrow, failModeArrow, logArrow, clearLogsLayout, connectionTypeLayout, exportLogsLayout, logLevelLayout, binding_loader, caCertificatesLayout, collectEipLayout, eipLayout, connectionTypeSpinner, logLevelSpinner, caCertificatesLabel, eipLabel, failModeLabel);
		}
		// getResourceName converts the stored ID to a package:type/entry string for the message.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
