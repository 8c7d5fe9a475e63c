/*
 * Wraps the inflated settings screen in an object whose final fields hold the enterprise list, its
 * container and title, the add and troubleshoot buttons, and a nested HeaderBinding. Both inflate
 * overloads produce a detached root, optionally add it to the parent, and hand it to bind. bind
 * looks each id up under a LinearLayout root in a fixed order and either returns a complete
 * instance or throws, naming the first id that was missing.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.verizon.trustedconnection.R;

/**
 * Binds activity_settings: the header, the registered-enterprise list with its title, and the add
 * and troubleshoot buttons.
 */
public final class ActivitySettingsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button addEnterpriseButton;

  /**
   * The RecyclerView is stored unconfigured; no adapter or layout manager is set here.
   */
  @NonNull
  public final RecyclerView enterpriseList;

  @NonNull
  public final LinearLayout enterpriseListLayout;

  @NonNull
  public final TextView enterpriseListTitle;

  /**
   * A HeaderBinding built from the view under the header id, not the view itself.
   */
  @NonNull
  public final HeaderBinding header;

  @NonNull
  public final Button troubleshootButton;

  /**
   * Private, so instances come only from bind, after every lookup has passed.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull Button addEnterpriseButton, @NonNull RecyclerView enterpriseList,
      @NonNull LinearLayout enterpriseListLayout, @NonNull TextView enterpriseListTitle,
      @NonNull HeaderBinding header, @NonNull Button troubleshootButton) {
    this.rootView = rootView;
    this.addEnterpriseButton = addEnterpriseButton;
    this.enterpriseList = enterpriseList;
    this.enterpriseListLayout = enterpriseListLayout;
    this.enterpriseListTitle = enterpriseListTitle;
    this.header = header;
    this.troubleshootButton = troubleshootButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attached by the inflater; parent only provides layout params, and attaching happens
    // below.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // A true flag with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Ids are checked alphabetically: add_enterprise_button, then the three enterprise_list views,
   * then header, then troubleshoot_button. So a layout missing both enterprise_list and
   * troubleshoot_button reports enterprise_list.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.add_enterprise_button;
      Button addEnterpriseButton = ViewBindings.findChildViewById(rootView, id);
      if (addEnterpriseButton == null) {
        break missingId;
      }

      id = R.id.enterprise_list;
      RecyclerView enterpriseList = ViewBindings.findChildViewById(rootView, id);
      if (enterpriseList == null) {
        break missingId;
      }

      id = R.id.enterprise_list_layout;
      LinearLayout enterpriseListLayout = ViewBindings.findChildViewById(rootView, id);
      if (enterpriseListLayout == null) {
        break missingId;
      }

      id = R.id.enterprise_list_title;
      TextView enterpriseListTitle = ViewBindings.findChildViewById(rootView, id);
      if (enterpriseListTitle == null) {
        break missingId;
      }

      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      // The header is nested-bound before troubleshoot_button is looked up, so a failure thrown by
      // HeaderBinding.bind escapes this method without the missing-id message.
      HeaderBinding binding_header = HeaderBinding.bind(header);

      id = R.id.troubleshoot_button;
      Button troubleshootButton = ViewBindings.findChildViewById(rootView, id);
      if (troubleshootButton == null) {
        break missingId;
      }

      // rootView is cast only after all lookups succeed; a root of another type throws
      // ClassCastException here.
      return new ActivitySettingsBinding((LinearLayout) rootView, addEnterpriseButton,
          enterpriseList, enterpriseListLayout, enterpriseListTitle, binding_header,
          troubleshootButton);
    }
    // id holds the id the break left behind, and getResourceName turns it into a package:type/name
    // string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
