/*
 * Presents an OTP provisioning URI passed in the "uri" argument and lets the user either open it
 * in an installed authenticator app or continue to OTP registration. The open-link handler checks
 * for authenticator packages and, when none is found, falls back to a dialog that offers a store
 * search. The done handler copies the fragment arguments into extras for OtpRegisterActivity and
 * finishes the host activity. onDestroy releases the DialogHelper instance obtained for this
 * fragment.
 */
package app.ui2;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.verizon.trustedconnection.R;
import com.eltator.sase.activities.OtpRegisterActivity;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.DialogHelper;
import com.eltator.sase.utils.GeneralUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import app.databinding.OtpAuthBinding;

public class OtpAuthFragment extends Fragment {
  OtpAuthBinding binding;
  Context context;
  String uri;
  /**
   * Set only by the open-link click and kept between clicks, so it keeps its last value when no
   * activity is attached.
   */
  boolean authenticatorInstalled = false;

  /**
   * Returns true as soon as one package name resolves. Each missing package throws
   * NameNotFoundException, which is logged before the loop moves on; an empty array yields false.
   */
  private boolean isAnyPackageInstalled(String[] packageNames, PackageManager packageManager) {
    boolean anyAppInstalled = false;
    for (String packageName : packageNames) {
      try {
        packageManager.getPackageInfo(packageName, 0);
        anyAppInstalled = true;
        break;
      } catch (PackageManager.NameNotFoundException e) {
        // App is not installed or package not found
        AppLogger.error("OtpAuthFragment", "NameNotFoundException: " + e.getMessage());
      }
    }
    return anyAppInstalled;
  }

  @Override
  public View onCreateView(
          LayoutInflater inflater, ViewGroup container,
          Bundle savedInstanceState) {
    binding = OtpAuthBinding.inflate(inflater, container, false);
    LinearLayout root = binding.getRoot();
    context = getContext();
    if (getArguments() != null) {
      uri = getArguments().getString("uri");
    }
    // The link text shows the URI exactly as received, before the decoding the open-link handler
    // applies.
    binding.qrCodeLink.setText(uri);
    binding.tvOpenLink.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String[] packageNames1 = {"com.google.android.apps.authenticator2", "com.azure.authenticator", "com.twofasapp"};
        if (getActivity() != null) {
          final PackageManager packageManager = getActivity().getPackageManager();
          authenticatorInstalled = isAnyPackageInstalled(packageNames1, packageManager);
        }
        if (authenticatorInstalled) {
          try {
            // The URI is percent-decoded as UTF-8 before parsing. The view intent is started only
            // when some activity can handle it, so with no handler the tap does nothing.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URLDecoder.decode(uri, "UTF-8")));
            if (browserIntent.resolveActivity(getActivity().getPackageManager()) != null) {
              startActivity(browserIntent);
            }
          } catch (UnsupportedEncodingException e) {
            AppLogger.error("OtpAuthFragment", "" + e.getMessage());
          }
        } else {
          DialogHelper dialogInfo = new DialogHelper(this);
          Dialog dialog = dialogInfo.createGeneralDialog(binding.getRoot().getContext(), getString(R.string.dialog_authentication_app_required), getString(R.string.all_yes_confirmation), getString(R.string.all_no));
          dialogInfo.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // Only the confirm button opens the store search; either button then dismisses the
              // dialog, which is skipped if the activity is gone or finishing.
              if (R.id.btn_done == view.getId()) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=authenticator%20app"));
                startActivity(browserIntent);
              }
              if (getActivity() != null && !getActivity().isFinishing()) {
                dialog.dismiss();
              }
            }
          });
          // The dialog is shown only while the host activity is alive, so no window is attached to
          // a finishing activity.
          if (getActivity() != null && !getActivity().isFinishing()) {
            dialog.show();
          }
        }
      }
    });

    binding.tvDone.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (getArguments() != null) {
          // The extras carry type and login_type "TOTP" plus the five argument strings.
          // re-register is copied only when present, and the auto-sync flag is passed with its own
          // key name as the value.
          Map<String, String> extra = new HashMap<>();
          extra.put("enterpriseName", getArguments().getString("enterpriseName"));
          extra.put("username", getArguments().getString("username"));
          extra.put("uri", getArguments().getString("uri"));
          extra.put("serverUrl", getArguments().getString("serverUrl"));
          extra.put("password", getArguments().getString("password"));
          extra.put("type", "TOTP");
          extra.put("login_type", "TOTP");
          if (getArguments().containsKey("re-register")) {
            extra.put("re-register", getArguments().getString("re-register"));
          }
          if (getArguments().containsKey("is_auto_profile_sync")) {
            extra.put("is_auto_profile_sync", "is_auto_profile_sync");
          }
          // This path starts registration through startActivityWithFlags with the flag argument
          // set, then finishes the host so back navigation does not return to this screen.
          new GeneralUtils(context).startActivityWithFlags(getActivity(), OtpRegisterActivity.class, extra, true);
          if (getActivity() != null) {
            getActivity().finish();
          }
        } else {
          Log.e("OtpAuthFragment", "Arguments are null");
        }
      }
    });
    return root;
  }

  @Override
  public void onDestroy() {
    (DialogHelper.getInstance(this)).releaseInstance();
    super.onDestroy();
  }
}
