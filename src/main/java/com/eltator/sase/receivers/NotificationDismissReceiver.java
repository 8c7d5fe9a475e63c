/*
 * Runs when a notification is dismissed. It cancels that notification by the id in the intent
 * extras. If the extras carry a URL with an explicit port, it then sends that URL asynchronously
 * through a Retrofit ConnectApi call and only logs the outcome.
 */
package com.eltator.sase.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.eltator.sase.apis.ConnectApi;
import com.eltator.sase.utils.AppLogger;

import java.net.MalformedURLException;
import java.net.URL;

import app.network.ApiServiceFactory;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationDismissReceiver extends BroadcastReceiver {


    /**
     * Filled per broadcast in onReceive; with no extras, the id and URL keep their earlier values
     * (zero and null on a fresh instance).
     */
    Context context;
    int notificationId;
    String notificationUrl;

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;

        if(intent.getExtras()!= null){
            notificationId = intent.getExtras().getInt("notification_id");
            notificationUrl = intent.getExtras().getString("notification_url");
        }

        AppLogger.debug("NotificationDismissReceiver", "notification_id : " + notificationId + ", notification_url : " + notificationUrl);
        NotificationManager notificationManager =
                (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        // cancel an alert.
        notificationManager.cancel(notificationId);

        // Both checks guard postUrl, whose substring on the last character needs a non-empty URL.
        if (!TextUtils.isEmpty(notificationUrl) && hasPort(notificationUrl))
            postUrl(notificationUrl);

    }

    /**
     * java.net.URL reports -1 when no port is written, so a URL without an explicit port gives
     * false; a malformed URL is caught and leaves the result true.
     */
    private boolean hasPort(String url) {
        boolean hasPort = true;
        try {
            URL aURL = new URL(url);
            AppLogger.error("NotificationDismissReceiver", "Port number " + aURL.getPort());
            if (aURL.getPort() == -1) {
                hasPort = false;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return hasPort;
    }


    public void postUrl(String url) {

        AppLogger.debug("NotificationDismissReceiver", "postUrlOnDismissNotificationState : " + url);

        // Retrofit needs a base URL ending in "/", so one is appended, and every "?" is escaped as
        // %3F; a URL ending in "notify?id=5" gives a base ending in "notify%3Fid=5/".
        String url_without_query = url;

        if (!url_without_query.substring(url_without_query.length() - 1).equals("/")) {
            url_without_query += "/";
        }
        url_without_query = url_without_query.replace("?", "%3F");

        final ConnectApi connectApi = ApiServiceFactory.createTrustingService(
                ConnectApi.class, url_without_query, null, null, true);

        // The endpoint method receives the unmodified URL, query included; the escaped copy serves
        // only as the base.
        Call<ResponseBody> call = connectApi.webSocketNotificationURL(url);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    AppLogger.debug("NotificationDismissReceiver", "Web Socket notification URL hit successfully");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                AppLogger.error("NotificationDismissReceiver", "Web Socket notification URL failed - " + t.getMessage());
            }
        });

    }


}
