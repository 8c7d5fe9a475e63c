/*
 * Binds the activity_totp_auth_detail layout, exposing its LinearLayout root, a header binding, a
 * tab layout and a view pager. bind looks up header, tablayout and viewpager in that order and
 * throws on the first one missing, naming its ID. The inflate methods reach bind after inflating.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.verizon.trustedconnection.R;

public final class TotpAuthDetailBinding {
	@NonNull
	private final LinearLayout rootView;

	@NonNull
	public final HeaderBinding header;

	/**
	 * Refers to the same object as the root, so getRoot() and contentLayout return one instance.
	 */
	@NonNull
	public final LinearLayout contentLayout;

	@NonNull
	public final TabLayout tabLayout;

	@NonNull
	public final ViewPager viewPager;

	private TotpAuthDetailBinding(@NonNull LinearLayout rootView, @NonNull HeaderBinding header,
			@NonNull LinearLayout contentLayout, @NonNull TabLayout tabLayout, @NonNull ViewPager viewPager) {
		this.rootView = rootView;
		this.header = header;
		this.contentLayout = contentLayout;
		this.tabLayout = tabLayout;
		this.viewPager = viewPager;
	}

	@NonNull
	public LinearLayout getRoot() {
		return rootView;
	}

	@NonNull
	public static TotpAuthDetailBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	/**
	 * A true attachToParent needs a non-null parent for addView; otherwise the parent only guides
	 * the root's layout parameters.
	 */
	@NonNull
	public static TotpAuthDetailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
			boolean attachToParent) {
		View root = inflater.inflate(R.layout.activity_totp_auth_detail, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static TotpAuthDetailBinding bind(@NonNull View rootView) {
		// Each lookup stores its ID first so that a missing view can be named in the exception.
		int id;
		missingId: {
			id = R.id.header;
			View header = ViewBindings.findChildViewById(rootView, id);
			if (header == null) {
				break missingId;
			}
			HeaderBinding binding_header = HeaderBinding.bind(header);

			// Taken from rootView by a cast rather than a lookup, since findChildViewById does not
			// match the root itself. A root that is not a LinearLayout throws ClassCastException
			// here, before tablayout is searched.
			LinearLayout contentLayout = (LinearLayout) rootView;

			id = R.id.tablayout;
			TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
			if (tabLayout == null) {
				break missingId;
			}

			id = R.id.viewpager;
			ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
			if (viewPager == null) {
				break missingId;
			}

			return new TotpAuthDetailBinding((LinearLayout) rootView, binding_header, contentLayout, tabLayout,
					viewPager);
		}
		// id holds the last assigned ID: header, tablayout or viewpager.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
