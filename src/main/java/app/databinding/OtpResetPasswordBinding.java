/*
 * Gives typed access to the views of the activity_otp_reset_password layout, whose root must be a
 * LinearLayout. The inflate overloads inflate that layout and then call bind, and bind can also be
 * called on a root inflated elsewhere. bind resolves each child by id in a fixed order and turns
 * the header and loader includes into HeaderBinding and LoaderBinding. Only then does it build the
 * binding through the private constructor. A missing id stops the process with a
 * NullPointerException naming it, so a binding either has every view or is never created.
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

/**
 * View binding for the OTP reset password screen: the OTP, new password and confirm password
 * fields, their show/hide toggles, and the cancel, resend and submit actions.
 **/
public final class OtpResetPasswordBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView cnfPasswordToggle;

  @NonNull
  public final LinearLayout cnfPasswordToggleParent;

  @NonNull
  public final EditText cnfPassword;

  @NonNull
  public final EditText newPassword;

  @NonNull
  public final EditText otp;

  /**
   * Nested binding for the included header, built from the view found under R.id.header.
   */
  @NonNull
  public final HeaderBinding header;

  @NonNull
  public final LinearLayout eyeLayout;

  @NonNull
  public final LinearLayout eyeLayout2;

  @NonNull
  public final LinearLayout otpExpireLayout;

  /**
   * Nested LoaderBinding. Its own bind casts the included root to FrameLayout, so changing that
   * include's root type also breaks binding of this screen.
   */
  @NonNull
  public final LoaderBinding loader;

  @NonNull
  public final ImageView newPasswordToggle;

  /**
   * Same LinearLayout as rootView: bind casts the root once for this field and again for rootView.
   */
  @NonNull
  public final LinearLayout rootLayout;

  @NonNull
  public final LinearLayout passwordToggleParent;

  @NonNull
  public final TextView cancel;

  @NonNull
  public final TextView otpExpire;

  @NonNull
  public final TextView otpExpireCount;

  @NonNull
  public final TextView passwordWarningMessage;

  @NonNull
  public final TextView resendOtp;

  @NonNull
  public final TextView submit;

  /**
   * Private; bind is the only caller and passes only non-null views.
   */
  private OtpResetPasswordBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView cnfPasswordToggle, @NonNull LinearLayout cnfPasswordToggleParent,
      @NonNull EditText cnfPassword, @NonNull EditText newPassword, @NonNull EditText otp,
      @NonNull HeaderBinding header, @NonNull LinearLayout eyeLayout,
      @NonNull LinearLayout eyeLayout2, @NonNull LinearLayout otpExpireLayout,
      @NonNull LoaderBinding loader, @NonNull ImageView newPasswordToggle,
      @NonNull LinearLayout rootLayout, @NonNull LinearLayout passwordToggleParent,
      @NonNull TextView cancel, @NonNull TextView otpExpire, @NonNull TextView otpExpireCount,
      @NonNull TextView passwordWarningMessage, @NonNull TextView resendOtp,
      @NonNull TextView submit) {
    this.rootView = rootView;
    this.cnfPasswordToggle = cnfPasswordToggle;
    this.cnfPasswordToggleParent = cnfPasswordToggleParent;
    this.cnfPassword = cnfPassword;
    this.newPassword = newPassword;
    this.otp = otp;
    this.header = header;
    this.eyeLayout = eyeLayout;
    this.eyeLayout2 = eyeLayout2;
    this.otpExpireLayout = otpExpireLayout;
    this.loader = loader;
    this.newPasswordToggle = newPasswordToggle;
    this.rootLayout = rootLayout;
    this.passwordToggleParent = passwordToggleParent;
    this.cancel = cancel;
    this.otpExpire = otpExpire;
    this.otpExpireCount = otpExpireCount;
    this.passwordWarningMessage = passwordWarningMessage;
    this.resendOtp = resendOtp;
    this.submit = submit;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OtpResetPasswordBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so a missing view is reported by resource name.
    int id;
    missingId: {
      id = R.id.cnf_password_toggle;
      ImageView cnfPasswordToggle = ViewBindings.findChildViewById(rootView, id);
      if (cnfPasswordToggle == null) {
        break missingId;
      }

      id = R.id.cnf_password_toggle_parent;
      LinearLayout cnfPasswordToggleParent = ViewBindings.findChildViewById(rootView, id);
      if (cnfPasswordToggleParent == null) {
        break missingId;
      }

      id = R.id.et_cnf_password;
      EditText cnfPassword = ViewBindings.findChildViewById(rootView, id);
      if (cnfPassword == null) {
        break missingId;
      }

      id = R.id.et_new_password;
      EditText newPassword = ViewBindings.findChildViewById(rootView, id);
      if (newPassword == null) {
        break missingId;
      }

      id = R.id.et_otp;
      EditText otp = ViewBindings.findChildViewById(rootView, id);
      if (otp == null) {
        break missingId;
      }

      id = R.id.header;
      // Includes are found as plain View and checked for null before the nested bind, which would
      // otherwise receive no root.
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      HeaderBinding binding_header = HeaderBinding.bind(header);

      id = R.id.ll_eye;
      LinearLayout eyeLayout = ViewBindings.findChildViewById(rootView, id);
      if (eyeLayout == null) {
        break missingId;
      }

      id = R.id.ll_eye2;
      LinearLayout eyeLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (eyeLayout2 == null) {
        break missingId;
      }

      id = R.id.ll_otp_expire;
      LinearLayout otpExpireLayout = ViewBindings.findChildViewById(rootView, id);
      if (otpExpireLayout == null) {
        break missingId;
      }

      id = R.id.loader;
      View loader = ViewBindings.findChildViewById(rootView, id);
      if (loader == null) {
        break missingId;
      }
      // If the loader include exists but lacks one of its own views, LoaderBinding.bind throws
      // from here with that inner id, before the remaining views of this screen are examined.
      LoaderBinding binding_loader = LoaderBinding.bind(loader);

      id = R.id.new_password_toggle;
      ImageView newPasswordToggle = ViewBindings.findChildViewById(rootView, id);
      if (newPasswordToggle == null) {
        break missingId;
      }

      // This cast sits mid-sequence, so a non-LinearLayout root that has all earlier views fails
      // here with a ClassCastException.
      LinearLayout rootLayout = (LinearLayout) rootView;

      id = R.id.password_toggle_parent;
      LinearLayout passwordToggleParent = ViewBindings.findChildViewById(rootView, id);
      if (passwordToggleParent == null) {
        break missingId;
      }

      id = R.id.tv_cancel;
      TextView cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.tv_otp_expire;
      TextView otpExpire = ViewBindings.findChildViewById(rootView, id);
      if (otpExpire == null) {
        break missingId;
      }

      id = R.id.tv_otp_expire_count;
      TextView otpExpireCount = ViewBindings.findChildViewById(rootView, id);
      if (otpExpireCount == null) {
        break missingId;
      }

      id = R.id.tv_pass_warning_msg;
      TextView passwordWarningMessage = ViewBindings.findChildViewById(rootView, id);
      if (passwordWarningMessage == null) {
        break missingId;
      }

      id = R.id.tv_resend_otp;
      TextView resendOtp = ViewBindings.findChildViewById(rootView, id);
      if (resendOtp == null) {
        break missingId;
      }

      id = R.id.tv_submit;
      TextView submit = ViewBindings.findChildViewById(rootView, id);
      if (submit == null) {
        break missingId;
      }

      return new OtpResetPasswordBinding((LinearLayout) rootView, cnfPasswordToggle,
          cnfPasswordToggleParent, cnfPassword, newPassword, otp, binding_header, eyeLayout,
          eyeLayout2, otpExpireLayout, binding_loader, newPasswordToggle, rootLayout,
          passwordToggleParent, cancel, otpExpire, otpExpireCount, passwordWarningMessage,
          resendOtp, submit);
    }
    // id holds the failing lookup's id, and getResourceName turns it into a readable
    // package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static OtpResetPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OtpResetPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attachToRoot false so LayoutInflater can create layout params that
    // fit the parent, while the return value stays the layout root; attaching is then done by
    // hand.
    View root = inflater.inflate(R.layout.activity_otp_reset_password, parent, false);
    if (attachToParent) {
      // Attaching happens before bind, so a bind failure leaves the inflated view already added to
      // parent.
      parent.addView(root);
    }
    // All lookups happen in bind, so any missing id throws here.
    return bind(root);
  }
}
