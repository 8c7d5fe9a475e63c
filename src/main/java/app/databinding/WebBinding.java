/*
 * Gives callers typed references to the views of the activity_web layout. The inflate overloads
 * pass the new root to bind. bind resolves the header, loader image, loader layout and web view,
 * wrapping the header in its own binding. It throws with the missing ID if any of them is absent.
 * The root must be a LinearLayout and is also exposed as container.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.verizon.trustedconnection.R;
import androidx.viewbinding.ViewBindings;

public final class WebBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final HeaderBinding header;

  /**
   * Found under R.id.ic_loader; loader below comes from R.id.loader.
   */
  @NonNull
  public final ImageView icLoader;

  @NonNull
  public final LinearLayout loader;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final WebView webView;

  private WebBinding(@NonNull LinearLayout rootView, @NonNull HeaderBinding header,
      @NonNull ImageView icLoader, @NonNull LinearLayout loader, @NonNull LinearLayout container,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.header = header;
    this.icLoader = icLoader;
    this.loader = loader;
    this.container = container;
    this.webView = webView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WebBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates a detached tree with no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WebBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_web, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WebBinding bind(@NonNull View rootView) {
    // Every lookup that finds nothing breaks out to the error below.
    int id;
    missingId: {
      // id is set before each lookup so the error after the block reports the first ID that was
      // not found.
      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      HeaderBinding binding_header = HeaderBinding.bind(header);

      id = R.id.ic_loader;
      ImageView icLoader = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (icLoader == null) {
        break missingId;
      }

      id = R.id.loader;
      LinearLayout loader = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (loader == null) {
        break missingId;
      }
      // Not a lookup: a root that is not a LinearLayout throws ClassCastException here.
      LinearLayout container = (LinearLayout) rootView;

      id = R.id.webView;
      WebView webView = (WebView) ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new WebBinding((LinearLayout) rootView, binding_header, icLoader, loader, container,
          webView);
    }
    // For example, a missing webView gives a message ending in id/webView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
