/*
 * Runs as a WorkManager job that posts a high-priority warning notification when the stored
 * connection flag says a tunnel is up. doWork reads the shared preference store and only then
 * calls buildNotification. buildNotification picks a random notification id, saves it to
 * preferences, and uses it for both the posted notification and its dismiss broadcast. The
 * notification times out after 30 seconds and opens MainActivity when tapped. On tablets it also
 * gets a full-screen intent and a custom layout.
 */
package com.eltator.sase.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.verizon.trustedconnection.R;
import com.eltator.sase.SaseApplication;
import com.eltator.sase.activities.MainActivity;
import com.eltator.sase.receivers.NotificationDismissReceiver;

import java.util.Random;
import java.util.concurrent.TimeUnit;

public class AutoDisconnectAlertWorker extends Worker {

    /**
     * Flags for the tap-to-open PendingIntent; immutable, so whoever sends it cannot fill in or
     * change the wrapped intent.
     */
    private int pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE;
    /**
     * Shared preference store taken from the application when the worker is created; read for the
     * connection flag and written with the notification id.
     */
    PreferenceStore preferences = SaseApplication.getPreferenceStore();

    public AutoDisconnectAlertWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private Notification buildNotification() {
        Context context = SaseApplication.getAppContext();
        String title = context.getString(R.string.attention);
        String message = context.getString(R.string.auto_disconnect_alert);

        // On Android O and later this id must match the channel created further down, or the
        // notification is not shown.
        String channelId = "com.eltator.sase.AutoDisconnectAlert";
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification).setCategory(NotificationCompat.CATEGORY_SERVICE);

        // Set progress
        int id = 0;
        // Passes the variable id (0) as the maximum, with progress 0 and not indeterminate, so no
        // progress bar is drawn.
        notificationBuilder.setProgress(id, 0, false);

        // Dismiss intent
        int notify_id = new Random().nextInt();
        // One random id keys the posted notification, the dismiss PendingIntent's request code and
        // the stored preference, so the dismiss receiver and other code can match them. The
        // distinct request code also keeps this broadcast PendingIntent from reusing an earlier
        // one.
        Intent broadcastIntent = new Intent(context, NotificationDismissReceiver.class);
        broadcastIntent.putExtra("notification_id", notify_id);
        preferences.put("pref_disconnect_alert_notify_id", notify_id);
        PendingIntent actionIntent = PendingIntent.getBroadcast(context, notify_id, broadcastIntent, PendingIntent.FLAG_IMMUTABLE);
        // Swiping the notification away and the Dismiss action added below send the same
        // broadcast.
        notificationBuilder.setDeleteIntent(actionIntent);

        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setColor(ContextCompat.getColor(context, R.color.warningText));
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);
        notificationBuilder.setAutoCancel(false);
        // The notification removes itself 30 seconds (30000 ms) after it is posted.
        notificationBuilder.setTimeoutAfter(TimeUnit.SECONDS.toMillis(30));
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        // On tablets the notification also carries a full-screen intent wrapping an empty Intent,
        // and a custom view filled with the same title and message.
        if (GeneralUtils.isTablet(context)) {
            Intent intent = new Intent();
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.setFullScreenIntent(pIntent, true);

            RemoteViews notificationLayout = new RemoteViews(context.getPackageName(), R.layout.item_custom_notification);
            notificationLayout.setTextViewText(R.id.title, title);
            notificationLayout.setTextViewText(R.id.message, message);
            notificationBuilder.setCustomContentView(notificationLayout);
        }

        // Notification click action
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // Tapping opens MainActivity; request code 0 means later calls with an equal intent get
        // the same PendingIntent back.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,
                pendingIntentFlags);
        notificationBuilder.setContentIntent(contentIntent);

        // Dismiss action
        notificationBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel,
                context.getString(R.string.dismiss), actionIntent);

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26 on; creating a channel whose id already exists does not
        // change its importance, so IMPORTANCE_HIGH takes effect only the first time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = title;
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.setDescription(message);
            if (mNotifyMgr != null) {
                mNotifyMgr.createNotificationChannel(mChannel);
            }
            notificationBuilder.setChannelId(channelId);
        }
        // If the system service is unavailable nothing is posted, but a Notification is still
        // built and returned.
        if (mNotifyMgr != null) {
            mNotifyMgr.notify(notify_id, notificationBuilder.build());
        }
        return notificationBuilder.build();
    }

    /**
     * Runs on WorkManager's background thread and reports success whether or not a notification
     * was posted, so the work is not retried.
     */
    @Override
    public ListenableWorker.Result doWork() {
        AppLogger.debug("AutoDisconnectAlert", "Auto disconnect alert triggered");
        // The flag defaults to false, so a missing value counts as disconnected and nothing is
        // shown.
        boolean isConnectionEstablished = preferences.getBoolean(
                "pref_on_connection", false);
        if (isConnectionEstablished) {
            AppLogger.debug("AutoDisconnectAlert", "Tunnel established, build notification");
            buildNotification();
        } else {
            AppLogger.debug("AutoDisconnectAlert", "VPN is not connected");
        }
        return ListenableWorker.Result.success();
    }
}
