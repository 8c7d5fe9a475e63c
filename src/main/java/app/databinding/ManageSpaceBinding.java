/*
 * Binds a small layout with one erase button and four text views, all under a LinearLayout root.
 * inflate creates the tree and passes it to bind, which checks each child by id and either builds
 * the binding or throws an exception naming the first id it could not find.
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

import androidx.viewbinding.ViewBindings;
import com.verizon.trustedconnection.R;

public final class ManageSpaceBinding {
  /**
   * Shares its object with the public rootView field; bind passes the same root for both.
   */
  @NonNull
  private final LinearLayout root;

  @NonNull
  public final Button buttonEraseAll;

  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView tvAppUsage;

  @NonNull
  public final TextView tvDatabase;

  @NonNull
  public final TextView tvFiles;

  @NonNull
  public final TextView tvOthers;

  private ManageSpaceBinding(@NonNull LinearLayout root, @NonNull Button buttonEraseAll,
      @NonNull LinearLayout rootView, @NonNull TextView tvAppUsage, @NonNull TextView tvDatabase,
      @NonNull TextView tvFiles, @NonNull TextView tvOthers) {
    this.root = root;
    this.buttonEraseAll = buttonEraseAll;
    this.rootView = rootView;
    this.tvAppUsage = tvAppUsage;
    this.tvDatabase = tvDatabase;
    this.tvFiles = tvFiles;
    this.tvOthers = tvOthers;
  }

  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static ManageSpaceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ManageSpaceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Because attachToRoot is false, parent only supplies layout params; the view is attached
    // below when attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_manage_space, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ManageSpaceBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    // id holds the id currently being looked up, so it names the missing view when the block is
    // left early.
    missingId: {
      id = R.id.button_erase_all;
      Button buttonEraseAll = (Button) ViewBindings.findChildViewById(rootView, id);
      if (buttonEraseAll == null) {
        break missingId;
      }

      // This cast sits between lookups. A missing button_erase_all is reported before the root
      // type is checked, while a root of the wrong type throws before tv_app_usage is looked up.
      LinearLayout rootView_ = (LinearLayout) rootView;

      id = R.id.tv_app_usage;
      TextView tvAppUsage = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvAppUsage == null) {
        break missingId;
      }

      id = R.id.tv_database;
      TextView tvDatabase = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvDatabase == null) {
        break missingId;
      }

      id = R.id.tv_files;
      TextView tvFiles = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvFiles == null) {
        break missingId;
      }

      id = R.id.tv_others;
      TextView tvOthers = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvOthers == null) {
        break missingId;
      }

      return new ManageSpaceBinding((LinearLayout) rootView, buttonEraseAll, rootView_, tvAppUsage,
          tvDatabase, tvFiles, tvOthers);
    }
    // For example, if only tv_files is absent, id equals R.id.tv_files here and the message ends
    // in :id/tv_files.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
