/*
 * Gives callers typed references to the views of the activity_details_connection_status layout.
 * Callers either inflate a fresh tree or hand an existing root to bind. bind looks up each
 * required child by ID and wraps the timer and header children in nested bindings. If every lookup
 * succeeds, it builds the instance through the private constructor; otherwise it throws, naming
 * the first ID it could not find. The root must be a LinearLayout.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.verizon.trustedconnection.R;
import androidx.viewbinding.ViewBindings;

public final class DetailsConnectionStatusBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ConnectionTimerBinding connectionHeaderTimer;

  @NonNull
  public final HeaderBinding header;

  @NonNull
  public final TextView isp;

  @NonNull
  public final View lineIsp;

  @NonNull
  public final LinearLayout llIsp;

  @NonNull
  public final TextView myLocalIp;

  @NonNull
  public final TextView myPublicIp;

  @NonNull
  public final TextView tvAuthentication;

  @NonNull
  public final TextView tvConnectionType;

  @NonNull
  public final TextView tvDestination;

  @NonNull
  public final TextView tvEncryption;

  @NonNull
  public final TextView tvIsp;

  @NonNull
  public final TextView tvMyPrivateIp;

  @NonNull
  public final TextView tvNetworkAdapter;

  @NonNull
  public final TextView tvPublicIp;

  @NonNull
  public final TextView tvTunnelAddress;

  /**
   * Private, so the only way to get an instance is through bind, after all sixteen child
   * references have been found non-null.
   */
  private DetailsConnectionStatusBinding(@NonNull LinearLayout rootView,
      @NonNull ConnectionTimerBinding connectionHeaderTimer, @NonNull HeaderBinding header,
      @NonNull TextView isp, @NonNull View lineIsp, @NonNull LinearLayout llIsp,
      @NonNull TextView myLocalIp, @NonNull TextView myPublicIp,
      @NonNull TextView tvAuthentication, @NonNull TextView tvConnectionType,
      @NonNull TextView tvDestination, @NonNull TextView tvEncryption, @NonNull TextView tvIsp,
      @NonNull TextView tvMyPrivateIp, @NonNull TextView tvNetworkAdapter,
      @NonNull TextView tvPublicIp, @NonNull TextView tvTunnelAddress) {
    this.rootView = rootView;
    this.connectionHeaderTimer = connectionHeaderTimer;
    this.header = header;
    this.isp = isp;
    this.lineIsp = lineIsp;
    this.llIsp = llIsp;
    this.myLocalIp = myLocalIp;
    this.myPublicIp = myPublicIp;
    this.tvAuthentication = tvAuthentication;
    this.tvConnectionType = tvConnectionType;
    this.tvDestination = tvDestination;
    this.tvEncryption = tvEncryption;
    this.tvIsp = tvIsp;
    this.tvMyPrivateIp = tvMyPrivateIp;
    this.tvNetworkAdapter = tvNetworkAdapter;
    this.tvPublicIp = tvPublicIp;
    this.tvTunnelAddress = tvTunnelAddress;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DetailsConnectionStatusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DetailsConnectionStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached returns the layout root itself, which bind needs; attaching, when asked
    // for, is done by the next lines.
    View root = inflater.inflate(R.layout.activity_details_connection_status, parent, false);
    if (attachToParent) {
      // This dereferences parent, so attachToParent true requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DetailsConnectionStatusBinding bind(@NonNull View rootView) {
    // Every lookup that finds nothing breaks out to the error below.
    int id;
    missingId: {
      // Each assignment to id comes before its lookup, so after a break id names the view that was
      // missing.
      id = R.id.connection_header_timer;
      View connectionHeaderTimer = ViewBindings.findChildViewById(rootView, id);
      if (connectionHeaderTimer == null) {
        break missingId;
      }
      // The nested bind runs as soon as the timer is found, so its binding is created even when a
      // later lookup fails and this method throws.
      ConnectionTimerBinding binding_connectionHeaderTimer = ConnectionTimerBinding.bind(connectionHeaderTimer);

      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      HeaderBinding binding_header = HeaderBinding.bind(header);

      id = R.id.isp;
      TextView isp = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (isp == null) {
        break missingId;
      }

      id = R.id.line_isp;
      View lineIsp = ViewBindings.findChildViewById(rootView, id);
      if (lineIsp == null) {
        break missingId;
      }

      id = R.id.ll_isp;
      // Like the other typed lookups, this is a runtime cast: a view of the wrong class throws
      // ClassCastException instead of the missing-view error.
      LinearLayout llIsp = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (llIsp == null) {
        break missingId;
      }

      id = R.id.my_local_ip;
      TextView myLocalIp = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (myLocalIp == null) {
        break missingId;
      }

      id = R.id.my_public_ip;
      TextView myPublicIp = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (myPublicIp == null) {
        break missingId;
      }

      id = R.id.tv_authentication;
      TextView tvAuthentication = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvAuthentication == null) {
        break missingId;
      }

      id = R.id.tv_connection_type;
      TextView tvConnectionType = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvConnectionType == null) {
        break missingId;
      }

      id = R.id.tv_destination;
      TextView tvDestination = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvDestination == null) {
        break missingId;
      }

      id = R.id.tv_encryption;
      TextView tvEncryption = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvEncryption == null) {
        break missingId;
      }

      id = R.id.tv_isp;
      TextView tvIsp = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvIsp == null) {
        break missingId;
      }

      id = R.id.tv_my_private_ip;
      TextView tvMyPrivateIp = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvMyPrivateIp == null) {
        break missingId;
      }

      id = R.id.tv_network_adapter;
      TextView tvNetworkAdapter = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvNetworkAdapter == null) {
        break missingId;
      }

      id = R.id.tv_public_ip;
      TextView tvPublicIp = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvPublicIp == null) {
        break missingId;
      }

      id = R.id.tv_tunnel_address;
      TextView tvTunnelAddress = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvTunnelAddress == null) {
        break missingId;
      }

      // The root is cast here, so a root that is not a LinearLayout fails only after every child
      // lookup has succeeded.
      return new DetailsConnectionStatusBinding((LinearLayout) rootView, binding_connectionHeaderTimer,
          binding_header, isp, lineIsp, llIsp, myLocalIp, myPublicIp, tvAuthentication,
          tvConnectionType, tvDestination, tvEncryption, tvIsp, tvMyPrivateIp, tvNetworkAdapter,
          tvPublicIp, tvTunnelAddress);
    }
    // For example, if tv_encryption is absent, the message ends in id/tv_encryption.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
