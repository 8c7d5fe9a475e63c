/*
 * Wraps the layout inflated from activity_qrcode: inflate builds the view tree and hands its root
 * to bind, which looks up the header and two text views by id and stores them in final fields. The
 * header child goes to HeaderBinding.bind, so its own children are resolved in the same pass.
 * Callers set getRoot as the content view and read the public fields, with no further lookups.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.verizon.trustedconnection.R;

public final class ActivityQrcodeBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final HeaderBinding header;

  @NonNull
  public final TextView tvQrCodeMsg;

  @NonNull
  public final TextView tvQrDone;

  private ActivityQrcodeBinding(@NonNull RelativeLayout rootView, @NonNull HeaderBinding header,
      @NonNull TextView tvQrCodeMsg, @NonNull TextView tvQrDone) {
    this.rootView = rootView;
    this.header = header;
    this.tvQrCodeMsg = tvQrCodeMsg;
    this.tvQrDone = tvQrDone;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityQrcodeBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for a detached tree; the caller attaches getRoot itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityQrcodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false still lets a non-null parent supply layout params, and the
    // view is added below only on request. Passing attachToParent true with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.activity_qrcode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityQrcodeBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error below.
    int id;
    // Each lookup sets id first, so at a break id names the first view not found. For example, if
    // header and tv_qr_code_msg exist but tv_qr_done does not, the error names tv_qr_done.
    missingId: {
      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      HeaderBinding binding_header = HeaderBinding.bind(header);

      id = R.id.tv_qr_code_msg;
      TextView tvQrCodeMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvQrCodeMsg == null) {
        break missingId;
      }

      id = R.id.tv_qr_done;
      TextView tvQrDone = ViewBindings.findChildViewById(rootView, id);
      if (tvQrDone == null) {
        break missingId;
      }

      return new ActivityQrcodeBinding((RelativeLayout) rootView, binding_header, tvQrCodeMsg, tvQrDone);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
