/*
 * Fills an ImageView with an enterprise logo, falling back to the bundled main_logo drawable when
 * there is no enterprise, no application control or no usable URL. A usable URL is switched to the
 * https scheme and loaded with Glide only if the context passes isContextUsable.
 * showLogoOnActivity posts the same work onto the activity's UI thread.
 */
package com.eltator.sase.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.verizon.trustedconnection.R;
import com.eltator.sase.models.entities.Enterprise;

import java.net.MalformedURLException;
import java.net.URL;

public class EnterpriseLogoLoader {

    /**
     * Glide cannot start a load for a destroyed Activity, so destroyed or finishing activities
     * count as unusable; any non-Activity context is accepted.
     */
    public static boolean isContextUsable(Context context) {
        if (context == null) {
            return false;
        } else if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isDestroyed() && !activity.isFinishing();
        } else {
            return true;
        }
    }

    private static void showLogoOnUiThread(Context context, Enterprise enterprise, ImageView host) {
        showEnterpriseLogo(context, enterprise, host);
    }

    public static void showEnterpriseLogo(Context context, Enterprise enterprise, ImageView host) {
        if (enterprise != null && enterprise.getApplicationControl() != null) {
            String logoUrl = enterprise.getApplicationControl().getLogoUrl();
            //set the logo url in glide
            loadLogoUrl(context, logoUrl, host);
        } else {
            host.setImageResource(R.drawable.main_logo);
        }
    }

    public static void showLogoOnActivity(Context context, Enterprise enterprise, ImageView host, Activity activity) {
        // Views may only be changed on the UI thread, so background callers go through this
        // method.
        activity.runOnUiThread(() -> showLogoOnUiThread(context, enterprise, host));
        activity.getApplicationContext();
    }

    public static void loadLogoUrl(Context context, String logoUrl, ImageView imageView) {
        // A URL that is empty or contains the text null anywhere gets the default logo.
        if (!TextUtils.isEmpty(logoUrl) && !logoUrl.contains("null")) {
            try {
                URL url = new URL(logoUrl);
                if (!url.getProtocol().contains("https")) {
                    logoUrl = "https" + logoUrl.substring(logoUrl.indexOf(':'));
                }
            } catch (MalformedURLException e) {
                AppLogger.errorAtLevel2("LoadImageFromURL", "Load Image Error: " + e);
            }
            if(isContextUsable(context)) {
                Glide.with(context)
                        .load(logoUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.main_logo)
                        .into(imageView);
            }else{
                // With an unusable context the view keeps whatever it showed before, rather than
                // being reset to the default logo.
                AppLogger.error( "LoadImageFromURL", "Not valid context for Glide to load image url");
            }
        } else {
            imageView.setImageResource(R.drawable.main_logo);
        }
    }
}
