/*
 * Binds the screen inflated from activity_privacy_policy, keeping its RelativeLayout root and a
 * single agree button. inflate hands the fresh tree straight to bind, which finds the button by id
 * or throws.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.verizon.trustedconnection.R;

public final class PrivacyPolicyBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button buttonAgree;

  private PrivacyPolicyBinding(@NonNull RelativeLayout rootView, @NonNull Button buttonAgree) {
    this.rootView = rootView;
    this.buttonAgree = buttonAgree;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and adding the view manually keeps the parent's layout params without
    // attaching twice. attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_privacy_policy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrivacyPolicyBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error below.
    int id;
    missingId: {
      // With a single lookup, the error, when thrown, always names button_agree.
      id = R.id.button_agree;
      Button buttonAgree = ViewBindings.findChildViewById(rootView, id);
      if (buttonAgree == null) {
        break missingId;
      }

      // The root cast comes last, so the layout's root must be a RelativeLayout.
      return new PrivacyPolicyBinding((RelativeLayout) rootView, buttonAgree);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
