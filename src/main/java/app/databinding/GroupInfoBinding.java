/*
 * Gives callers typed references to a group-information view tree. It has only bind and no inflate
 * methods, so it wraps a tree built elsewhere. bind looks up six children by ID and throws, naming
 * the first ID it cannot find; otherwise it builds the instance. The root must be a LinearLayout.
 */
package app.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.verizon.trustedconnection.R;
import androidx.viewbinding.ViewBindings;

public final class GroupInfoBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout groupLayout;

  @NonNull
  public final TextView tvEnterpriseName;

  @NonNull
  public final TextView tvGatewayName;

  @NonNull
  public final TextView tvGroupName;

  @NonNull
  public final TextView tvUsername;

  @NonNull
  public final LinearLayout extraInfoLayout;

  private GroupInfoBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout groupName,
      @NonNull TextView tvEnterpriseName, @NonNull TextView tvGatewayName,
      @NonNull TextView tvGroupName, @NonNull TextView tvUsername,
      @NonNull LinearLayout usernameLayout) {
    this.rootView = rootView;
    this.groupLayout = groupName;
    this.tvEnterpriseName = tvEnterpriseName;
    this.tvGatewayName = tvGatewayName;
    this.tvGroupName = tvGroupName;
    this.tvUsername = tvUsername;
    this.extraInfoLayout = usernameLayout;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GroupInfoBinding bind(@NonNull View rootView) {
    // Every lookup that finds nothing breaks out to the error below.
    int id;
    missingId: {
      // id is reassigned before each lookup so that after a break it names the missing view.
      id = R.id.group_name;
      LinearLayout groupName = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (groupName == null) {
        break missingId;
      }

      id = R.id.tv_enterprise_name;
      TextView tvEnterpriseName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvEnterpriseName == null) {
        break missingId;
      }

      id = R.id.tv_gateway_name;
      TextView tvGatewayName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvGatewayName == null) {
        break missingId;
      }

      id = R.id.tv_group_name;
      TextView tvGroupName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvGroupName == null) {
        break missingId;
      }

      id = R.id.tv_username;
      TextView tvUsername = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvUsername == null) {
        break missingId;
      }

      id = R.id.username;
      LinearLayout usernameLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (usernameLayout == null) {
        break missingId;
      }

      // The root is cast here, after all lookups, so a root of another class throws
      // ClassCastException only once every child has been found.
      return new GroupInfoBinding((LinearLayout) rootView, groupName, tvEnterpriseName,
          tvGatewayName, tvGroupName, tvUsername, usernameLayout);
    }
    // For example, a missing username view gives a message ending in id/username.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
