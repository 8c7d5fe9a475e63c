/*
 * Wraps the activity_webscoket_reauth layout, whose only bound child is a loader subtree. inflate
 * builds the tree and bind finds the loader by ID and replaces it with a LoaderBinding. bind
 * throws, naming the ID, if the loader is absent. The root must be a LinearLayout.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.verizon.trustedconnection.R;
import androidx.viewbinding.ViewBindings;

public final class WebsocketReauthBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LoaderBinding loader;

  private WebsocketReauthBinding(@NonNull LinearLayout rootView, @NonNull LoaderBinding loader) {
    this.rootView = rootView;
    this.loader = loader;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WebsocketReauthBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WebsocketReauthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached returns this layout's own root for bind; attachment, if requested,
    // follows by hand and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_webscoket_reauth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WebsocketReauthBinding bind(@NonNull View rootView) {
    // A missing loader view breaks out to the error below.
    int id;
    missingId: {
      id = R.id.loader;
      View loader = ViewBindings.findChildViewById(rootView, id);
      if (loader == null) {
        break missingId;
      }
      // The root cast on the next line runs only after this nested bind has returned.
      LoaderBinding binding_loader = LoaderBinding.bind(loader);

      return new WebsocketReauthBinding((LinearLayout) rootView, binding_loader);
    }
    // This is reached only when the loader lookup returned null, so the message always names the
    // loader ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
