/*
 * Gives callers typed references to the views of the activity_tunnel_monitoring layout. The
 * inflate overloads create the tree and pass its root to bind. bind finds each child by ID, turns
 * the header child into a nested binding, and builds the instance only when no lookup returns
 * null. A failed lookup throws, naming the missing ID. The root must be a LinearLayout.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.verizon.trustedconnection.R;
import androidx.viewbinding.ViewBindings;

public final class TunnelMonitoringBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final HeaderBinding header;

  @NonNull
  public final LinearLayout llHostCount;

  @NonNull
  public final RelativeLayout rlMonitoring;

  /**
   * Found under R.id.toggle_tunnel_monitoring and cast to ToggleButton, so the layout must use
   * that class or a subclass.
   */
  @NonNull
  public final ToggleButton toggleTunnelMonitoring;

  /**
   * Found under R.id.tunnel_hosts_list; the cast requires a RecyclerView in the layout.
   */
  @NonNull
  public final RecyclerView tunnelHostsList;

  @NonNull
  public final TextView tvHostCount;

  @NonNull
  public final TextView tvTunnelInterval;

  @NonNull
  public final TextView tvTunnelRetryCount;

  @NonNull
  public final TextView tvTunnelRetryInterval;

  /**
   * Private, so every instance comes from bind with all nine children already resolved.
   */
  private TunnelMonitoringBinding(@NonNull LinearLayout rootView,
      @NonNull HeaderBinding header, @NonNull LinearLayout llHostCount,
      @NonNull RelativeLayout rlMonitoring, @NonNull ToggleButton toggleTunnelMonitoring,
      @NonNull RecyclerView tunnelHostsList, @NonNull TextView tvHostCount,
      @NonNull TextView tvTunnelInterval, @NonNull TextView tvTunnelRetryCount,
      @NonNull TextView tvTunnelRetryInterval) {
    this.rootView = rootView;
    this.header = header;
    this.llHostCount = llHostCount;
    this.rlMonitoring = rlMonitoring;
    this.toggleTunnelMonitoring = toggleTunnelMonitoring;
    this.tunnelHostsList = tunnelHostsList;
    this.tvHostCount = tvHostCount;
    this.tvTunnelInterval = tvTunnelInterval;
    this.tvTunnelRetryCount = tvTunnelRetryCount;
    this.tvTunnelRetryInterval = tvTunnelRetryInterval;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TunnelMonitoringBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates a detached tree with no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TunnelMonitoringBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached returns this layout's own root, which bind needs; any attaching happens
    // next.
    View root = inflater.inflate(R.layout.activity_tunnel_monitoring, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TunnelMonitoringBinding bind(@NonNull View rootView) {
    // Every lookup that finds nothing breaks out to the error below.
    int id;
    missingId: {
      // Each id assignment comes before its lookup so the error after the block can name the view
      // that was absent.
      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      // The nested header binding is created before the other lookups, so it exists even when a
      // later one fails.
      HeaderBinding binding_header = HeaderBinding.bind(header);

      id = R.id.ll_host_count;
      LinearLayout llHostCount = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (llHostCount == null) {
        break missingId;
      }

      id = R.id.rl_monitoring;
      RelativeLayout rlMonitoring = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (rlMonitoring == null) {
        break missingId;
      }

      id = R.id.toggle_tunnel_monitoring;
      // A view of another class under this ID throws ClassCastException rather than the
      // missing-view error.
      ToggleButton toggleTunnelMonitoring = (ToggleButton) ViewBindings.findChildViewById(rootView, id);
      if (toggleTunnelMonitoring == null) {
        break missingId;
      }

      id = R.id.tunnel_hosts_list;
      RecyclerView tunnelHostsList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (tunnelHostsList == null) {
        break missingId;
      }

      id = R.id.tv_host_count;
      TextView tvHostCount = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvHostCount == null) {
        break missingId;
      }

      id = R.id.tv_tunnel_interval;
      TextView tvTunnelInterval = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvTunnelInterval == null) {
        break missingId;
      }

      id = R.id.tv_tunnel_retry_count;
      TextView tvTunnelRetryCount = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvTunnelRetryCount == null) {
        break missingId;
      }

      id = R.id.tv_tunnel_retry_interval;
      TextView tvTunnelRetryInterval = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvTunnelRetryInterval == null) {
        break missingId;
      }

      // The root is cast only here, after every child has been found.
      return new TunnelMonitoringBinding((LinearLayout) rootView, binding_header, llHostCount,
          rlMonitoring, toggleTunnelMonitoring, tunnelHostsList, tvHostCount, tvTunnelInterval,
          tvTunnelRetryCount, tvTunnelRetryInterval);
    }
    // For example, a missing tv_host_count gives a message ending in id/tv_host_count.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
