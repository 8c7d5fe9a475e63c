/*
 * Wraps the inflated account details layout in an object whose public final fields hold its child
 * views, plus a nested HeaderBinding for the toolbar. Both inflate overloads end in bind, which
 * looks each view up under the root and then either builds the instance through the private
 * constructor or throws. The root must be a LinearLayout. Once an instance exists, every field is
 * non-null and points into the view tree that getRoot returns, and nothing is looked up again
 * later.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.verizon.trustedconnection.R;

/**
 * Binds account_details: the credentials of one enterprise, the remember switch, the always-
 * connected and auto-disconnect rows, and close/save.
 */
public final class AccountDetailsBinding {
  /**
   * Private and reached only through getRoot; it is the view bind received, cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RelativeLayout alwaysConnectedRow;

  @NonNull
  public final ImageView autoDisconnectArrow;

  @NonNull
  public final RelativeLayout autoDisconnectRow;

  @NonNull
  public final TextView autoDisconnectText;

  @NonNull
  public final Button closeButton;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final EditText passwordInput;

  @NonNull
  public final LinearLayout passwordToggleButton;

  @NonNull
  public final ImageView passwordToggleIcon;

  @NonNull
  public final TextView rememberCredentialLabel;

  @NonNull
  public final Switch rememberCredentialSwitch;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final TextView serverUrlText;

  /**
   * A nested binding, not a view: bind wraps the toolbar view with HeaderBinding.bind before
   * storing it here.
   */
  @NonNull
  public final HeaderBinding toolbar;

  @NonNull
  public final EditText usernameInput;

  /**
   * Stores the references as given. Because the constructor is private, bind is the only way to
   * build an instance, so every null check happens there.
   */
  private AccountDetailsBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout alwaysConnectedRow, @NonNull ImageView autoDisconnectArrow,
      @NonNull RelativeLayout autoDisconnectRow, @NonNull TextView autoDisconnectText,
      @NonNull Button closeButton, @NonNull LinearLayout contentLayout,
      @NonNull EditText passwordInput, @NonNull LinearLayout passwordToggleButton,
      @NonNull ImageView passwordToggleIcon, @NonNull TextView rememberCredentialLabel,
      @NonNull Switch rememberCredentialSwitch, @NonNull Button saveButton,
      @NonNull TextView serverUrlText, @NonNull HeaderBinding toolbar,
      @NonNull EditText usernameInput) {
    this.rootView = rootView;
    this.alwaysConnectedRow = alwaysConnectedRow;
    this.autoDisconnectArrow = autoDisconnectArrow;
    this.autoDisconnectRow = autoDisconnectRow;
    this.autoDisconnectText = autoDisconnectText;
    this.closeButton = closeButton;
    this.contentLayout = contentLayout;
    this.passwordInput = passwordInput;
    this.passwordToggleButton = passwordToggleButton;
    this.passwordToggleIcon = passwordToggleIcon;
    this.rememberCredentialLabel = rememberCredentialLabel;
    this.rememberCredentialSwitch = rememberCredentialSwitch;
    this.saveButton = saveButton;
    this.serverUrlText = serverUrlText;
    this.toolbar = toolbar;
    this.usernameInput = usernameInput;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AccountDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the layout's root has no container to build layout params from and
    // is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AccountDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and parent only supplies layout params; attaching
    // is done below, so bind sees the same detached-or-added view in both cases.
    View root = inflater.inflate(R.layout.account_details, parent, false);
    // A true attachToParent with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each id below must exist under rootView, and its view must have the type it is assigned to, or
   * the implicit cast throws ClassCastException. Checks run in alphabetical order of id name, so
   * if close_button and save_button are both absent, only close_button is named.
   */
  @NonNull
  public static AccountDetailsBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.always_connected_row;
      RelativeLayout alwaysConnectedRow = ViewBindings.findChildViewById(rootView, id);
      if (alwaysConnectedRow == null) {
        break missingId;
      }

      id = R.id.auto_disconnect_arrow;
      ImageView autoDisconnectArrow = ViewBindings.findChildViewById(rootView, id);
      if (autoDisconnectArrow == null) {
        break missingId;
      }

      id = R.id.auto_disconnect_row;
      RelativeLayout autoDisconnectRow = ViewBindings.findChildViewById(rootView, id);
      if (autoDisconnectRow == null) {
        break missingId;
      }

      id = R.id.auto_disconnect_text;
      TextView autoDisconnectText = ViewBindings.findChildViewById(rootView, id);
      if (autoDisconnectText == null) {
        break missingId;
      }

      id = R.id.close_button;
      Button closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.content_layout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.password_input;
      EditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.password_toggle_button;
      LinearLayout passwordToggleButton = ViewBindings.findChildViewById(rootView, id);
      if (passwordToggleButton == null) {
        break missingId;
      }

      id = R.id.password_toggle_icon;
      ImageView passwordToggleIcon = ViewBindings.findChildViewById(rootView, id);
      if (passwordToggleIcon == null) {
        break missingId;
      }

      id = R.id.remember_credential_label;
      TextView rememberCredentialLabel = ViewBindings.findChildViewById(rootView, id);
      if (rememberCredentialLabel == null) {
        break missingId;
      }

      id = R.id.remember_credential_switch;
      Switch rememberCredentialSwitch = ViewBindings.findChildViewById(rootView, id);
      if (rememberCredentialSwitch == null) {
        break missingId;
      }

      id = R.id.save_button;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.server_url_text;
      TextView serverUrlText = ViewBindings.findChildViewById(rootView, id);
      if (serverUrlText == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // Only a null from the lookup reaches the missing-id report; anything HeaderBinding.bind
      // throws passes straight out of this method.
      HeaderBinding binding_toolbar = HeaderBinding.bind(toolbar);

      id = R.id.username_input;
      EditText usernameInput = ViewBindings.findChildViewById(rootView, id);
      if (usernameInput == null) {
        break missingId;
      }

      // The LinearLayout cast runs only after every lookup has succeeded, so a root of another
      // type throws ClassCastException, never the missing-view error.
      return new AccountDetailsBinding((LinearLayout) rootView, alwaysConnectedRow,
          autoDisconnectArrow, autoDisconnectRow, autoDisconnectText, closeButton, contentLayout,
          passwordInput, passwordToggleButton, passwordToggleIcon, rememberCredentialLabel,
          rememberCredentialSwitch, saveButton, serverUrlText, binding_toolbar, usernameInput);
    }
    // Reached only by a break, with id still holding the id that was not found; getResourceName
    // turns it into a package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure surfaces as a NullPointerException carrying that name, so a caller that wants to
    // catch it must catch this class.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
