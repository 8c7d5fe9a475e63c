/*
 * Wraps the inflated statistics screen in an object whose final fields hold two nested bindings
 * and four value text views. The nested bindings are ConnectionTimerBinding for the timer block
 * and HeaderBinding for the header. The text views are the sent and received byte and packet
 * counts. Both inflate overloads end in bind, which requires a LinearLayout root and either
 * returns a complete instance or throws on the first absent id.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.verizon.trustedconnection.R;

/**
 * Binds activity_statistics: the header, the connection timer header, and the sent/received byte
 * and packet counts.
 */
public final class ActivityStatisticsBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A ConnectionTimerBinding built from the view under connection_details, so its own children are
   * reached through this object.
   */
  @NonNull
  public final ConnectionTimerBinding connectionDetails;

  @NonNull
  public final HeaderBinding header;

  @NonNull
  public final TextView rxBytesValue;

  @NonNull
  public final TextView rxPacketsValue;

  @NonNull
  public final TextView txBytesValue;

  @NonNull
  public final TextView txPacketsValue;

  /**
   * Private, so bind is the only caller and every argument is already checked non-null.
   */
  private ActivityStatisticsBinding(@NonNull LinearLayout rootView,
      @NonNull ConnectionTimerBinding connectionDetails, @NonNull HeaderBinding header,
      @NonNull TextView rxBytesValue, @NonNull TextView rxPacketsValue,
      @NonNull TextView txBytesValue, @NonNull TextView txPacketsValue) {
    this.rootView = rootView;
    this.connectionDetails = connectionDetails;
    this.header = header;
    this.rxBytesValue = rxBytesValue;
    this.rxPacketsValue = rxPacketsValue;
    this.txBytesValue = txBytesValue;
    this.txPacketsValue = txPacketsValue;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStatisticsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStatisticsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so parent only yields layout params; attaching is handled by the
    // branch below.
    View root = inflater.inflate(R.layout.activity_statistics, parent, false);
    // A true flag with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Ids are checked alphabetically: connection_details and header come first, each nested-bound as
   * soon as it is found, followed by the rx and tx values. A missing rx_bytes_value is therefore
   * reported before a missing tx_packets_value.
   */
  @NonNull
  public static ActivityStatisticsBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.connection_details;
      View connectionDetails = ViewBindings.findChildViewById(rootView, id);
      if (connectionDetails == null) {
        break missingId;
      }
      // Runs before header is even looked up, so an exception thrown inside
      // ConnectionTimerBinding.bind escapes this method directly and the later lookups never run.
      ConnectionTimerBinding binding_connectionDetails =
          ConnectionTimerBinding.bind(connectionDetails);

      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      HeaderBinding binding_header = HeaderBinding.bind(header);

      id = R.id.rx_bytes_value;
      TextView rxBytesValue = ViewBindings.findChildViewById(rootView, id);
      if (rxBytesValue == null) {
        break missingId;
      }

      id = R.id.rx_packets_value;
      TextView rxPacketsValue = ViewBindings.findChildViewById(rootView, id);
      if (rxPacketsValue == null) {
        break missingId;
      }

      id = R.id.tx_bytes_value;
      TextView txBytesValue = ViewBindings.findChildViewById(rootView, id);
      if (txBytesValue == null) {
        break missingId;
      }

      id = R.id.tx_packets_value;
      TextView txPacketsValue = ViewBindings.findChildViewById(rootView, id);
      if (txPacketsValue == null) {
        break missingId;
      }

      // The LinearLayout cast comes last, so a wrong root type throws ClassCastException only
      // after all six children were found.
      return new ActivityStatisticsBinding((LinearLayout) rootView, binding_connectionDetails,
          binding_header, rxBytesValue, rxPacketsValue, txBytesValue, txPacketsValue);
    }
    // Only a break reaches here, leaving id set to the missing id, which getResourceName renders
    // as package:type/name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
