/*
 * Binds the screen inflated from activity_reset_password: enterprise name and user id text views,
 * each with a close icon, cancel and submit texts, plus header and loader subtrees. bind resolves
 * views in declaration order and hands the header and loader subtrees to their own bind methods
 * before continuing. The first absent id anywhere in that order ends the pass with a
 * NullPointerException naming it. Parameter names here match field names one for one.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.verizon.trustedconnection.R;

public final class ResetPasswordBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final HeaderBinding header;

  @NonNull
  public final ImageView ivCloseEnterpriseName;

  @NonNull
  public final ImageView ivCloseUserId;

  @NonNull
  public final LoaderBinding loader;

  @NonNull
  public final LinearLayout rootView2;

  @NonNull
  public final TextView tvCancel;

  @NonNull
  public final TextView tvEnterpriseName;

  @NonNull
  public final TextView tvSubmit;

  @NonNull
  public final TextView tvUserId;

  private ResetPasswordBinding(@NonNull LinearLayout rootView, @NonNull HeaderBinding header,
      @NonNull ImageView ivCloseEnterpriseName, @NonNull ImageView ivCloseUserId,
      @NonNull LoaderBinding loader, @NonNull LinearLayout rootView2, @NonNull TextView tvCancel,
      @NonNull TextView tvEnterpriseName, @NonNull TextView tvSubmit, @NonNull TextView tvUserId) {
    this.rootView = rootView;
    this.header = header;
    this.ivCloseEnterpriseName = ivCloseEnterpriseName;
    this.ivCloseUserId = ivCloseUserId;
    this.loader = loader;
    this.rootView2 = rootView2;
    this.tvCancel = tvCancel;
    this.tvEnterpriseName = tvEnterpriseName;
    this.tvSubmit = tvSubmit;
    this.tvUserId = tvUserId;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ResetPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ResetPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends layout params during inflation. Attaching is a separate step and
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_reset_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ResetPasswordBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error below.
    int id;
    // For example, if header and both close icons exist but loader does not, id still holds
    // R.id.loader at the break, and the message names it.
    missingId: {
      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      // A missing child inside the header makes HeaderBinding.bind throw with that child's id
      // before the close icons here are checked.
      HeaderBinding binding_header = HeaderBinding.bind(header);

      id = R.id.iv_close_enterprise_name;
      ImageView ivCloseEnterpriseName = ViewBindings.findChildViewById(rootView, id);
      if (ivCloseEnterpriseName == null) {
        break missingId;
      }

      id = R.id.iv_close_user_id;
      ImageView ivCloseUserId = ViewBindings.findChildViewById(rootView, id);
      if (ivCloseUserId == null) {
        break missingId;
      }

      id = R.id.loader;
      View loader = ViewBindings.findChildViewById(rootView, id);
      if (loader == null) {
        break missingId;
      }
      LoaderBinding binding_loader = LoaderBinding.bind(loader);

      // The root is stored again as rootView2 by casting to LinearLayout, after the loader subtree
      // was bound and before tv_cancel is searched.
      LinearLayout rootView2 = (LinearLayout) rootView;

      id = R.id.tv_cancel;
      TextView tvCancel = ViewBindings.findChildViewById(rootView, id);
      if (tvCancel == null) {
        break missingId;
      }

      id = R.id.tv_enterprise_name;
      TextView tvEnterpriseName = ViewBindings.findChildViewById(rootView, id);
      if (tvEnterpriseName == null) {
        break missingId;
      }

      id = R.id.tv_submit;
      TextView tvSubmit = ViewBindings.findChildViewById(rootView, id);
      if (tvSubmit == null) {
        break missingId;
      }

      // tv_user_id is checked last, so the error names it only when every other view was found.
      id = R.id.tv_user_id;
      TextView tvUserId = ViewBindings.findChildViewById(rootView, id);
      if (tvUserId == null) {
        break missingId;
      }

      // Every value is non-null at this point, matching the @NonNull fields. The root cast is the
      // last check.
      return new ResetPasswordBinding((LinearLayout) rootView, binding_header, ivCloseEnterpriseName,
          ivCloseUserId, binding_loader, rootView2, tvCancel, tvEnterpriseName, tvSubmit, tvUserId);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
