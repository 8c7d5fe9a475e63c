/*
 * Gives callers typed references to the child views of one inflated screen layout, so they need no
 * id lookups of their own. Either inflate builds the view tree and passes it to bind; bind can
 * also be called alone on a tree inflated elsewhere. bind looks up each required child in a fixed
 * order, wraps the header child in its own binding, and passes everything to the private
 * constructor. A missing child stops construction with an exception, so an instance exists only
 * when every required view was found.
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

public final class InstallCaCertificateBinding {
  /**
   * Holds the same LinearLayout object as the public rootView field, because bind passes the one
   * tree root cast twice; getRoot and rootView therefore return the same view.
   */
  @NonNull
  private final LinearLayout root;

  @NonNull
  public final View dividerWhitePowerOptimization;

  /**
   * Holds the child whose id is download_path; the constructor receives it as downloadPath, so
   * this field's name does not match the layout id.
   */
  @NonNull
  public final TextView downloadFolderLink;

  @NonNull
  public final RelativeLayout gifInstallSteps;

  /**
   * Holds the nested binding that bind builds with HeaderBinding.bind from the child whose id is
   * header; the constructor receives it as header.
   */
  @NonNull
  public final HeaderBinding toolbar;

  @NonNull
  public final ImageView icDownload;

  @NonNull
  public final ImageView icGifInstallSteps;

  @NonNull
  public final ImageView icInfo;

  @NonNull
  public final ImageView icSystemSettings;

  @NonNull
  public final LinearLayout llIcOptimize;

  @NonNull
  public final LinearLayout llIcOverlay;

  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final RelativeLayout rlDrawOverOtherApps;

  @NonNull
  public final RelativeLayout rlWhitePowerOptimization;

  /**
   * Holds the child whose id is tv_download_ca_certificate, which the constructor receives as
   * tvDownloadCaCertificate.
   */
  @NonNull
  public final TextView downloadCertificatesButton;

  @NonNull
  public final TextView tvEnterpriseName;

  /**
   * Only bind calls this, and only after every lookup has succeeded, so each argument is non-null;
   * the references are stored as given, with no checks.
   */
  private InstallCaCertificateBinding(@NonNull LinearLayout root,
      @NonNull View dividerWhitePowerOptimization, @NonNull TextView downloadPath,
      @NonNull RelativeLayout gifInstallSteps, @NonNull HeaderBinding header,
      @NonNull ImageView icDownload, @NonNull ImageView icGifInstallSteps,
      @NonNull ImageView icInfo, @NonNull ImageView icSystemSettings,
      @NonNull LinearLayout llIcOptimize, @NonNull LinearLayout llIcOverlay,
      @NonNull LinearLayout rootView, @NonNull RelativeLayout rlDrawOverOtherApps,
      @NonNull RelativeLayout rlWhitePowerOptimization, @NonNull TextView tvDownloadCaCertificate,
      @NonNull TextView tvEnterpriseName) {
    this.root = root;
    this.dividerWhitePowerOptimization = dividerWhitePowerOptimization;
    this.downloadFolderLink = downloadPath;
    this.gifInstallSteps = gifInstallSteps;
    this.toolbar = header;
    this.icDownload = icDownload;
    this.icGifInstallSteps = icGifInstallSteps;
    this.icInfo = icInfo;
    this.icSystemSettings = icSystemSettings;
    this.llIcOptimize = llIcOptimize;
    this.llIcOverlay = llIcOverlay;
    this.rootView = rootView;
    this.rlDrawOverOtherApps = rlDrawOverOtherApps;
    this.rlWhitePowerOptimization = rlWhitePowerOptimization;
    this.downloadCertificatesButton = tvDownloadCaCertificate;
    this.tvEnterpriseName = tvEnterpriseName;
  }

  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  /**
   * Passes a null parent, so the inflater has no container from which to build layout params for
   * the root view.
   */
  @NonNull
  public static InstallCaCertificateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InstallCaCertificateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here; a non-null parent is still used to build the root's layout
    // params, and attaching is left to the explicit addView below.
    View root = inflater.inflate(R.layout.activity_install_ca_certificate, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing child throws while the new view may already be
    // inside parent.
    return bind(root);
  }

  @NonNull
  public static InstallCaCertificateBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    // id is assigned before each lookup, so after a break it names the view that was not found;
    // when several views are missing, only the first in this lookup order is reported.
    missingId: {
      id = R.id.divider_white_power_optimization;
      View dividerWhitePowerOptimization = ViewBindings.findChildViewById(rootView, id);
      if (dividerWhitePowerOptimization == null) {
        break missingId;
      }

      id = R.id.download_path;
      // The cast throws ClassCastException if the view with this id is not a TextView; only a null
      // result takes the missing-view path.
      TextView downloadPath = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (downloadPath == null) {
        break missingId;
      }

      id = R.id.gif_install_steps;
      RelativeLayout gifInstallSteps = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (gifInstallSteps == null) {
        break missingId;
      }

      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      // The nested header binding is built here, before the later lookups run.
      HeaderBinding binding_header = HeaderBinding.bind(header);

      id = R.id.ic_download;
      ImageView icDownload = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (icDownload == null) {
        break missingId;
      }

      id = R.id.ic_gif_install_steps;
      ImageView icGifInstallSteps = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (icGifInstallSteps == null) {
        break missingId;
      }

      id = R.id.ic_info;
      ImageView icInfo = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (icInfo == null) {
        break missingId;
      }

      id = R.id.ic_system_settings;
      ImageView icSystemSettings = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (icSystemSettings == null) {
        break missingId;
      }

      id = R.id.ll_ic_optimize;
      LinearLayout llIcOptimize = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (llIcOptimize == null) {
        break missingId;
      }

      id = R.id.ll_ic_overlay;
      LinearLayout llIcOverlay = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (llIcOverlay == null) {
        break missingId;
      }

      // rootView must itself be a LinearLayout; if every earlier view was found and the root is
      // some other type, this cast throws instead of the missing-view exception.
      LinearLayout rootView_ = (LinearLayout) rootView;

      id = R.id.rl_draw_over_other_apps;
      RelativeLayout rlDrawOverOtherApps = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (rlDrawOverOtherApps == null) {
        break missingId;
      }

      id = R.id.rl_white_power_optimization;
      RelativeLayout rlWhitePowerOptimization = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (rlWhitePowerOptimization == null) {
        break missingId;
      }

      id = R.id.tv_download_ca_certificate;
      TextView tvDownloadCaCertificate = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadCaCertificate == null) {
        break missingId;
      }

      id = R.id.tv_enterprise_name;
      TextView tvEnterpriseName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvEnterpriseName == null) {
        break missingId;
      }

      return new InstallCaCertificateBinding((LinearLayout) rootView, dividerWhitePowerOptimization,
          downloadPath, gifInstallSteps, binding_header, icDownload, icGifInstallSteps, icInfo,
          icSystemSettings, llIcOptimize, llIcOverlay, rootView_, rlDrawOverOtherApps,
          rlWhitePowerOptimization, tvDownloadCaCertificate, tvEnterpriseName);
    }
    // Reached only through a break. The name has the form package:id/entry, so a missing ic_info
    // produces a message ending in :id/ic_info.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
