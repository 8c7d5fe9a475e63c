/*
 * Runs as a WorkManager job when an automatic disconnect is due. If the stored connection flag
 * says a tunnel is up, it launches MainActivity with an auto-disconnect action and the current
 * gateway's profile id. Two seconds later it posts a notification saying the VPN was disconnected.
 * The current ConnectionInfo is read once in doWork and passed to buildNotification, which uses it
 * only to pick the message text. A random notification id is stored in preferences and shared by
 * the posted notification and its dismiss broadcast.
 */
package com.eltator.sase.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.connection.dao.ConnectionDao;

import com.verizon.trustedconnection.R;
import com.eltator.sase.SaseApplication;
import com.eltator.sase.activities.MainActivity;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.receivers.NotificationDismissReceiver;

import java.util.Random;

public class AutoDisconnectWorker extends Worker {

    /**
     * Shared preference store taken from the application at construction; read for the connection
     * flag and written with the notification id.
     */
    PreferenceStore preferences = SaseApplication.getPreferenceStore();
    /**
     * Immutable flags for the tap-to-open PendingIntent, so its intent cannot be filled in by the
     * sender.
     */
    private int pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE;

    public AutoDisconnectWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Builds the notification, posts it when the NotificationManager is available, and returns a
     * separately built copy; connectionInfo may be null.
     */
    private Notification buildNotification(ConnectionInfo connectionInfo) {
        Context context = SaseApplication.getAppContext();
        String title = context.getString(R.string.vpn_disconnected);
        String defaultMessage = context.getString(R.string.default_auto_disconnected_alert);
        // The default text stays when connectionInfo is null or neither name checked below is
        // non-empty.
        String message = defaultMessage;
        if (connectionInfo != null) {
            // A grouped connection with a non-empty group or gateway name wins; otherwise a
            // non-empty gateway name is used. For example, a grouped connection named East yields
            // the formatted message with East, even if its gateway has a different name.
            if (connectionInfo.isGrouped() &&
                    !TextUtils.isEmpty(connectionInfo.getGroupOrGatewayName())) {
                message = String.format(context.getString(R.string.auto_disconnected_alert),
                        connectionInfo.getGroupOrGatewayName());
            } else if (connectionInfo.getGateway() != null &&
                    !TextUtils.isEmpty(connectionInfo.getGateway().getName())) {
                message = String.format(context.getString(R.string.auto_disconnected_alert),
                                    connectionInfo.getGateway().getName());
            }
        }

        // Channel id differs from the alert worker's, so the two kinds of notification live on
        // separate channels.
        String channelId = "com.eltator.sase.AutoDisconnectWorker";
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification).setCategory(NotificationCompat.CATEGORY_SERVICE);

        // Set progress
        int id = 0;
        // Maximum 0, progress 0 and not indeterminate, so no progress bar is drawn.
        notificationBuilder.setProgress(id, 0, false);

        // Dismiss intent
        int notify_id = new Random().nextInt();
        // The random id is reused as the notification id, the broadcast request code and the
        // stored preference, so the dismiss receiver can match the notification it cancels.
        Intent broadcastIntent = new Intent(context, NotificationDismissReceiver.class);
        broadcastIntent.putExtra("notification_id", notify_id);
        preferences.put("pref_disconnect_notify_id", notify_id);
        PendingIntent actionIntent = PendingIntent.getBroadcast(context, notify_id, broadcastIntent, PendingIntent.FLAG_IMMUTABLE);
        // Swiping away and the Dismiss action below both send this same broadcast.
        notificationBuilder.setDeleteIntent(actionIntent);

        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setColor(ContextCompat.getColor(context, R.color.errorText));
        notificationBuilder.setContentTitle(title);
        // Auto-cancel is off and, unlike the alert, no timeout is set, so tapping does not remove
        // the notification.
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setContentText(message);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        // On tablets, adds a full-screen intent around an empty Intent and a custom view showing
        // the same title and message.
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
        // Request code 0 means an equal MainActivity intent returns the same PendingIntent on
        // later calls.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,
                pendingIntentFlags);
        notificationBuilder.setContentIntent(contentIntent);

        // Dismiss action
        notificationBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel,
                context.getString(R.string.dismiss), actionIntent);

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 on the channel must exist before posting; re-creating an existing channel
        // does not change its importance.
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
        // With no NotificationManager nothing is posted, yet a Notification is still built and
        // returned.
        if (mNotifyMgr != null) {
            mNotifyMgr.notify(notify_id, notificationBuilder.build());
        }
        return notificationBuilder.build();
    }

    /**
     * Reads the saved connection before checking the flag; when connected, it requests the
     * disconnect through MainActivity rather than acting on the tunnel itself.
     */
    @Override
    public ListenableWorker.Result doWork() {
        AppLogger.debug("AutoDisconnectUtils", "Auto disconnect timer finished");
        // Loads the connection saved under the key pref_current_connection_info; the result may be
        // null.
        ConnectionDao connectionDao = new ConnectionDao(SaseApplication.getAppContext());
        ConnectionInfo connectionInfo = connectionDao.getConnectionInfo(
                "pref_current_connection_info");
        boolean isConnectionEstablished =
                preferences.getBoolean("pref_on_connection", false);
        // The flag defaults to false, so a missing value counts as not connected and nothing is
        // started or shown.
        if (isConnectionEstablished) {
            AppLogger.debug("AutoDisconnectUtils", "Start to disconnect the tunnel");
            Intent intent = new Intent(SaseApplication.getAppContext(), MainActivity.class);
            // NEW_TASK is needed because the activity is started from the application context
            // rather than from an activity. CLEAR_TOP closes any activities above an existing
            // MainActivity in its task and delivers this intent to it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The profile id extra is added only when a gateway is known; otherwise the activity
            // receives just the action.
            if (connectionInfo != null && connectionInfo.getGateway() != null) {
                intent.putExtra("com.verizon.trustedconnection.VPN_PROFILE_ID",
                        connectionInfo.getGateway().getUuid().toString());
            }
            intent.setAction("com.verizon.trustedconnection.action.AUTO_DISCONNECT");
            SaseApplication.getAppContext().startActivity(intent);

            // Posting to the main looper with a 2000 ms delay shows the notification two seconds
            // after the activity start is requested; the Runnable uses the connectionInfo read
            // above.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppLogger.debug("AutoDisconnectUtils", "Build notification");
                    buildNotification(connectionInfo);
                }
            }, 2000);
        } else {
            AppLogger.debug("AutoDisconnectUtils", "VPN is not connected");
        }
        // Returns success at once, before the delayed notification runs, so WorkManager treats the
        // job as finished.
        return ListenableWorker.Result.success();
    }
}
