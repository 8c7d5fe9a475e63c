/*
 * Binds the screen inflated from activity_register_otp: an input with id etOtp, enterprise name
 * and server URL text views, an instruction text, a message text, cancel and submit texts, plus
 * header and loader subtrees. inflate builds the tree, and bind walks the ids in a fixed order and
 * stops at the first absent one. Header and loader views are bound by their own classes during the
 * same pass, and their exceptions pass through unchanged.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.verizon.trustedconnection.R;

public final class RegisterOtpBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText otpInput;

  @NonNull
  public final HeaderBinding header;

  @NonNull
  public final LoaderBinding loader;

  @NonNull
  public final TextView message;

  @NonNull
  public final LinearLayout rootView2;

  @NonNull
  public final TextView instructionText;

  @NonNull
  public final TextView tvCancel;

  @NonNull
  public final TextView tvEnterpriseName;

  @NonNull
  public final TextView tvServerUrl;

  @NonNull
  public final TextView submitText;

  /**
   * Fields renamed from their parameters: etOtp goes to otpInput, totpInstruction to
   * instructionText and tvSubmit to submitText.
   */
  private RegisterOtpBinding(@NonNull LinearLayout rootView, @NonNull EditText etOtp,
      @NonNull HeaderBinding header, @NonNull LoaderBinding loader, @NonNull TextView message,
      @NonNull LinearLayout rootView2, @NonNull TextView totpInstruction,
      @NonNull TextView tvCancel, @NonNull TextView tvEnterpriseName,
      @NonNull TextView tvServerUrl, @NonNull TextView tvSubmit) {
    this.rootView = rootView;
    this.otpInput = etOtp;
    this.header = header;
    this.loader = loader;
    this.message = message;
    this.rootView2 = rootView2;
    this.instructionText = totpInstruction;
    this.tvCancel = tvCancel;
    this.tvEnterpriseName = tvEnterpriseName;
    this.tvServerUrl = tvServerUrl;
    this.submitText = tvSubmit;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RegisterOtpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RegisterOtpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent only supplies layout params. Attaching happens below and needs a non-null
    // parent when requested.
    View root = inflater.inflate(R.layout.activity_register_otp, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RegisterOtpBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.etOtp;
      EditText etOtp = ViewBindings.findChildViewById(rootView, id);
      if (etOtp == null) {
        break missingId;
      }

      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      HeaderBinding binding_header = HeaderBinding.bind(header);

      id = R.id.loader;
      View loader = ViewBindings.findChildViewById(rootView, id);
      if (loader == null) {
        break missingId;
      }
      LoaderBinding binding_loader = LoaderBinding.bind(loader);

      // This id comes from the Material library's R class, not the app's. The layout child must
      // therefore carry the id that library defines under the name message.
      id = com.google.android.material.R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      // The root is stored again as rootView2. The cast needs a LinearLayout root and runs only
      // after etOtp, header, loader and message were found.
      LinearLayout rootView2 = (LinearLayout) rootView;

      id = R.id.totp_instruction;
      TextView totpInstruction = ViewBindings.findChildViewById(rootView, id);
      if (totpInstruction == null) {
        break missingId;
      }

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

      id = R.id.tv_server_url;
      TextView tvServerUrl = ViewBindings.findChildViewById(rootView, id);
      if (tvServerUrl == null) {
        break missingId;
      }

      id = R.id.tv_submit;
      TextView tvSubmit = ViewBindings.findChildViewById(rootView, id);
      if (tvSubmit == null) {
        break missingId;
      }

      // Seven TextViews share this argument list, so their order must track the constructor's
      // parameters exactly. A swap compiles and silently binds the wrong view.
      return new RegisterOtpBinding((LinearLayout) rootView, etOtp, binding_header, binding_loader,
          message, rootView2, totpInstruction, tvCancel, tvEnterpriseName, tvServerUrl, tvSubmit);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
