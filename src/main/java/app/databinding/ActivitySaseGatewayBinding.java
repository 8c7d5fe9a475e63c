/*
 * Wraps the inflated gateway list screen in an object whose final fields hold the add button, the
 * RecyclerView, its label and a nested HeaderBinding for the toolbar. Both inflate overloads end
 * in bind, which looks each view up under a LinearLayout root. bind either returns a fully
 * populated instance or throws, naming the first id it could not find.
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
 * Binds activity_sase_gateway: the header, the gateway list with its label, and the add-gateway
 * button.
 */
public final class ActivitySaseGatewayBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button addGatewayButton;

  @NonNull
  public final RecyclerView gatewayList;

  @NonNull
  public final TextView gatewaysLabel;

  /**
   * Holds a HeaderBinding built from the toolbar view, not the view itself.
   */
  @NonNull
  public final HeaderBinding toolbar;

  private ActivitySaseGatewayBinding(@NonNull LinearLayout rootView,
      @NonNull Button addGatewayButton, @NonNull RecyclerView gatewayList,
      @NonNull TextView gatewaysLabel, @NonNull HeaderBinding toolbar) {
    this.rootView = rootView;
    this.addGatewayButton = addGatewayButton;
    this.gatewayList = gatewayList;
    this.gatewaysLabel = gatewaysLabel;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySaseGatewayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySaseGatewayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; parent only shapes the root's layout params, and any attaching
    // is done by addView below.
    View root = inflater.inflate(R.layout.activity_sase_gateway, parent, false);
    // A true flag with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Ids are checked alphabetically, so a layout missing both gateway_list and toolbar reports
   * gateway_list.
   */
  @NonNull
  public static ActivitySaseGatewayBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.add_gateway_button;
      Button addGatewayButton = ViewBindings.findChildViewById(rootView, id);
      if (addGatewayButton == null) {
        break missingId;
      }

      id = R.id.gateway_list;
      RecyclerView gatewayList = ViewBindings.findChildViewById(rootView, id);
      if (gatewayList == null) {
        break missingId;
      }

      id = R.id.gateways_label;
      TextView gatewaysLabel = ViewBindings.findChildViewById(rootView, id);
      if (gatewaysLabel == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // Runs only once the toolbar view is found; any exception from HeaderBinding.bind escapes
      // directly, bypassing the missing-id message.
      HeaderBinding binding_toolbar = HeaderBinding.bind(toolbar);

      // The root cast comes last, so a non-LinearLayout root throws ClassCastException only after
      // every child has been found.
      return new ActivitySaseGatewayBinding((LinearLayout) rootView, addGatewayButton, gatewayList,
          gatewaysLabel, binding_toolbar);
    }
    // id still holds the id that failed, and getResourceName turns it into a readable
    // package:type/name string.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
