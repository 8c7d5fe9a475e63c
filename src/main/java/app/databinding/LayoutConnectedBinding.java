/*
 * Binds the connected-state layout. Starting from an inflated root that must be a LinearLayout,
 * the static bind method finds each required child by id. It wraps the two included subtrees in
 * GroupInfoBinding and FooterBinding and hands everything to the private constructor. Lookups run
 * in a fixed order and stop at the first absent id, which is then reported by resource name in a
 * NullPointerException. The root is cast only when the binding is constructed, after every lookup
 * has succeeded, and all fields are final and set once.
 */
package app.databinding;

import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.verizon.trustedconnection.R;

public final class LayoutConnectedBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Binding of the included header subtree, not the raw view found under R.id.connection_header.
   */
  @NonNull
  public final GroupInfoBinding connectionHeader;

  @NonNull
  public final RelativeLayout connectionStatus;

  /**
   * The binding only exposes this Chronometer; it does not start or configure it.
   */
  @NonNull
  public final Chronometer connectionTimer;

  @NonNull
  public final FooterBinding footer;

  @NonNull
  public final ImageView powerConnectedIcon;

  @NonNull
  public final LinearLayout powerConnectedLayout;

  @NonNull
  public final TextView clickToDisconnect;

  @NonNull
  public final TextView connectionStatusText;

  @NonNull
  public final TextView trustedNetwork;

  @NonNull
  public final TextView trustedNetworksIdentified;

  /**
   * Called only from bind, once all lookups have returned non-null views.
   */
  private LayoutConnectedBinding(@NonNull LinearLayout rootView,
      @NonNull GroupInfoBinding connectionHeader, @NonNull RelativeLayout connectionStatus,
      @NonNull Chronometer connectionTimer, @NonNull FooterBinding footer,
      @NonNull ImageView powerConnectedIcon, @NonNull LinearLayout powerConnectedLayout,
      @NonNull TextView clickToDisconnect, @NonNull TextView connectionStatusText,
      @NonNull TextView trustedNetwork, @NonNull TextView trustedNetworksIdentified) {
    this.rootView = rootView;
    this.connectionHeader = connectionHeader;
    this.connectionStatus = connectionStatus;
    this.connectionTimer = connectionTimer;
    this.footer = footer;
    this.powerConnectedIcon = powerConnectedIcon;
    this.powerConnectedLayout = powerConnectedLayout;
    this.clickToDisconnect = clickToDisconnect;
    this.connectionStatusText = connectionStatusText;
    this.trustedNetwork = trustedNetwork;
    this.trustedNetworksIdentified = trustedNetworksIdentified;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutConnectedBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so a missing view is reported by resource name.
    int id;
    missingId: {
      id = R.id.connection_header;
      // Includes are looked up as plain View and null-checked first, so the nested bind is never
      // handed a null root.
      View connectionHeader = ViewBindings.findChildViewById(rootView, id);
      if (connectionHeader == null) {
        break missingId;
      }
      // The nested binding is created before the later lookups, so any failure inside
      // GroupInfoBinding.bind surfaces here, ahead of the checks for the remaining views.
      GroupInfoBinding binding_connectionHeader = GroupInfoBinding.bind(connectionHeader);

      id = R.id.connection_status;
      RelativeLayout connectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatus == null) {
        break missingId;
      }

      id = R.id.connection_timer;
      Chronometer connectionTimer = ViewBindings.findChildViewById(rootView, id);
      if (connectionTimer == null) {
        break missingId;
      }

      id = R.id.footer;
      View footer = ViewBindings.findChildViewById(rootView, id);
      if (footer == null) {
        break missingId;
      }
      FooterBinding binding_footer = FooterBinding.bind(footer);

      id = R.id.iv_power_connected;
      ImageView powerConnectedIcon = ViewBindings.findChildViewById(rootView, id);
      if (powerConnectedIcon == null) {
        break missingId;
      }

      id = R.id.ll_power_connected;
      LinearLayout powerConnectedLayout = ViewBindings.findChildViewById(rootView, id);
      if (powerConnectedLayout == null) {
        break missingId;
      }

      id = R.id.tv_click_to_disconnect;
      TextView clickToDisconnect = ViewBindings.findChildViewById(rootView, id);
      if (clickToDisconnect == null) {
        break missingId;
      }

      id = R.id.tv_connection_status;
      TextView connectionStatusText = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatusText == null) {
        break missingId;
      }

      id = R.id.tv_trusted_network;
      TextView trustedNetwork = ViewBindings.findChildViewById(rootView, id);
      if (trustedNetwork == null) {
        break missingId;
      }

      id = R.id.tv_trusted_networks_identified;
      TextView trustedNetworksIdentified = ViewBindings.findChildViewById(rootView, id);
      if (trustedNetworksIdentified == null) {
        break missingId;
      }

      // The cast to LinearLayout happens only here, so a root of another type raises a
      // ClassCastException only after every child has been found.
      return new LayoutConnectedBinding((LinearLayout) rootView, binding_connectionHeader,
          connectionStatus, connectionTimer, binding_footer, powerConnectedIcon,
          powerConnectedLayout, clickToDisconnect, connectionStatusText, trustedNetwork,
          trustedNetworksIdentified);
    }
    // Reached only through a break, with id holding the first id that failed; for example,
    // tv_connection_status if the status text is missing while all earlier views exist.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
