/*
 * Binds a footer whose root is itself the footer LinearLayout and holds one version text view.
 * Only bind builds it, so it wraps a view already in a hierarchy, as RegisterFooterBinding does
 * with its footer child.
 */
package app.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.verizon.trustedconnection.R;

public final class FooterBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout footer;

  @NonNull
  public final TextView tvVersion;

  private FooterBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout footer,
      @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.footer = footer;
    this.tvVersion = tvVersion;
  }

  @NonNull
  public static FooterBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error below.
    int id;
    missingId: {
      // The root doubles as the footer field. This cast runs before any lookup, so a root of
      // another type throws ClassCastException rather than the missing-view error.
      LinearLayout footer = (LinearLayout) rootView;

      id = R.id.tv_version;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      return new FooterBinding((LinearLayout) rootView, footer, tvVersion);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
