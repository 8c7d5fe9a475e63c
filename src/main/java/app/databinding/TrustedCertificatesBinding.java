/*
 * Binds the screen inflated from trusted_certificates_activity: the shared header, a TabLayout, an
 * enterprise name text view and an androidx ViewPager. inflate builds the tree, and bind resolves
 * these four in order, handing the header subtree to HeaderBinding.bind. The binding only holds
 * references and does not connect the tabs to the pager itself.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.verizon.trustedconnection.R;

public final class TrustedCertificatesBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final HeaderBinding header;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final TextView tvEnterpriseName;

  @NonNull
  public final ViewPager viewpager;

  private TrustedCertificatesBinding(@NonNull LinearLayout rootView,
      @NonNull HeaderBinding header, @NonNull TabLayout tabs,
      @NonNull TextView tvEnterpriseName, @NonNull ViewPager viewpager) {
    this.rootView = rootView;
    this.header = header;
    this.tabs = tabs;
    this.tvEnterpriseName = tvEnterpriseName;
    this.viewpager = viewpager;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TrustedCertificatesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TrustedCertificatesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps the parent's layout params. The optional add below needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.trusted_certificates_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TrustedCertificatesBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error below.
    int id;
    // id is updated before each search, so the break carries the first missing id. If tabs is
    // absent, for example, the message names tabs even when the pager exists.
    missingId: {
      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      HeaderBinding binding_header = HeaderBinding.bind(header);

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.tv_enterprise_name;
      TextView tvEnterpriseName = ViewBindings.findChildViewById(rootView, id);
      if (tvEnterpriseName == null) {
        break missingId;
      }

      id = R.id.viewpager;
      // The layout must declare this child as an androidx ViewPager, or the typed assignment
      // throws ClassCastException.
      ViewPager viewpager = ViewBindings.findChildViewById(rootView, id);
      if (viewpager == null) {
        break missingId;
      }

      // The root cast to LinearLayout comes only after all four lookups succeed.
      return new TrustedCertificatesBinding((LinearLayout) rootView, binding_header,
          tabs, tvEnterpriseName, viewpager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
