/*
 * Wraps the inflated power layout so callers reach the button through a field and the root through
 * getRoot. bind looks the button up under the given root and throws with the missing ID's resource
 * name when it is absent.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.verizon.trustedconnection.R;

/**
 * Holds the views of layout_power: the home screen's power (connect/disconnect) button.
 */
public final class PowerLayoutBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView powerButton;

  private PowerLayoutBinding(@NonNull LinearLayout rootView, @NonNull ImageView powerButton) {
    this.rootView = rootView;
    this.powerButton = powerButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PowerLayoutBinding bind(@NonNull View rootView) {
    ImageView powerButton = ViewBindings.findChildViewById(rootView, R.id.power_button);
    if (powerButton == null) {
      throw new NullPointerException("Missing required view with ID: "
          .concat(rootView.getResources().getResourceName(R.id.power_button)));
    }
    // The cast needs the layout's root to be a LinearLayout; bind fails on the missing button
    // before it reaches this cast.
    return new PowerLayoutBinding((LinearLayout) rootView, powerButton);
  }
}
