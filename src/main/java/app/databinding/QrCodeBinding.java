/*
 * Binds a layout holding one image view and one text view under a LinearLayout root; inflate
 * creates the tree, and bind looks up both children or throws an exception naming the first one
 * absent.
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

public final class QrCodeBinding {
  @NonNull
  private final LinearLayout root;

  @NonNull
  public final ImageView qrCode;

  @NonNull
  public final TextView tvQrDone;

  private QrCodeBinding(@NonNull LinearLayout root, @NonNull ImageView qrCode,
      @NonNull TextView tvQrDone) {
    this.root = root;
    this.qrCode = qrCode;
    this.tvQrDone = tvQrDone;
  }

  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  /**
   * The only inflate variant here; the inflater gets attachToRoot false, and a true attachToParent
   * needs a non-null parent for addView.
   */
  @NonNull
  public static QrCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_qrcode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QrCodeBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    // qr_code is checked before tv_qr_done, so if both are absent the message names qr_code.
    missingId: {
      id = R.id.qr_code;
      ImageView qrCode = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (qrCode == null) {
        break missingId;
      }

      id = R.id.tv_qr_done;
      TextView tvQrDone = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvQrDone == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after both lookups succeed, so a wrong root type
      // surfaces as ClassCastException.
      return new QrCodeBinding((LinearLayout) rootView, qrCode, tvQrDone);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
