/*
 * Binds the form inflated from activity_register: inputs with ids et_enterprise_name, et_fqdn and
 * et_user_id, each paired with a close icon, plus cancel and submit buttons, the shared header and
 * a loader subtree. bind resolves the views in a fixed order and passes the header and loader
 * subtrees to their own bind methods. It throws a NullPointerException naming the first id it
 * cannot find. Callers get one object whose final fields stay tied to that inflated tree, and
 * getRoot returns the view to set as content.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.verizon.trustedconnection.R;

public final class RegisterBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText enterpriseNameInput;

  @NonNull
  public final EditText fqdnInput;

  @NonNull
  public final EditText userIdInput;

  @NonNull
  public final HeaderBinding header;

  @NonNull
  public final ImageView closeEnterpriseIcon;

  @NonNull
  public final ImageView closeFqdnIcon;

  @NonNull
  public final ImageView closeUserIdIcon;

  @NonNull
  public final LoaderBinding loader;

  @NonNull
  public final LinearLayout rootView2;

  @NonNull
  public final Button tvCancel;

  @NonNull
  public final Button submitButton;

  /**
   * Several fields take new names from their parameters: etEnterpriseName becomes
   * enterpriseNameInput, etFqdn fqdnInput, etUserId userIdInput, ivCloseEn closeEnterpriseIcon,
   * ivCloseFqdn closeFqdnIcon, ivCloseUid closeUserIdIcon and tvSubmit submitButton. Use this list
   * to map a field to its layout id.
   */
  private RegisterBinding(@NonNull LinearLayout rootView, @NonNull EditText etEnterpriseName,
      @NonNull EditText etFqdn, @NonNull EditText etUserId, @NonNull HeaderBinding header,
      @NonNull ImageView ivCloseEn, @NonNull ImageView ivCloseFqdn, @NonNull ImageView ivCloseUid,
      @NonNull LoaderBinding loader, @NonNull LinearLayout rootView2, @NonNull Button tvCancel,
      @NonNull Button tvSubmit) {
    this.rootView = rootView;
    this.enterpriseNameInput = etEnterpriseName;
    this.fqdnInput = etFqdn;
    this.userIdInput = etUserId;
    this.header = header;
    this.closeEnterpriseIcon = ivCloseEn;
    this.closeFqdnIcon = ivCloseFqdn;
    this.closeUserIdIcon = ivCloseUid;
    this.loader = loader;
    this.rootView2 = rootView2;
    this.tvCancel = tvCancel;
    this.submitButton = tvSubmit;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RegisterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, only supplies layout params. Attaching happens below and requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_register, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RegisterBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.et_enterprise_name;
      EditText etEnterpriseName = ViewBindings.findChildViewById(rootView, id);
      if (etEnterpriseName == null) {
        break missingId;
      }

      id = R.id.et_fqdn;
      EditText etFqdn = ViewBindings.findChildViewById(rootView, id);
      if (etFqdn == null) {
        break missingId;
      }

      id = R.id.et_user_id;
      EditText etUserId = ViewBindings.findChildViewById(rootView, id);
      if (etUserId == null) {
        break missingId;
      }

      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      // Nested binds run right after their container is found, so a fault inside the header
      // subtree surfaces before the close icons are checked.
      HeaderBinding binding_header = HeaderBinding.bind(header);

      id = R.id.iv_close_en;
      ImageView ivCloseEn = ViewBindings.findChildViewById(rootView, id);
      if (ivCloseEn == null) {
        break missingId;
      }

      id = R.id.iv_close_fqdn;
      ImageView ivCloseFqdn = ViewBindings.findChildViewById(rootView, id);
      if (ivCloseFqdn == null) {
        break missingId;
      }

      id = R.id.iv_close_uid;
      ImageView ivCloseUid = ViewBindings.findChildViewById(rootView, id);
      if (ivCloseUid == null) {
        break missingId;
      }

      id = R.id.loader;
      View loader = ViewBindings.findChildViewById(rootView, id);
      if (loader == null) {
        break missingId;
      }
      // LoaderBinding.bind receives the loader view found above. Any exception it throws
      // propagates past the missingId handler unchanged.
      LoaderBinding binding_loader = LoaderBinding.bind(loader);

      // rootView2 is the root itself, stored under a second field. The cast requires a
      // LinearLayout root.
      LinearLayout rootView2 = (LinearLayout) rootView;

      id = R.id.tv_cancel;
      Button tvCancel = ViewBindings.findChildViewById(rootView, id);
      if (tvCancel == null) {
        break missingId;
      }

      id = R.id.tv_submit;
      Button tvSubmit = ViewBindings.findChildViewById(rootView, id);
      if (tvSubmit == null) {
        break missingId;
      }

      // tvCancel and tvSubmit are both Buttons, so swapping them in this argument list would
      // compile and bind each field to the other's view.
      return new RegisterBinding((LinearLayout) rootView, etEnterpriseName, etFqdn, etUserId,
          binding_header, ivCloseEn, ivCloseFqdn, ivCloseUid, binding_loader, rootView2, tvCancel,
          tvSubmit);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
