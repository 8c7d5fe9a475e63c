/*
 * Holds typed references to the views of a gateway layout whose root is a LinearLayout. The static
 * bind method builds it once from an already inflated view. bind looks up each child by resource
 * id in a fixed order, wraps the footer subtree in its own FooterBinding, and passes everything to
 * the private constructor, so callers never construct the class directly. The first id that cannot
 * be found stops the search and raises a NullPointerException naming that id, and no partial
 * binding is ever returned. All fields are final, so the binding reflects the view tree as it
 * stood when bind ran.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.verizon.trustedconnection.R;

public final class GatewayBinding {
  /**
   * Root of the bound layout; the same object is also exposed as rootLayout, because bind passes
   * its cast root for both parameters.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RelativeLayout addGatewayButton;

  @NonNull
  public final Spinner enterpriseSpinner;

  /**
   * Binding for the included footer subtree, created by FooterBinding.bind from the view found
   * under R.id.footer rather than the raw view itself.
   */
  @NonNull
  public final FooterBinding footer;

  @NonNull
  public final TextView groupedGateway;

  @NonNull
  public final ImageView powerIcon;

  @NonNull
  public final LinearLayout enterpriseSpinnerLayout;

  @NonNull
  public final LinearLayout gatewayLayout;

  @NonNull
  public final LinearLayout powerLayout;

  @NonNull
  public final LinearLayout secureServerAccessLayout;

  /**
   * Same instance as rootView and as what getRoot returns.
   */
  @NonNull
  public final LinearLayout rootLayout;

  @NonNull
  public final RelativeLayout gatewayRow;

  @NonNull
  public final TextView clickToConnect;

  @NonNull
  public final TextView userName;

  /**
   * Only bind calls this, after every lookup has returned a view, so every argument is non-null by
   * construction.
   */
  private GatewayBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout addGatewayButton, @NonNull Spinner enterpriseSpinner,
      @NonNull FooterBinding footer, @NonNull TextView groupedGateway,
      @NonNull ImageView powerIcon, @NonNull LinearLayout enterpriseSpinnerLayout,
      @NonNull LinearLayout gatewayLayout, @NonNull LinearLayout powerLayout,
      @NonNull LinearLayout secureServerAccessLayout, @NonNull LinearLayout rootLayout,
      @NonNull RelativeLayout gatewayRow, @NonNull TextView clickToConnect,
      @NonNull TextView userName) {
    this.rootView = rootView;
    this.addGatewayButton = addGatewayButton;
    this.enterpriseSpinner = enterpriseSpinner;
    this.footer = footer;
    this.groupedGateway = groupedGateway;
    this.powerIcon = powerIcon;
    this.enterpriseSpinnerLayout = enterpriseSpinnerLayout;
    this.gatewayLayout = gatewayLayout;
    this.powerLayout = powerLayout;
    this.secureServerAccessLayout = secureServerAccessLayout;
    this.rootLayout = rootLayout;
    this.gatewayRow = gatewayRow;
    this.clickToConnect = clickToConnect;
    this.userName = userName;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GatewayBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so a missing view is reported by resource name.
    int id;
    // The labeled block gives every missing view one shared exit; the successful path leaves by
    // return, so the code after the block runs only after a break.
    missingId: {
      id = R.id.btn_add_gateway_reregister;
      RelativeLayout addGatewayButton = ViewBindings.findChildViewById(rootView, id);
      if (addGatewayButton == null) {
        break missingId;
      }

      id = R.id.enterprise;
      Spinner enterpriseSpinner = ViewBindings.findChildViewById(rootView, id);
      if (enterpriseSpinner == null) {
        break missingId;
      }

      id = R.id.footer;
      // The include is found as a plain View and null-checked before it is wrapped, so a missing
      // include is reported like any other missing id.
      View footer = ViewBindings.findChildViewById(rootView, id);
      if (footer == null) {
        break missingId;
      }
      FooterBinding binding_footer = FooterBinding.bind(footer);

      id = R.id.grouped_gateway;
      TextView groupedGateway = ViewBindings.findChildViewById(rootView, id);
      if (groupedGateway == null) {
        break missingId;
      }

      id = R.id.iv_power;
      ImageView powerIcon = ViewBindings.findChildViewById(rootView, id);
      if (powerIcon == null) {
        break missingId;
      }

      id = R.id.ll_enterprise_spinner;
      LinearLayout enterpriseSpinnerLayout = ViewBindings.findChildViewById(rootView, id);
      if (enterpriseSpinnerLayout == null) {
        break missingId;
      }

      id = R.id.ll_gateway;
      LinearLayout gatewayLayout = ViewBindings.findChildViewById(rootView, id);
      if (gatewayLayout == null) {
        break missingId;
      }

      id = R.id.ll_power;
      LinearLayout powerLayout = ViewBindings.findChildViewById(rootView, id);
      if (powerLayout == null) {
        break missingId;
      }

      id = R.id.ll_secure_server_access;
      LinearLayout secureServerAccessLayout = ViewBindings.findChildViewById(rootView, id);
      if (secureServerAccessLayout == null) {
        break missingId;
      }

      // The cast sits between lookups: if all earlier views exist but the root is not a
      // LinearLayout, a ClassCastException is thrown here and the remaining ids are never checked.
      LinearLayout rootLayout = (LinearLayout) rootView;

      id = R.id.rl_gateway;
      RelativeLayout gatewayRow = ViewBindings.findChildViewById(rootView, id);
      if (gatewayRow == null) {
        break missingId;
      }

      id = R.id.tv_click_to_connect;
      TextView clickToConnect = ViewBindings.findChildViewById(rootView, id);
      if (clickToConnect == null) {
        break missingId;
      }

      id = R.id.tv_user_name;
      TextView userName = ViewBindings.findChildViewById(rootView, id);
      if (userName == null) {
        break missingId;
      }

      // rootLayout is passed twice because the root fills both the private rootView and the public
      // rootLayout field.
      return new GatewayBinding(rootLayout, addGatewayButton, enterpriseSpinner,
          binding_footer, groupedGateway, powerIcon, enterpriseSpinnerLayout, gatewayLayout,
          powerLayout, secureServerAccessLayout, rootLayout, gatewayRow, clickToConnect, userName);
    }
    // id still holds the last id tried, which is the missing one; for example, if only the
    // enterprise spinner is absent, the message ends with the full resource name of
    // R.id.enterprise, and the views after it are never examined.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
