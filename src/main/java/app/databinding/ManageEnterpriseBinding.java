/*
 * Collects typed references to every required view of a management screen layout, including a
 * nested header binding. Calling inflate produces the tree and then calls bind; bind can also wrap
 * a tree built elsewhere. bind fetches each child by id in alphabetical order of the id names,
 * stops at the first one that is absent, and reports it in an exception; otherwise it builds the
 * instance through the private constructor. A finished instance therefore holds a non-null
 * reference for each of the twenty views plus the root.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;
import com.verizon.trustedconnection.R;

public final class ManageEnterpriseBinding {
  /**
   * Holds the tree root that bind received, cast to LinearLayout; getRoot is the only way to read
   * it.
   */
  @NonNull
  private final LinearLayout root;

  @NonNull
  public final ImageView clearDataDelete;

  /**
   * Holds the nested binding built from the child whose id is header; here the field keeps the
   * name header.
   */
  @NonNull
  public final HeaderBinding header;

  @NonNull
  public final ImageView ivDeleteAccount;

  @NonNull
  public final ImageView ivGateways;

  @NonNull
  public final ImageView ivReregister;

  @NonNull
  public final ImageView ivResetPassword;

  /**
   * Holds the RelativeLayout found under rl_account_details; it and the six other RelativeLayout
   * fields each come from the rl_ id of the same name.
   */
  @NonNull
  public final RelativeLayout rlAccountDetails;

  @NonNull
  public final RelativeLayout rlClearData;

  @NonNull
  public final RelativeLayout rlCollectEip;

  @NonNull
  public final RelativeLayout rlDeleteAccount;

  @NonNull
  public final RelativeLayout rlReregister;

  @NonNull
  public final RelativeLayout rlResetPassword;

  @NonNull
  public final RelativeLayout rlServerAccessServer;

  @NonNull
  public final TextView tvClearData;

  @NonNull
  public final TextView tvDeleteAccount;

  @NonNull
  public final TextView tvEnterpriseName;

  @NonNull
  public final TextView tvGateways;

  @NonNull
  public final TextView tvReregister;

  @NonNull
  public final TextView tvResetPassword;

  /**
   * Declared as a plain View, so its lookup in bind needs no cast and accepts a view of any class
   * under view_collect_eip.
   */
  @NonNull
  public final View viewCollectEip;

  /**
   * Reached only from bind after all twenty lookups succeed, so none of the arguments can be null;
   * they are stored by reference.
   */
  private ManageEnterpriseBinding(@NonNull LinearLayout root, @NonNull ImageView clearDataDelete,
      @NonNull HeaderBinding header, @NonNull ImageView ivDeleteAccount, @NonNull ImageView ivGateways,
      @NonNull ImageView ivReregister, @NonNull ImageView ivResetPassword,
      @NonNull RelativeLayout rlAccountDetails, @NonNull RelativeLayout rlClearData,
      @NonNull RelativeLayout rlCollectEip, @NonNull RelativeLayout rlDeleteAccount,
      @NonNull RelativeLayout rlReregister, @NonNull RelativeLayout rlResetPassword,
      @NonNull RelativeLayout rlServerAccessServer, @NonNull TextView tvClearData,
      @NonNull TextView tvDeleteAccount, @NonNull TextView tvEnterpriseName,
      @NonNull TextView tvGateways, @NonNull TextView tvReregister, @NonNull TextView tvResetPassword,
      @NonNull View viewCollectEip) {
    this.root = root;
    this.clearDataDelete = clearDataDelete;
    this.header = header;
    this.ivDeleteAccount = ivDeleteAccount;
    this.ivGateways = ivGateways;
    this.ivReregister = ivReregister;
    this.ivResetPassword = ivResetPassword;
    this.rlAccountDetails = rlAccountDetails;
    this.rlClearData = rlClearData;
    this.rlCollectEip = rlCollectEip;
    this.rlDeleteAccount = rlDeleteAccount;
    this.rlReregister = rlReregister;
    this.rlResetPassword = rlResetPassword;
    this.rlServerAccessServer = rlServerAccessServer;
    this.tvClearData = tvClearData;
    this.tvDeleteAccount = tvDeleteAccount;
    this.tvEnterpriseName = tvEnterpriseName;
    this.tvGateways = tvGateways;
    this.tvReregister = tvReregister;
    this.tvResetPassword = tvResetPassword;
    this.viewCollectEip = viewCollectEip;
  }

  /**
   * Returns the object that bind was given as rootView, cast to LinearLayout.
   */
  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static ManageEnterpriseBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating without a parent means root layout attributes in the XML get no container params,
    // and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ManageEnterpriseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that attaching happens only in the explicit branch below; a true
    // attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_manage_enterprise, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Any missing view makes bind throw here, even after the root has already been added to
    // parent.
    return bind(root);
  }

  @NonNull
  public static ManageEnterpriseBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    // Lookups follow alphabetical order of the id names, clear_data_delete through
    // view_collect_eip. If both iv_gateways and tv_gateways are absent, the message names
    // iv_gateways, because it is checked first.
    missingId: {
      id = R.id.clear_data_delete;
      // The cast throws ClassCastException when the view exists but is not an ImageView; only an
      // absent view takes the labelled break.
      ImageView clearDataDelete = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (clearDataDelete == null) {
        break missingId;
      }

      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      // The nested header binding is built right after its child is found, before any of the later
      // lookups.
      HeaderBinding binding_header = HeaderBinding.bind(header);

      id = R.id.iv_delete_account;
      ImageView ivDeleteAccount = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivDeleteAccount == null) {
        break missingId;
      }

      id = R.id.iv_gateways;
      ImageView ivGateways = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivGateways == null) {
        break missingId;
      }

      id = R.id.iv_reregister;
      ImageView ivReregister = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivReregister == null) {
        break missingId;
      }

      id = R.id.iv_reset_password;
      ImageView ivResetPassword = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivResetPassword == null) {
        break missingId;
      }

      id = R.id.rl_account_details;
      RelativeLayout rlAccountDetails = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (rlAccountDetails == null) {
        break missingId;
      }

      id = R.id.rl_clear_data;
      RelativeLayout rlClearData = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (rlClearData == null) {
        break missingId;
      }

      id = R.id.rl_collect_eip;
      RelativeLayout rlCollectEip = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (rlCollectEip == null) {
        break missingId;
      }

      id = R.id.rl_delete_account;
      RelativeLayout rlDeleteAccount = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (rlDeleteAccount == null) {
        break missingId;
      }

      id = R.id.rl_reregister;
      RelativeLayout rlReregister = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (rlReregister == null) {
        break missingId;
      }

      id = R.id.rl_reset_password;
      RelativeLayout rlResetPassword = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (rlResetPassword == null) {
        break missingId;
      }

      id = R.id.rl_server_access_server;
      RelativeLayout rlServerAccessServer = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (rlServerAccessServer == null) {
        break missingId;
      }

      id = R.id.tv_clear_data;
      TextView tvClearData = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvClearData == null) {
        break missingId;
      }

      id = R.id.tv_delete_account;
      TextView tvDeleteAccount = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvDeleteAccount == null) {
        break missingId;
      }

      id = R.id.tv_enterprise_name;
      TextView tvEnterpriseName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvEnterpriseName == null) {
        break missingId;
      }

      id = R.id.tv_gateways;
      TextView tvGateways = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvGateways == null) {
        break missingId;
      }

      id = R.id.tv_reregister;
      TextView tvReregister = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvReregister == null) {
        break missingId;
      }

      id = R.id.tv_reset_password;
      TextView tvResetPassword = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvResetPassword == null) {
        break missingId;
      }

      id = R.id.view_collect_eip;
      // This view is not cast, so any view type found under this id is accepted.
      View viewCollectEip = ViewBindings.findChildViewById(rootView, id);
      if (viewCollectEip == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only here, so a root of another type fails with
      // ClassCastException after all lookups have passed.
      return new ManageEnterpriseBinding((LinearLayout) rootView, clearDataDelete, binding_header,
          ivDeleteAccount, ivGateways, ivReregister, ivResetPassword, rlAccountDetails, rlClearData,
          rlCollectEip, rlDeleteAccount, rlReregister, rlResetPassword, rlServerAccessServer,
          tvClearData, tvDeleteAccount, tvEnterpriseName, tvGateways, tvReregister, tvResetPassword,
          viewCollectEip);
    }
    // Reached only by a break. A missing rl_reregister, for example, yields a message ending in
    // :id/rl_reregister.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
