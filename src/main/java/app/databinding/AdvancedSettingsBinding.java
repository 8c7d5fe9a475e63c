/*
 * Turns the advanced-settings layout into one object that holds typed references to its root
 * LinearLayout and thirteen required views beneath it. Both inflate methods build the view tree
 * and pass it to bind, which can also take a tree inflated elsewhere. bind looks up the IDs in a
 * fixed order and wraps the header view in a HeaderBinding. It calls the private constructor only
 * after every lookup has succeeded, so a returned instance holds no null view. The first ID that
 * is not found ends the lookups and raises an exception that names it.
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

public final class AdvancedSettingsBinding {
	@NonNull
	private final LinearLayout rootView;

	/**
	 * Holds the view with ID dtls. Several fields here are named differently from their layout
	 * IDs, so check bind before renaming either side.
	 */
	@NonNull
	public final RelativeLayout dtlsRow;

	@NonNull
	public final View dtlsDivider;

	/**
	 * A nested binding made from the view with ID header, not that view itself.
	 */
	@NonNull
	public final HeaderBinding toolbar;

	@NonNull
	public final RelativeLayout ikePhase1;

	@NonNull
	public final RelativeLayout ikePhase2;

	@NonNull
	public final RelativeLayout ipsec;

	@NonNull
	public final LinearLayout llDtls;

	@NonNull
	public final LinearLayout llIpsec;

	/**
	 * Holds the view with ID ll_main.
	 */
	@NonNull
	public final LinearLayout tunnelOrderLayout;

	@NonNull
	public final LinearLayout llTls;

	@NonNull
	public final RelativeLayout tlsRow;

	@NonNull
	public final View tlsDivider;

	@NonNull
	public final RelativeLayout trafficSteeringRow;

	/**
	 * Only bind calls this, passing the views in the order it found them; each is stored unchanged
	 * in a final field.
	 */
	private AdvancedSettingsBinding(@NonNull LinearLayout rootView, @NonNull RelativeLayout dtls,
			@NonNull View dtlsBottomLine, @NonNull HeaderBinding header, @NonNull RelativeLayout ikePhase1,
			@NonNull RelativeLayout ikePhase2, @NonNull RelativeLayout ipsec, @NonNull LinearLayout llDtls,
			@NonNull LinearLayout llIpsec, @NonNull LinearLayout llMain, @NonNull LinearLayout llTls,
			@NonNull RelativeLayout tls, @NonNull View tlsBottomLine, @NonNull RelativeLayout trafficSteering) {
		this.rootView = rootView;
		this.dtlsRow = dtls;
		this.dtlsDivider = dtlsBottomLine;
		this.toolbar = header;
		this.ikePhase1 = ikePhase1;
		this.ikePhase2 = ikePhase2;
		this.ipsec = ipsec;
		this.llDtls = llDtls;
		this.llIpsec = llIpsec;
		this.tunnelOrderLayout = llMain;
		this.llTls = llTls;
		this.tlsRow = tls;
		this.tlsDivider = tlsBottomLine;
		this.trafficSteeringRow = trafficSteering;
	}

	@NonNull
	public LinearLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static AdvancedSettingsBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	/**
	 * A non-null parent is given to the inflater only so the root gets layout parameters for that
	 * container. Attaching happens separately through addView, and setting attachToParent with a
	 * null parent fails there with a NullPointerException.
	 */
	@NonNull
	public static AdvancedSettingsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
			boolean attachToParent) {
		View root = inflater.inflate(R.layout.activity_advanced_settings, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	/**
	 * ViewBindings.findChildViewById searches beneath rootView, not rootView itself. Example: if
	 * ikePhase2 is absent, the lookups from dtls through ikePhase1 succeed, id is left at
	 * R.id.ikePhase2, the break skips the rest, and the message ends with that ID's resource name.
	 */
	@NonNull
	public static AdvancedSettingsBinding bind(@NonNull View rootView) {
		// Each lookup stores its ID first so that a missing view can be named in the exception.
		int id;
		missingId: {
			id = R.id.dtls;
			RelativeLayout dtls = ViewBindings.findChildViewById(rootView, id);
			if (dtls == null) {
				break missingId;
			}

			id = R.id.dtls_bottom_line;
			View dtlsBottomLine = ViewBindings.findChildViewById(rootView, id);
			if (dtlsBottomLine == null) {
				break missingId;
			}

			id = R.id.header;
			View header = ViewBindings.findChildViewById(rootView, id);
			if (header == null) {
				break missingId;
			}
			HeaderBinding binding_header = HeaderBinding.bind(header);

			id = R.id.ikePhase1;
			RelativeLayout ikePhase1 = ViewBindings.findChildViewById(rootView, id);
			if (ikePhase1 == null) {
				break missingId;
			}

			id = R.id.ikePhase2;
			RelativeLayout ikePhase2 = ViewBindings.findChildViewById(rootView, id);
			if (ikePhase2 == null) {
				break missingId;
			}

			id = R.id.ipsec;
			RelativeLayout ipsec = ViewBindings.findChildViewById(rootView, id);
			if (ipsec == null) {
				break missingId;
			}

			id = R.id.ll_dtls;
			LinearLayout llDtls = ViewBindings.findChildViewById(rootView, id);
			if (llDtls == null) {
				break missingId;
			}

			id = R.id.ll_ipsec;
			LinearLayout llIpsec = ViewBindings.findChildViewById(rootView, id);
			if (llIpsec == null) {
				break missingId;
			}

			id = R.id.ll_main;
			LinearLayout llMain = ViewBindings.findChildViewById(rootView, id);
			if (llMain == null) {
				break missingId;
			}

			id = R.id.ll_tls;
			LinearLayout llTls = ViewBindings.findChildViewById(rootView, id);
			if (llTls == null) {
				break missingId;
			}

			id = R.id.tls;
			RelativeLayout tls = ViewBindings.findChildViewById(rootView, id);
			if (tls == null) {
				break missingId;
			}

			id = R.id.tls_bottom_line;
			View tlsBottomLine = ViewBindings.findChildViewById(rootView, id);
			if (tlsBottomLine == null) {
				break missingId;
			}

			id = R.id.traffic_steering;
			RelativeLayout trafficSteering = ViewBindings.findChildViewById(rootView, id);
			if (trafficSteering == null) {
				break missingId;
			}

			// The root must be a LinearLayout; any other type throws ClassCastException here,
			// after all the children were found.
			return new AdvancedSettingsBinding((LinearLayout) rootView, dtls, dtlsBottomLine, binding_header, ikePhase1,
					ikePhase2, ipsec, llDtls, llIpsec, llMain, llTls, tls, tlsBottomLine, trafficSteering);
		}
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
