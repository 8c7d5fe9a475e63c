/*
 * Gives callers typed references to the views of the activity_connection_status_tablet layout.
 * Both inflate overloads build the view tree and pass its root to bind. bind looks up each
 * required child by ID, wraps the timer and header subtrees in their own binding objects, and
 * calls the private constructor only after every lookup has succeeded. The root must be a
 * FrameLayout, because bind casts it without checking. Every field is final and is set once by the
 * constructor.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.verizon.trustedconnection.R;
import androidx.viewbinding.ViewBindings;

public final class ConnectionStatusTabletBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ConnectionTimerBinding connectionHeaderTimer;

  @NonNull
  public final FrameLayout frameLayout;

  @NonNull
  public final View dividerAboveStatistics;

  /**
   * Holds a binding built from the child found under R.id.header.
   */
  @NonNull
  public final HeaderBinding header;

  @NonNull
  public final ImageView ivArrowDetail;

  @NonNull
  public final ImageView ivArrowStatistics;

  @NonNull
  public final RelativeLayout mainLayout;

  @NonNull
  public final RelativeLayout rlDetails;

  @NonNull
  public final RelativeLayout rlStatistics;

  @NonNull
  public final TextView tvDetail;

  @NonNull
  public final TextView tvStatistics;

  /**
   * Private, so instances come only from bind, which passes an argument only after its lookup
   * returned non-null.
   */
  private ConnectionStatusTabletBinding(@NonNull FrameLayout rootView,
      @NonNull ConnectionTimerBinding connectionHeaderTimer,
      @NonNull FrameLayout frameLayout, @NonNull View dividerAboveStatistics,
      @NonNull HeaderBinding header, @NonNull ImageView ivArrowDetail,
      @NonNull ImageView ivArrowStatistics, @NonNull RelativeLayout mainLayout,
      @NonNull RelativeLayout rlDetails, @NonNull RelativeLayout rlStatistics,
      @NonNull TextView tvDetail, @NonNull TextView tvStatistics) {
    this.rootView = rootView;
    this.connectionHeaderTimer = connectionHeaderTimer;
    this.frameLayout = frameLayout;
    this.dividerAboveStatistics = dividerAboveStatistics;
    this.header = header;
    this.ivArrowDetail = ivArrowDetail;
    this.ivArrowStatistics = ivArrowStatistics;
    this.mainLayout = mainLayout;
    this.rlDetails = rlDetails;
    this.rlStatistics = rlStatistics;
    this.tvDetail = tvDetail;
    this.tvStatistics = tvStatistics;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConnectionStatusTabletBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConnectionStatusTabletBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the inflater returns the layout's own root rather than the parent,
    // which is what bind needs; a non-null parent still supplies layout params.
    View root = inflater.inflate(R.layout.activity_connection_status_tablet, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, or this call fails.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConnectionStatusTabletBinding bind(@NonNull View rootView) {
    // Every lookup that finds nothing breaks out to the error below.
    int id;
    missingId: {
      // id is assigned before each lookup so that it still holds the first ID that was not found
      // when control leaves the block.
      id = R.id.connection_header_timer;
      View connectionHeaderTimer = ViewBindings.findChildViewById(rootView, id);
      if (connectionHeaderTimer == null) {
        break missingId;
      }
      ConnectionTimerBinding binding_connectionHeaderTimer = ConnectionTimerBinding.bind(connectionHeaderTimer);

      // This is not a lookup: a root of any type other than FrameLayout throws ClassCastException
      // here.
      FrameLayout frameLayout = (FrameLayout) rootView;

      id = R.id.divider_above_statistics;
      View dividerAboveStatistics = ViewBindings.findChildViewById(rootView, id);
      if (dividerAboveStatistics == null) {
        break missingId;
      }

      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      HeaderBinding binding_header = HeaderBinding.bind(header);

      id = R.id.iv_arrow_detail;
      // The cast is checked at run time, so a view of another class under this ID throws
      // ClassCastException and never reaches the missing-view error.
      ImageView ivArrowDetail = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivArrowDetail == null) {
        break missingId;
      }

      id = R.id.iv_arrow_statistics;
      ImageView ivArrowStatistics = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivArrowStatistics == null) {
        break missingId;
      }

      id = R.id.main_layout;
      RelativeLayout mainLayout = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (mainLayout == null) {
        break missingId;
      }

      id = R.id.rl_details;
      RelativeLayout rlDetails = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (rlDetails == null) {
        break missingId;
      }

      id = R.id.rl_statistics;
      RelativeLayout rlStatistics = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (rlStatistics == null) {
        break missingId;
      }

      id = R.id.tv_detail;
      TextView tvDetail = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvDetail == null) {
        break missingId;
      }

      id = R.id.tv_statistics;
      TextView tvStatistics = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvStatistics == null) {
        break missingId;
      }

      return new ConnectionStatusTabletBinding((FrameLayout) rootView, binding_connectionHeaderTimer,
          frameLayout, dividerAboveStatistics, binding_header, ivArrowDetail, ivArrowStatistics,
          mainLayout, rlDetails, rlStatistics, tvDetail, tvStatistics);
    }
    // getResourceName turns the int ID into package:id/name form; for example, a missing tv_detail
    // gives a message ending in id/tv_detail.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
