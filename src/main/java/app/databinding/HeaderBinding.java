/*
 * Resolves the seven child views of the shared header bar from a RelativeLayout root. Each screen
 * binding here that has a header child calls bind on it during its own bind. Lookups run in a
 * fixed order and stop at the first absent id, which the thrown message names. Only bind builds
 * it, and the root is kept in a private field with no getter.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.verizon.trustedconnection.R;

public final class HeaderBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView ivAdjust;

  @NonNull
  public final LinearLayout backButton;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final ImageView settingsButton;

  @NonNull
  public final LinearLayout llCertificateWarning;

  @NonNull
  public final LinearLayout more;

  @NonNull
  public final LinearLayout settings;

  /**
   * Parameter names follow the layout ids but some fields do not: ivBack lands in backButton,
   * ivLogo in logo and ivMore in settingsButton. Check a field's id here before changing the
   * layout.
   */
  private HeaderBinding(@NonNull RelativeLayout rootView, @NonNull ImageView ivAdjust,
      @NonNull LinearLayout ivBack, @NonNull ImageView ivLogo, @NonNull ImageView ivMore,
      @NonNull LinearLayout llCertificateWarning, @NonNull LinearLayout more,
      @NonNull LinearLayout settings) {
    this.rootView = rootView;
    this.ivAdjust = ivAdjust;
    this.backButton = ivBack;
    this.logo = ivLogo;
    this.settingsButton = ivMore;
    this.llCertificateWarning = llCertificateWarning;
    this.more = more;
    this.settings = settings;
  }

  @NonNull
  public static HeaderBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.iv_adjust;
      ImageView ivAdjust = ViewBindings.findChildViewById(rootView, id);
      if (ivAdjust == null) {
        break missingId;
      }

      id = R.id.iv_back;
      // iv_back is read as a LinearLayout. The layout must declare that id on a LinearLayout, or
      // the typed assignment throws ClassCastException.
      LinearLayout ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_logo;
      ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.iv_more;
      ImageView ivMore = ViewBindings.findChildViewById(rootView, id);
      if (ivMore == null) {
        break missingId;
      }

      id = R.id.ll_certificate_warning;
      LinearLayout llCertificateWarning = ViewBindings.findChildViewById(rootView, id);
      if (llCertificateWarning == null) {
        break missingId;
      }

      id = R.id.more;
      LinearLayout more = ViewBindings.findChildViewById(rootView, id);
      if (more == null) {
        break missingId;
      }

      id = R.id.settings;
      LinearLayout settings = ViewBindings.findChildViewById(rootView, id);
      if (settings == null) {
        break missingId;
      }

      // The root cast happens only after all seven lookups succeed, so a missing id is reported
      // before a wrong root type would be.
      return new HeaderBinding((RelativeLayout) rootView, ivAdjust, ivBack, ivLogo, ivMore,
          llCertificateWarning, more, settings);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
