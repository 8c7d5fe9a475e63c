/*
 * Renders the "uri" argument as a square QR code bitmap and, when the user taps done, forwards the
 * fragment arguments to OtpRegisterActivity and finishes the host activity. The bitmap is built
 * once in onCreateView, with a side length taken from the ht_rect_box dimension scaled through
 * GeneralUtils.scaleByXdpi.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.verizon.trustedconnection.R;
import com.eltator.sase.activities.OtpRegisterActivity;
import com.eltator.sase.utils.GeneralUtils;

import java.util.HashMap;
import java.util.Map;

import app.databinding.QrCodeBinding;
import qrcode.QrCodeGenerator;

public class QrcodeFragment extends Fragment {
    QrCodeBinding binding;
    String uri;
    Context context;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        binding = QrCodeBinding.inflate(inflater, container, false);
        LinearLayout root = binding.getRoot();
        context = getContext();
        if (getArguments() != null) {
            uri = getArguments().getString("uri");
        }
        GeneralUtils enterpriseUtils = new GeneralUtils(context);
        // getDimension returns pixels as a float, which is truncated to int before scaling; the
        // same value serves as both width and height.
        int qrCodeDimension = enterpriseUtils.scaleByXdpi((int) context.getResources().getDimension(R.dimen.ht_rect_box));
        Bitmap myBitmap = QrCodeGenerator.fromText(uri).withSize(qrCodeDimension, qrCodeDimension).toBitmap();
        binding.qrCode.setImageBitmap(myBitmap);
        binding.tvQrDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getArguments() != null) {
                    // Same extras as the authenticator-link screen: fixed TOTP type and
                    // login_type, the five argument strings, and the optional re-register and
                    // auto-sync entries.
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
                    // Uses plain startActivity, without the flag option the authenticator-link
                    // screen passes, and then finishes the host activity.
                    new GeneralUtils(context).startActivity(getActivity(), OtpRegisterActivity.class, extra);
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                } else {
                    Log.e("QrcodeFragment", "Arguments are null");
                }

            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
