/*
 * Wraps the inflated configuration screen for a single gateway in an object whose final fields
 * hold its inputs, labels, buttons, a divider and a nested HeaderBinding for the toolbar. Both
 * inflate overloads inflate the layout detached, optionally add it to the parent, and pass it to
 * bind. bind looks up every child under a LinearLayout root in a fixed order and either returns an
 * instance with all fields non-null or throws on the first absent id. Callers reach the views only
 * through these fields and getRoot.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.verizon.trustedconnection.R;

/**
 * Binds activity_sase_gateway_config: one gateway's name, hosts and IKE version, the advanced-
 * settings row, and delete/save/cancel.
 */
public final class ActivitySaseGatewayConfigBinding {
  /**
   * The view handed to bind, kept private and exposed through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView advancedSettingsIcon;

  @NonNull
  public final LinearLayout advancedSettingsLayout;

  @NonNull
  public final TextView advancedSettingsText;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final Button deleteButton;

  /**
   * Typed as a plain View, so any widget class under delete_divider is accepted without a cast
   * failure.
   */
  @NonNull
  public final View deleteDivider;

  @NonNull
  public final TextView enterpriseNameText;

  @NonNull
  public final EditText gatewayNameInput;

  @NonNull
  public final EditText hostInput;

  /**
   * ikeVersionField and ikeVersionText come from different ids, ike_version_field and
   * ike_version_text, both bound as TextView.
   */
  @NonNull
  public final TextView ikeVersionField;

  @NonNull
  public final TextView ikeVersionText;

  @NonNull
  public final Button saveButton;

  /**
   * A nested HeaderBinding wrapped around the toolbar view, not the view itself.
   */
  @NonNull
  public final HeaderBinding toolbar;

  /**
   * Private, so bind is the only caller, and every argument has already passed its null check
   * there.
   */
  private ActivitySaseGatewayConfigBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView advancedSettingsIcon, @NonNull LinearLayout advancedSettingsLayout,
      @NonNull TextView advancedSettingsText, @NonNull Button cancelButton,
      @NonNull LinearLayout contentLayout, @NonNull Button deleteButton,
      @NonNull View deleteDivider, @NonNull TextView enterpriseNameText,
      @NonNull EditText gatewayNameInput, @NonNull EditText hostInput,
      @NonNull TextView ikeVersionField, @NonNull TextView ikeVersionText,
      @NonNull Button saveButton, @NonNull HeaderBinding toolbar) {
    this.rootView = rootView;
    this.advancedSettingsIcon = advancedSettingsIcon;
    this.advancedSettingsLayout = advancedSettingsLayout;
    this.advancedSettingsText = advancedSettingsText;
    this.cancelButton = cancelButton;
    this.contentLayout = contentLayout;
    this.deleteButton = deleteButton;
    this.deleteDivider = deleteDivider;
    this.enterpriseNameText = enterpriseNameText;
    this.gatewayNameInput = gatewayNameInput;
    this.hostInput = hostInput;
    this.ikeVersionField = ikeVersionField;
    this.ikeVersionText = ikeVersionText;
    this.saveButton = saveButton;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySaseGatewayConfigBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching; the caller must add getRoot to a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySaseGatewayConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so parent only supplies layout params and adding is left
    // to the branch below.
    View root = inflater.inflate(R.layout.activity_sase_gateway_config, parent, false);
    // Passing true with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups follow alphabetical order of id name, so when several are missing only the first is
   * reported: with cancel_button and save_button both gone, the message names cancel_button. A
   * child whose class does not match its declared type throws ClassCastException at the assignment
   * instead.
   */
  @NonNull
  public static ActivitySaseGatewayConfigBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.advanced_settings_icon;
      ImageView advancedSettingsIcon = ViewBindings.findChildViewById(rootView, id);
      if (advancedSettingsIcon == null) {
        break missingId;
      }

      id = R.id.advanced_settings_layout;
      LinearLayout advancedSettingsLayout = ViewBindings.findChildViewById(rootView, id);
      if (advancedSettingsLayout == null) {
        break missingId;
      }

      id = R.id.advanced_settings_text;
      TextView advancedSettingsText = ViewBindings.findChildViewById(rootView, id);
      if (advancedSettingsText == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.content_layout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.delete_button;
      Button deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.delete_divider;
      // Any view at all under delete_divider passes, since only null is checked and View needs no
      // narrowing.
      View deleteDivider = ViewBindings.findChildViewById(rootView, id);
      if (deleteDivider == null) {
        break missingId;
      }

      id = R.id.enterprise_name_text;
      TextView enterpriseNameText = ViewBindings.findChildViewById(rootView, id);
      if (enterpriseNameText == null) {
        break missingId;
      }

      id = R.id.gateway_name_input;
      EditText gatewayNameInput = ViewBindings.findChildViewById(rootView, id);
      if (gatewayNameInput == null) {
        break missingId;
      }

      id = R.id.host_input;
      EditText hostInput = ViewBindings.findChildViewById(rootView, id);
      if (hostInput == null) {
        break missingId;
      }

      id = R.id.ike_version_field;
      TextView ikeVersionField = ViewBindings.findChildViewById(rootView, id);
      if (ikeVersionField == null) {
        break missingId;
      }

      id = R.id.ike_version_text;
      TextView ikeVersionText = ViewBindings.findChildViewById(rootView, id);
      if (ikeVersionText == null) {
        break missingId;
      }

      id = R.id.save_button;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // Reached only once the toolbar view exists; an exception from HeaderBinding.bind leaves
      // this method directly instead of through the missing-id path.
      HeaderBinding binding_toolbar = HeaderBinding.bind(toolbar);

      // Casting rootView last means a non-LinearLayout root fails with ClassCastException only
      // after every child lookup succeeded.
      return new ActivitySaseGatewayConfigBinding((LinearLayout) rootView, advancedSettingsIcon,
          advancedSettingsLayout, advancedSettingsText, cancelButton, contentLayout, deleteButton,
          deleteDivider, enterpriseNameText, gatewayNameInput, hostInput, ikeVersionField,
          ikeVersionText, saveButton, binding_toolbar);
    }
    // Only a break reaches here, so id holds the id that was not found, which getResourceName
    // turns into a package:type/name string.
    String missingId = rootView.getResources().getResourceName(id);
    // Reported as a NullPointerException carrying that name; code catching the failure must catch
    // this type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
