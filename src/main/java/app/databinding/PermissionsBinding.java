/*
 * Exposes the views of the activity_permissions layout: a LinearLayout with a header include, a
 * proceed button, and permission rows built from icons, icon containers and RelativeLayouts. The
 * inflate overloads inflate the layout and call bind, which can also be given a root inflated
 * elsewhere. bind finds each child by id in a fixed order and turns the header include into a
 * HeaderBinding. It then casts the root and passes everything to the private constructor. The
 * first id that cannot be found stops the lookup and raises a NullPointerException naming it, so
 * no partially filled binding is ever returned.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.verizon.trustedconnection.R;

public final class PermissionsBinding {
  /**
   * The cast root. getRoot returns it, and bind sets it only after every lookup has succeeded.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The only Button in the binding. It is looked up first in bind, so its absence is reported
   * before any other missing view.
   */
  @NonNull
  public final Button proceedButton;

  /**
   * Typed as plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View dividerOverlayInBackground;

  @NonNull
  public final View dividerWhitePowerOptimization;

  /**
   * Binding of the included header subtree, created from the view found under R.id.header.
   */
  @NonNull
  public final HeaderBinding header;

  /**
   * Icons for the permission rows; the fields use descriptive names while bind looks them up under
   * the ic_ prefixed ids.
   */
  @NonNull
  public final ImageView alarmReminderIcon;

  @NonNull
  public final ImageView drawOverOtherAppsIcon;

  @NonNull
  public final ImageView drawOverOtherAppsInBackgroundIcon;

  @NonNull
  public final ImageView locationIcon;

  @NonNull
  public final ImageView notificationIcon;

  @NonNull
  public final ImageView whitePowerOptimizationIcon;

  @NonNull
  public final ImageView writeExternalStorageIcon;

  /**
   * Containers looked up under the ll_ic_ ids. Their names (optimize, overlay, storage) differ
   * from those of the icons and rows, so match them by id rather than by field name.
   */
  @NonNull
  public final LinearLayout alarmReminderLayout;

  @NonNull
  public final LinearLayout locationLayout;

  @NonNull
  public final LinearLayout notificationLayout;

  @NonNull
  public final LinearLayout optimizeLayout;

  @NonNull
  public final LinearLayout overlayLayout;

  @NonNull
  public final LinearLayout overlayInBackgroundLayout;

  @NonNull
  public final LinearLayout storageLayout;

  /**
   * Row containers looked up under the rl_ ids, seven rows carrying the same suffixes as the seven
   * ic_ icons.
   */
  @NonNull
  public final RelativeLayout alarmReminderRow;

  @NonNull
  public final RelativeLayout drawOverOtherAppsRow;

  @NonNull
  public final RelativeLayout drawOverOtherAppsInBackgroundRow;

  @NonNull
  public final RelativeLayout locationRow;

  @NonNull
  public final RelativeLayout notificationRow;

  @NonNull
  public final RelativeLayout whitePowerOptimizationRow;

  @NonNull
  public final RelativeLayout writeExternalStorageRow;

  /**
   * Plain View fields found under the view_ ids; like the dividers, they carry no widget-specific
   * type.
   */
  @NonNull
  public final View alarmReminderView;

  @NonNull
  public final View notificationAccessView;

  @NonNull
  public final View storageAccessView;

  /**
   * Argument order must match the single call in bind exactly. Many parameters share a type, so a
   * swapped pair would still compile and bind the wrong view to a field.
   */
  private PermissionsBinding(@NonNull LinearLayout rootView, @NonNull Button proceedButton,
      @NonNull View dividerOverlayInBackground, @NonNull View dividerWhitePowerOptimization,
      @NonNull HeaderBinding header, @NonNull ImageView alarmReminderIcon,
      @NonNull ImageView drawOverOtherAppsIcon, @NonNull ImageView drawOverOtherAppsInBackgroundIcon,
      @NonNull ImageView locationIcon, @NonNull ImageView notificationIcon,
      @NonNull ImageView whitePowerOptimizationIcon, @NonNull ImageView writeExternalStorageIcon,
      @NonNull LinearLayout alarmReminderLayout, @NonNull LinearLayout locationLayout,
      @NonNull LinearLayout notificationLayout, @NonNull LinearLayout optimizeLayout,
      @NonNull LinearLayout overlayLayout, @NonNull LinearLayout overlayInBackgroundLayout,
      @NonNull LinearLayout storageLayout, @NonNull RelativeLayout alarmReminderRow,
      @NonNull RelativeLayout drawOverOtherAppsRow,
      @NonNull RelativeLayout drawOverOtherAppsInBackgroundRow,
      @NonNull RelativeLayout locationRow, @NonNull RelativeLayout notificationRow,
      @NonNull RelativeLayout whitePowerOptimizationRow,
      @NonNull RelativeLayout writeExternalStorageRow, @NonNull View alarmReminderView,
      @NonNull View notificationAccessView, @NonNull View storageAccessView) {
    this.rootView = rootView;
    this.proceedButton = proceedButton;
    this.dividerOverlayInBackground = dividerOverlayInBackground;
    this.dividerWhitePowerOptimization = dividerWhitePowerOptimization;
    this.header = header;
    this.alarmReminderIcon = alarmReminderIcon;
    this.drawOverOtherAppsIcon = drawOverOtherAppsIcon;
    this.drawOverOtherAppsInBackgroundIcon = drawOverOtherAppsInBackgroundIcon;
    this.locationIcon = locationIcon;
    this.notificationIcon = notificationIcon;
    this.whitePowerOptimizationIcon = whitePowerOptimizationIcon;
    this.writeExternalStorageIcon = writeExternalStorageIcon;
    this.alarmReminderLayout = alarmReminderLayout;
    this.locationLayout = locationLayout;
    this.notificationLayout = notificationLayout;
    this.optimizeLayout = optimizeLayout;
    this.overlayLayout = overlayLayout;
    this.overlayInBackgroundLayout = overlayInBackgroundLayout;
    this.storageLayout = storageLayout;
    this.alarmReminderRow = alarmReminderRow;
    this.drawOverOtherAppsRow = drawOverOtherAppsRow;
    this.drawOverOtherAppsInBackgroundRow = drawOverOtherAppsInBackgroundRow;
    this.locationRow = locationRow;
    this.notificationRow = notificationRow;
    this.whitePowerOptimizationRow = whitePowerOptimizationRow;
    this.writeExternalStorageRow = writeExternalStorageRow;
    this.alarmReminderView = alarmReminderView;
    this.notificationAccessView = notificationAccessView;
    this.storageAccessView = storageAccessView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PermissionsBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so a missing view is reported by resource name.
    int id;
    // Success leaves this block by return, so the code after it runs only when a break fired.
    missingId: {
      id = R.id.btn_proceed;
      Button proceedButton = ViewBindings.findChildViewById(rootView, id);
      if (proceedButton == null) {
        break missingId;
      }

      id = R.id.divider_overlay_in_background;
      View dividerOverlayInBackground = ViewBindings.findChildViewById(rootView, id);
      if (dividerOverlayInBackground == null) {
        break missingId;
      }

      id = R.id.divider_white_power_optimization;
      View dividerWhitePowerOptimization = ViewBindings.findChildViewById(rootView, id);
      if (dividerWhitePowerOptimization == null) {
        break missingId;
      }

      id = R.id.header;
      // The include is located as a plain View and null-checked before HeaderBinding.bind, which
      // needs a real root.
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      // Created mid-sequence, so any error thrown by the nested bind appears before the icon and
      // row lookups below run.
      HeaderBinding binding_header = HeaderBinding.bind(header);

      id = R.id.ic_alarm_reminder;
      ImageView alarmReminderIcon = ViewBindings.findChildViewById(rootView, id);
      if (alarmReminderIcon == null) {
        break missingId;
      }

      id = R.id.ic_draw_over_other_apps;
      ImageView drawOverOtherAppsIcon = ViewBindings.findChildViewById(rootView, id);
      if (drawOverOtherAppsIcon == null) {
        break missingId;
      }

      id = R.id.ic_draw_over_other_apps_in_background;
      ImageView drawOverOtherAppsInBackgroundIcon = ViewBindings.findChildViewById(rootView, id);
      if (drawOverOtherAppsInBackgroundIcon == null) {
        break missingId;
      }

      id = R.id.ic_location;
      ImageView locationIcon = ViewBindings.findChildViewById(rootView, id);
      if (locationIcon == null) {
        break missingId;
      }

      id = R.id.ic_notification;
      ImageView notificationIcon = ViewBindings.findChildViewById(rootView, id);
      if (notificationIcon == null) {
        break missingId;
      }

      id = R.id.ic_white_power_optimization;
      ImageView whitePowerOptimizationIcon = ViewBindings.findChildViewById(rootView, id);
      if (whitePowerOptimizationIcon == null) {
        break missingId;
      }

      id = R.id.ic_write_external_storage;
      ImageView writeExternalStorageIcon = ViewBindings.findChildViewById(rootView, id);
      if (writeExternalStorageIcon == null) {
        break missingId;
      }

      id = R.id.ll_ic_alarm_reminder;
      LinearLayout alarmReminderLayout = ViewBindings.findChildViewById(rootView, id);
      if (alarmReminderLayout == null) {
        break missingId;
      }

      id = R.id.ll_ic_location;
      LinearLayout locationLayout = ViewBindings.findChildViewById(rootView, id);
      if (locationLayout == null) {
        break missingId;
      }

      id = R.id.ll_ic_notification;
      LinearLayout notificationLayout = ViewBindings.findChildViewById(rootView, id);
      if (notificationLayout == null) {
        break missingId;
      }

      id = R.id.ll_ic_optimize;
      LinearLayout optimizeLayout = ViewBindings.findChildViewById(rootView, id);
      if (optimizeLayout == null) {
        break missingId;
      }

      id = R.id.ll_ic_overlay;
      LinearLayout overlayLayout = ViewBindings.findChildViewById(rootView, id);
      if (overlayLayout == null) {
        break missingId;
      }

      id = R.id.ll_ic_overlay_in_background;
      LinearLayout overlayInBackgroundLayout = ViewBindings.findChildViewById(rootView, id);
      if (overlayInBackgroundLayout == null) {
        break missingId;
      }

      id = R.id.ll_ic_storage;
      LinearLayout storageLayout = ViewBindings.findChildViewById(rootView, id);
      if (storageLayout == null) {
        break missingId;
      }

      id = R.id.rl_alarm_reminder;
      RelativeLayout alarmReminderRow = ViewBindings.findChildViewById(rootView, id);
      if (alarmReminderRow == null) {
        break missingId;
      }

      id = R.id.rl_draw_over_other_apps;
      RelativeLayout drawOverOtherAppsRow = ViewBindings.findChildViewById(rootView, id);
      if (drawOverOtherAppsRow == null) {
        break missingId;
      }

      id = R.id.rl_draw_over_other_apps_in_background;
      RelativeLayout drawOverOtherAppsInBackgroundRow = ViewBindings.findChildViewById(rootView, id);
      if (drawOverOtherAppsInBackgroundRow == null) {
        break missingId;
      }

      id = R.id.rl_location;
      RelativeLayout locationRow = ViewBindings.findChildViewById(rootView, id);
      if (locationRow == null) {
        break missingId;
      }

      id = R.id.rl_notification;
      RelativeLayout notificationRow = ViewBindings.findChildViewById(rootView, id);
      if (notificationRow == null) {
        break missingId;
      }

      id = R.id.rl_white_power_optimization;
      RelativeLayout whitePowerOptimizationRow = ViewBindings.findChildViewById(rootView, id);
      if (whitePowerOptimizationRow == null) {
        break missingId;
      }

      id = R.id.rl_write_external_storage;
      RelativeLayout writeExternalStorageRow = ViewBindings.findChildViewById(rootView, id);
      if (writeExternalStorageRow == null) {
        break missingId;
      }

      id = R.id.view_alarm_reminder;
      View alarmReminderView = ViewBindings.findChildViewById(rootView, id);
      if (alarmReminderView == null) {
        break missingId;
      }

      id = R.id.view_notification_access;
      View notificationAccessView = ViewBindings.findChildViewById(rootView, id);
      if (notificationAccessView == null) {
        break missingId;
      }

      id = R.id.view_storage_access;
      View storageAccessView = ViewBindings.findChildViewById(rootView, id);
      if (storageAccessView == null) {
        break missingId;
      }

      // The root is cast only here, after all lookups, so a root of another type causes a
      // ClassCastException only when every child was found.
      return new PermissionsBinding((LinearLayout) rootView, proceedButton,
          dividerOverlayInBackground, dividerWhitePowerOptimization, binding_header,
          alarmReminderIcon, drawOverOtherAppsIcon, drawOverOtherAppsInBackgroundIcon, locationIcon,
          notificationIcon, whitePowerOptimizationIcon, writeExternalStorageIcon,
          alarmReminderLayout, locationLayout, notificationLayout, optimizeLayout, overlayLayout,
          overlayInBackgroundLayout, storageLayout, alarmReminderRow, drawOverOtherAppsRow,
          drawOverOtherAppsInBackgroundRow, locationRow, notificationRow, whitePowerOptimizationRow,
          writeExternalStorageRow, alarmReminderView, notificationAccessView, storageAccessView);
    }
    // id still names the failed lookup. For example, with everything present except rl_location,
    // the message carries that id's resource name, and rl_notification onward is never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static PermissionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PermissionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater derive layout params from parent
    // while still returning the layout root itself.
    View root = inflater.inflate(R.layout.activity_permissions, parent, false);
    if (attachToParent) {
      // The view is added before bind runs, so a binding failure leaves it attached to parent.
      parent.addView(root);
    }
    // Every missing id surfaces here as a NullPointerException from bind.
    return bind(root);
  }
}
