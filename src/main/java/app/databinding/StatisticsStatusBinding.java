/*
 * Binds a layout of four text views, for received and sent bytes and packets, under a LinearLayout
 * root. inflate creates the tree and passes it to bind, which finds each view by id and either
 * builds the binding or throws an exception naming the first id it could not find.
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

public final class StatisticsStatusBinding {
  @NonNull
  private final LinearLayout root;

  /**
   * The four text view fields hold the children whose ids are rx_bytes, rx_packets, tx_bytes and
   * tx_packets.
   */
  @NonNull
  public final TextView rxBytes;

  @NonNull
  public final TextView rxPackets;

  @NonNull
  public final TextView txBytes;

  @NonNull
  public final TextView txPackets;

  private StatisticsStatusBinding(@NonNull LinearLayout root, @NonNull TextView rxBytes,
      @NonNull TextView rxPackets, @NonNull TextView txBytes, @NonNull TextView txPackets) {
    this.root = root;
    this.rxBytes = rxBytes;
    this.rxPackets = rxPackets;
    this.txBytes = txBytes;
    this.txPackets = txPackets;
  }

  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static StatisticsStatusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StatisticsStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so parent only supplies layout params; when attachToParent is true,
    // the view is added below and parent must be non-null.
    View root = inflater.inflate(R.layout.fragment_statistics_status, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StatisticsStatusBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    // The rx ids are checked before the tx ids, so if rx_packets and tx_bytes are both absent,
    // rx_packets is the one reported.
    missingId: {
      id = R.id.rx_bytes;
      TextView rxBytes = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (rxBytes == null) {
        break missingId;
      }

      id = R.id.rx_packets;
      TextView rxPackets = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (rxPackets == null) {
        break missingId;
      }

      id = R.id.tx_bytes;
      TextView txBytes = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txBytes == null) {
        break missingId;
      }

      id = R.id.tx_packets;
      TextView txPackets = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txPackets == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all four lookups succeed, so a wrong root type
      // throws ClassCastException here.
      return new StatisticsStatusBinding((LinearLayout) rootView, rxBytes, rxPackets, txBytes,
          txPackets);
    }
    // For example, a missing tx_packets leaves id equal to R.id.tx_packets, and the message ends
    // in :id/tx_packets.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
