/*
 * Gives callers typed references to the views of the activity_dns_traffic_steering layout. The
 * inflate overloads create the tree and hand its root to bind. bind resolves each child by ID,
 * wraps the header in its own binding and constructs the instance only when nothing is missing.
 * Several field names differ from their layout IDs, so the mapping is recorded in bind. The root
 * must be a LinearLayout, and it is exposed both through getRoot and through the container field.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.verizon.trustedconnection.R;
import androidx.viewbinding.ViewBindings;

public final class DnsTrafficSteeringBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView fieldLabel1;

  @NonNull
  public final TextView fieldLabel2;

  /**
   * Found under R.id.cv_add_dns.
   */
  @NonNull
  public final CardView addDnsCard;

  /**
   * Found under R.id.et_domain; serversInput below comes from et_servers.
   */
  @NonNull
  public final EditText domainInput;

  @NonNull
  public final EditText serversInput;

  @NonNull
  public final HeaderBinding header;

  @NonNull
  public final LinearLayout formBox;

  @NonNull
  public final CardView noDataCard;

  @NonNull
  public final TextView pageTitle;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final RecyclerView routesList;

  @NonNull
  public final TextView addText;

  private DnsTrafficSteeringBinding(@NonNull LinearLayout rootView, @NonNull TextView fieldLabel1,
      @NonNull TextView fieldLabel2, @NonNull CardView addDnsCard, @NonNull EditText domainInput,
      @NonNull EditText serversInput, @NonNull HeaderBinding header,
      @NonNull LinearLayout formBox, @NonNull CardView noDataCard, @NonNull TextView pageTitle,
      @NonNull LinearLayout container, @NonNull RecyclerView routesList,
      @NonNull TextView addText) {
    this.rootView = rootView;
    this.fieldLabel1 = fieldLabel1;
    this.fieldLabel2 = fieldLabel2;
    this.addDnsCard = addDnsCard;
    this.domainInput = domainInput;
    this.serversInput = serversInput;
    this.header = header;
    this.formBox = formBox;
    this.noDataCard = noDataCard;
    this.pageTitle = pageTitle;
    this.container = container;
    this.routesList = routesList;
    this.addText = addText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DnsTrafficSteeringBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent: the root gets no layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DnsTrafficSteeringBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached returns the root of this layout instead of the parent; attachment
    // follows by hand.
    View root = inflater.inflate(R.layout.activity_dns_traffic_steering, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DnsTrafficSteeringBinding bind(@NonNull View rootView) {
    // Every lookup that finds nothing breaks out to the error below.
    int id;
    missingId: {
      // Setting id before each lookup lets the error after the block name the first ID that was
      // not found.
      id = R.id.ctv_fieldLabel1;
      TextView fieldLabel1 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (fieldLabel1 == null) {
        break missingId;
      }

      id = R.id.ctv_fieldLabel2;
      TextView fieldLabel2 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (fieldLabel2 == null) {
        break missingId;
      }

      id = R.id.cv_add_dns;
      CardView addDnsCard = (CardView) ViewBindings.findChildViewById(rootView, id);
      if (addDnsCard == null) {
        break missingId;
      }

      id = R.id.et_domain;
      EditText domainInput = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (domainInput == null) {
        break missingId;
      }

      id = R.id.et_servers;
      EditText serversInput = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (serversInput == null) {
        break missingId;
      }

      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      // The header child is replaced by its own binding before the remaining lookups run.
      HeaderBinding binding_header = HeaderBinding.bind(header);

      id = R.id.ll_form_box;
      LinearLayout formBox = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (formBox == null) {
        break missingId;
      }

      id = R.id.no_data;
      CardView noDataCard = (CardView) ViewBindings.findChildViewById(rootView, id);
      if (noDataCard == null) {
        break missingId;
      }

      id = R.id.pagetitle;
      TextView pageTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (pageTitle == null) {
        break missingId;
      }
      // This step is placed between lookups but does no search; a root that is not a LinearLayout
      // throws ClassCastException here.
      LinearLayout container = (LinearLayout) rootView;

      id = R.id.routes_list;
      RecyclerView routesList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (routesList == null) {
        break missingId;
      }

      id = R.id.tvAdd;
      TextView addText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (addText == null) {
        break missingId;
      }

      // rootView is passed twice, once as the private root and once as container.
      return new DnsTrafficSteeringBinding((LinearLayout) rootView, fieldLabel1, fieldLabel2,
          addDnsCard, domainInput, serversInput, binding_header, formBox, noDataCard, pageTitle,
          container, routesList, addText);
    }
    // For example, a missing tvAdd gives a message ending in id/tvAdd.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
