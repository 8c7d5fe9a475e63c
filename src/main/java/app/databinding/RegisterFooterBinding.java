/*
 * Binds a register footer laid out in a RelativeLayout: a btn_register area with a tv_register
 * text, an iv_power icon, an ll_power row and a nested footer resolved by FooterBinding.bind. Only
 * bind constructs it, so it wraps a tree inflated elsewhere, and getRoot returns that same root.
 * Lookups follow a fixed order, and the first id that cannot be found is named in the thrown
 * NullPointerException.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.verizon.trustedconnection.R;

public final class RegisterFooterBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout btnRegister;

  @NonNull
  public final FooterBinding footer;

  @NonNull
  public final ImageView ivPower;

  @NonNull
  public final LinearLayout llPower;

  @NonNull
  public final RelativeLayout rootView2;

  @NonNull
  public final TextView tvRegister;

  private RegisterFooterBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout btnRegister, @NonNull FooterBinding footer,
      @NonNull ImageView ivPower, @NonNull LinearLayout llPower, @NonNull RelativeLayout rootView2,
      @NonNull TextView tvRegister) {
    this.rootView = rootView;
    this.btnRegister = btnRegister;
    this.footer = footer;
    this.ivPower = ivPower;
    this.llPower = llPower;
    this.rootView2 = rootView2;
    this.tvRegister = tvRegister;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RegisterFooterBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.btn_register;
      // btn_register must be a RelativeLayout in the layout, or the typed assignment throws
      // ClassCastException.
      RelativeLayout btnRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnRegister == null) {
        break missingId;
      }

      id = R.id.footer;
      View footer = ViewBindings.findChildViewById(rootView, id);
      if (footer == null) {
        break missingId;
      }
      // FooterBinding.bind casts the footer view to LinearLayout before its own lookup. A footer
      // of another type therefore fails here with ClassCastException, not a missing-id error.
      FooterBinding binding_footer = FooterBinding.bind(footer);

      id = R.id.iv_power;
      ImageView ivPower = ViewBindings.findChildViewById(rootView, id);
      if (ivPower == null) {
        break missingId;
      }

      id = R.id.ll_power;
      LinearLayout llPower = ViewBindings.findChildViewById(rootView, id);
      if (llPower == null) {
        break missingId;
      }

      // This is a second reference to the root. The cast needs a RelativeLayout root and runs
      // before tv_register is looked up.
      RelativeLayout rootView2 = (RelativeLayout) rootView;

      id = R.id.tv_register;
      TextView tvRegister = ViewBindings.findChildViewById(rootView, id);
      if (tvRegister == null) {
        break missingId;
      }

      // btnRegister and rootView2 are both RelativeLayouts, so their places in this argument list
      // must match the constructor exactly.
      return new RegisterFooterBinding((RelativeLayout) rootView, btnRegister, binding_footer,
          ivPower, llPower, rootView2, tvRegister);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
