/*
 * Binds the screen inflated from activity_prefixes_traffic_steering: two labels, prefix and metric
 * inputs, an add control, a RecyclerView with id routes_list, a no-data card, a page title, a form
 * box and the shared header. inflate produces the tree, and bind resolves each view in declaration
 * order. bind hands the header subtree to HeaderBinding.bind, whose own exception passes through
 * unchanged. The finished object holds final references, so callers read fields instead of
 * repeating id lookups. rootView2 and getRoot return the same LinearLayout.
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
import androidx.viewbinding.ViewBindings;

import com.verizon.trustedconnection.R;

public final class PrefixesTrafficSteeringBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView ctvFieldLabel1;

  @NonNull
  public final TextView ctvFieldLabel2;

  @NonNull
  public final EditText metricInput;

  @NonNull
  public final EditText prefixInput;

  @NonNull
  public final HeaderBinding header;

  @NonNull
  public final LinearLayout llFormBox;

  @NonNull
  public final CardView noData;

  @NonNull
  public final TextView pagetitle;

  @NonNull
  public final LinearLayout rootView2;

  @NonNull
  public final RecyclerView routesList;

  @NonNull
  public final TextView addButton;

  /**
   * Some fields are renamed from their parameters: etMetric goes to metricInput, etPrefix to
   * prefixInput and tvAdd to addButton.
   */
  private PrefixesTrafficSteeringBinding(@NonNull LinearLayout rootView,
      @NonNull TextView ctvFieldLabel1, @NonNull TextView ctvFieldLabel2, @NonNull EditText etMetric,
      @NonNull EditText etPrefix, @NonNull HeaderBinding header,
      @NonNull LinearLayout llFormBox, @NonNull CardView noData, @NonNull TextView pagetitle,
      @NonNull LinearLayout rootView2, @NonNull RecyclerView routesList, @NonNull TextView tvAdd) {
    this.rootView = rootView;
    this.ctvFieldLabel1 = ctvFieldLabel1;
    this.ctvFieldLabel2 = ctvFieldLabel2;
    this.metricInput = etMetric;
    this.prefixInput = etPrefix;
    this.header = header;
    this.llFormBox = llFormBox;
    this.noData = noData;
    this.pagetitle = pagetitle;
    this.rootView2 = rootView2;
    this.routesList = routesList;
    this.addButton = tvAdd;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PrefixesTrafficSteeringBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrefixesTrafficSteeringBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent only supplies layout params here. The view is attached once, below, and
    // only when attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_prefixes_traffic_steering, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrefixesTrafficSteeringBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error below.
    int id;
    // Every lookup writes its id before searching, so the break leaves id holding the first absent
    // view's id for getResourceName.
    missingId: {
      id = R.id.ctv_fieldLabel1;
      TextView ctvFieldLabel1 = ViewBindings.findChildViewById(rootView, id);
      if (ctvFieldLabel1 == null) {
        break missingId;
      }

      id = R.id.ctv_fieldLabel2;
      TextView ctvFieldLabel2 = ViewBindings.findChildViewById(rootView, id);
      if (ctvFieldLabel2 == null) {
        break missingId;
      }

      id = R.id.et_metric;
      EditText etMetric = ViewBindings.findChildViewById(rootView, id);
      if (etMetric == null) {
        break missingId;
      }

      id = R.id.et_prefix;
      EditText etPrefix = ViewBindings.findChildViewById(rootView, id);
      if (etPrefix == null) {
        break missingId;
      }

      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      // If header exists but one of its own children is absent, HeaderBinding.bind throws first
      // and names that inner id, not an id of this screen.
      HeaderBinding binding_header = HeaderBinding.bind(header);

      id = R.id.ll_form_box;
      LinearLayout llFormBox = ViewBindings.findChildViewById(rootView, id);
      if (llFormBox == null) {
        break missingId;
      }

      id = R.id.no_data;
      CardView noData = ViewBindings.findChildViewById(rootView, id);
      if (noData == null) {
        break missingId;
      }

      id = R.id.pagetitle;
      TextView pagetitle = ViewBindings.findChildViewById(rootView, id);
      if (pagetitle == null) {
        break missingId;
      }

      // The root is stored twice, here and as rootView. This cast runs between lookups, so a root
      // that is not a LinearLayout fails with ClassCastException only after every earlier id was
      // found.
      LinearLayout rootView2 = (LinearLayout) rootView;

      id = R.id.routes_list;
      RecyclerView routesList = ViewBindings.findChildViewById(rootView, id);
      if (routesList == null) {
        break missingId;
      }

      id = R.id.tvAdd;
      TextView tvAdd = ViewBindings.findChildViewById(rootView, id);
      if (tvAdd == null) {
        break missingId;
      }

      // Argument order must match the constructor's parameter list. Swapping the two TextView
      // labels or the two EditTexts here would still compile but bind the wrong views.
      return new PrefixesTrafficSteeringBinding((LinearLayout) rootView, ctvFieldLabel1,
          ctvFieldLabel2, etMetric, etPrefix, binding_header, llFormBox, noData, pagetitle,
          rootView2, routesList, tvAdd);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
