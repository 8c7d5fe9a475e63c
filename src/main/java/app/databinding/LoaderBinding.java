/*
 * Wraps an inflated loader layout whose root is a FrameLayout, using the static bind method to
 * resolve its icons, progress container and message text by id. The first missing id ends the
 * lookup with a NullPointerException naming it. The root is stored twice, as the private rootView
 * and as the public loaderView.
 */
package app.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.verizon.trustedconnection.R;

public final class LoaderBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView icLoader;

  @NonNull
  public final ImageView logoImage;

  @NonNull
  public final FrameLayout loaderView;

  @NonNull
  public final LinearLayout loaderLayout;

  @NonNull
  public final TextView loaderText;

  /**
   * Parameter names follow the layout ids while the fields use other names: ivPbLogo becomes
   * logoImage, frame becomes loaderView, progressLoading becomes loaderLayout and progressMessage
   * becomes loaderText.
   */
  private LoaderBinding(@NonNull FrameLayout rootView, @NonNull ImageView icLoader,
      @NonNull ImageView ivPbLogo, @NonNull FrameLayout frame,
      @NonNull LinearLayout progressLoading, @NonNull TextView progressMessage) {
    this.rootView = rootView;
    this.icLoader = icLoader;
    this.logoImage = ivPbLogo;
    this.loaderView = frame;
    this.loaderLayout = progressLoading;
    this.loaderText = progressMessage;
  }

  @NonNull
  public static LoaderBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so a missing view is reported by resource name.
    int id;
    missingId: {
      id = R.id.ic_loader;
      ImageView icLoader = ViewBindings.findChildViewById(rootView, id);
      if (icLoader == null) {
        break missingId;
      }

      id = R.id.iv_pb_logo;
      ImageView ivPbLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivPbLogo == null) {
        break missingId;
      }

      // The root is cast after the two image lookups, so a non-FrameLayout root that has both
      // images fails here with a ClassCastException.
      FrameLayout frame = (FrameLayout) rootView;

      id = R.id.progress_loading;
      LinearLayout progressLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressLoading == null) {
        break missingId;
      }

      id = R.id.tv_progress_message;
      TextView progressMessage = ViewBindings.findChildViewById(rootView, id);
      if (progressMessage == null) {
        break missingId;
      }

      return new LoaderBinding(frame, icLoader, ivPbLogo, frame, progressLoading,
          progressMessage);
    }
    // Reached only via break, with id left at the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
