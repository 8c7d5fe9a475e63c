/*
 * Binds a login form layout: two EditText inputs, a password toggle image and its container,
 * cancel and submit text views, and nested bindings for a header and a loader child. inflate
 * creates the tree and hands it to bind. bind finds each required child in a fixed order, builds
 * the nested bindings as their root views are found, and passes the results to the private
 * constructor. The first child not found ends bind with an exception that names its id.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;
import com.verizon.trustedconnection.R;

public final class LoginBinding {
  /**
   * Refers to the same object as the public rootView field; both come from the one root that bind
   * was given.
   */
  @NonNull
  private final LinearLayout root;

  @NonNull
  public final EditText etPassword;

  @NonNull
  public final EditText etUserId;

  /**
   * Holds the nested binding for the child whose id is header; the constructor receives it as
   * header, but it is exposed as toolbar.
   */
  @NonNull
  public final HeaderBinding toolbar;

  @NonNull
  public final ImageView ivCloseUserId;

  @NonNull
  public final LinearLayout llEye;

  /**
   * Holds the nested binding that LoaderBinding.bind builds from the child whose id is loader.
   */
  @NonNull
  public final LoaderBinding loader;

  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final ImageView passwordToggle;

  @NonNull
  public final LinearLayout passwordToggleParent;

  @NonNull
  public final TextView tvCancel;

  @NonNull
  public final TextView tvSubmit;

  /**
   * Called only from bind, once all lookups have succeeded; the arguments are stored as given.
   */
  private LoginBinding(@NonNull LinearLayout root, @NonNull EditText etPassword,
      @NonNull EditText etUserId, @NonNull HeaderBinding header, @NonNull ImageView ivCloseUserId,
      @NonNull LinearLayout llEye, @NonNull LoaderBinding loader, @NonNull LinearLayout rootView,
      @NonNull ImageView passwordToggle, @NonNull LinearLayout passwordToggleParent,
      @NonNull TextView tvCancel, @NonNull TextView tvSubmit) {
    this.root = root;
    this.etPassword = etPassword;
    this.etUserId = etUserId;
    this.toolbar = header;
    this.ivCloseUserId = ivCloseUserId;
    this.llEye = llEye;
    this.loader = loader;
    this.rootView = rootView;
    this.passwordToggle = passwordToggle;
    this.passwordToggleParent = passwordToggleParent;
    this.tvCancel = tvCancel;
    this.tvSubmit = tvSubmit;
  }

  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static LoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is false, so parent is used only to build layout params; if attachToParent is
    // true and parent is null, the addView call below fails.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    // id is set before each lookup, so a break leaves it holding the first id in this order whose
    // view was not found.
    missingId: {
      id = R.id.et_password;
      EditText etPassword = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.et_user_id;
      EditText etUserId = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (etUserId == null) {
        break missingId;
      }

      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      // The header binding is created as soon as its child is found, so it is built before the
      // remaining lookups decide whether bind succeeds.
      HeaderBinding binding_header = HeaderBinding.bind(header);

      id = R.id.iv_close_user_id;
      ImageView ivCloseUserId = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivCloseUserId == null) {
        break missingId;
      }

      id = R.id.ll_eye;
      LinearLayout llEye = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (llEye == null) {
        break missingId;
      }

      id = R.id.loader;
      View loader = ViewBindings.findChildViewById(rootView, id);
      if (loader == null) {
        break missingId;
      }
      LoaderBinding binding_loader = LoaderBinding.bind(loader);

      // A root that is not a LinearLayout makes this cast throw ClassCastException, even though
      // views after this point have not been checked yet.
      LinearLayout rootView_ = (LinearLayout) rootView;

      // This id comes from the material library's R class rather than the app's, so the toggle
      // view in the layout must carry that library id to be found.
      id = com.google.android.material.R.id.password_toggle;
      ImageView passwordToggle = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (passwordToggle == null) {
        break missingId;
      }

      id = R.id.password_toggle_parent;
      LinearLayout passwordToggleParent = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (passwordToggleParent == null) {
        break missingId;
      }

      id = R.id.tv_cancel;
      TextView tvCancel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvCancel == null) {
        break missingId;
      }

      id = R.id.tv_submit;
      TextView tvSubmit = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvSubmit == null) {
        break missingId;
      }

      return new LoginBinding((LinearLayout) rootView, etPassword, etUserId, binding_header,
          ivCloseUserId, llEye, binding_loader, rootView_, passwordToggle, passwordToggleParent,
          tvCancel, tvSubmit);
    }
    // Example: if every view up to ll_eye is present but loader is absent, id still holds
    // R.id.loader and the message ends in :id/loader.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
