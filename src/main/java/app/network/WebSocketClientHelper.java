/*
 * Keeps a WebSocket open to the connected gateway and turns the XML messages it pushes into
 * Android notifications or a re-authentication screen. connect builds a wss URL from the stored
 * connection info, the tunnel interface IP and the session token. It then opens the socket on a
 * one-off executor with a custom SSL socket factory. Each text frame goes to handleServerMessage,
 * which reloads the current connection from storage and drops the message unless the device is
 * connected or on a trusted network. Remaining messages branch on maintenance mode, a reauth
 * element or a general notification. Start and parse failures go to the ErrorListener, which must
 * be set before either can occur.
 */
package app.network;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.verizon.trustedconnection.R;
import com.eltator.sase.SaseApplication;
import com.eltator.sase.activities.WebSocketReAuthenticationActivity;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.entities.Md;
import com.eltator.sase.models.entities.Metadata;
import com.eltator.sase.models.entities.Notifications;
import com.eltator.sase.models.responses.NotificationResponse;
import com.eltator.sase.receivers.NotificationDismissReceiver;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.GeneralUtils;
import com.eltator.sase.utils.PreferenceStore;
import app.connection.dao.ConnectionDao;
import app.connection.dao.EnterpriseDao;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

public class WebSocketClientHelper {
    /**
     * Created inside the executor task in connect, so it stays null until that task has run.
     */
    private org.java_websocket.client.WebSocketClient webSocket;
    private static final String TAG = "WebSocketClientHelper";
    private Context context;
    ErrorListener errorListener;
    /**
     * Replaced by connect and again by each handleServerMessage with the stored current
     * connection, so notifications use the latest saved gateway names.
     */
    ConnectionInfo connectionInfo = new ConnectionInfo();
    PreferenceStore prefs = SaseApplication.getPreferenceStore();
    /**
     * Set to true when connect starts. Nothing in this class sets it back, so callers clear it
     * through setConnecting.
     */
    private boolean connecting = false;

    public void connect(ConnectionInfo connectionInfo) {
        AppLogger.debugAtLevel2(TAG, "Execute called");
        // The enterprise name must be non-null and the username non-empty. Otherwise the
        // ErrorListener gets the failure synchronously and no thread is started.
        if (connectionInfo.getEnterpriseName() != null && !TextUtils.isEmpty(connectionInfo.getUsername())) {
            setConnecting(true);
            this.connectionInfo = connectionInfo;
            context = SaseApplication.getAppContext();
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    String tunnelIp = "";
                    // Any interface whose name contains "tun" supplies the tunnel IP, and the last
                    // match wins. With no match, the parameter is sent empty.
                    for (Map.Entry<String, String> entry : GeneralUtils.getPrivateIpMap().entrySet()) {
                        if (entry.getKey().contains("tun")) {
                            tunnelIp = entry.getValue();
                        }
                    }

                    String path = "/secure-access/services/wss?";
                    StringBuilder queryParams = new StringBuilder();
                    // Enterprise name and username are percent-encoded, leaving spaces for the
                    // space removal when the URL is built below.
                    queryParams.append("ent_name=").append(Uri.encode(connectionInfo.getEnterpriseName(), " "));
                    queryParams.append("&username=").append(Uri.encode(connectionInfo.getUsername(), " "));
                    queryParams.append("&tunnel_ip=").append(tunnelIp);
                    // The session token comes from the stored tunnel response, so
                    // getTunnelResponse must be non-null when the task runs.
                    queryParams.append("&sess_token=").append(connectionInfo.getTunnelResponse().getSessionToken());

                    // The host comes from replaceHostInUrl applied to the connect URL. Spaces are
                    // stripped from the whole query, so an enterprise named "North Site" is sent
                    // as "NorthSite".
                    String url = "wss://" + GeneralUtils.replaceHostInUrl(null, connectionInfo.getConnectUrl(), true) + path + queryParams.toString().replaceAll(" ", "");

                    // The session token is kept out of the log
                    AppLogger.debug(TAG, "Initiating WebSocket Communication to  " + url.substring(0, url.indexOf("&sess_token=")));
                    URI uri;
                    try {
                        // A malformed URL ends the task after logging. The ErrorListener is not
                        // told, and connecting stays true.
                        uri = new URI(url);
                    } catch (URISyntaxException e) {
                        AppLogger.error(TAG, "URI Syntax exception: " + e.getMessage());
                        return;
                    }

                    webSocket = new org.java_websocket.client.WebSocketClient(uri) {
                        @Override
                        public void onOpen(org.java_websocket.handshake.ServerHandshake handshakedata) {
                            AppLogger.info(TAG, "Opened connection");
                            // Sent once when onOpen runs, as "Hello from <manufacturer> <model>".
                            webSocket.send("Hello from " + Build.MANUFACTURER + " " + Build.MODEL);
                        }

                        @Override
                        public void onMessage(String message) {
                            AppLogger.info(TAG, "Received text: " + message);
                            handleServerMessage(message);
                        }

                        @Override
                        public void onClose(int code, String reason, boolean remote) {
                            AppLogger.info(TAG, "Connection closed by " + (remote ? "remote peer" : "us") + " Code: " + code + " Reason: " + reason);
                        }

                        @Override
                        public void onError(Exception ex) {
                            AppLogger.info(TAG, "Error " + ex.getMessage());
                        }
                    };

                    // The SSL socket factory is set on the socket before connect is called. Keep that
                    // order.
                    SSLSocketFactory sslSocketFactory = new TrustedSslConfig().getSocketFactory();
                    webSocket.setSocketFactory(sslSocketFactory);
                    // connect returns without waiting for the handshake, and onOpen runs later on
                    // the client's own thread.
                    webSocket.connect();
                }
            });
            // Shutting down after submit lets the single task finish and the thread end.
            executor.shutdown();
        } else {
            errorListener.onFailure(new Exception("Connection info or Cookie empty"));
        }
    }

    /**
     * Closes the socket that connect opened, if it has been opened yet.
     */
    public void disconnect() {
        // Calling this before connect's task has created the socket does nothing, and a socket
        // created afterwards is not closed by this call.
        if (webSocket != null) {
            webSocket.close();
        }
    }

    private void handleServerMessage(String message) {
        // The stored current connection is re-read for every message and replaces the field, so
        // the enterprise and gateway used below match what is saved now.
        connectionInfo = new ConnectionDao(context).getConnectionInfo("pref_current_connection_info");
        // Messages are ignored unless the connection preference is true or the stored network is
        // trusted.
        if (!prefs.getBoolean("pref_on_connection", false) && !connectionInfo.isTrustedNetwork()) {
            AppLogger.debugAtLevel2(TAG, "Connection not established");
            return;
        }
        NotificationResponse xmlResponse = GeneralUtils.parseXml(message, NotificationResponse.class);

        if (xmlResponse != null && xmlResponse.getNotifications() != null) {
            AppLogger.debugAtLevel3(TAG, "Maintenance Mode - " + (TextUtils.isEmpty(xmlResponse.getNotifications().getMaintenanceMode()) ? "empty" : xmlResponse.getNotifications().getMaintenanceMode()));

            // Maintenance mode counts as on for "enabled" or "true" in any letter case. Any other
            // value falls through to the reauth and general checks.
            if (!TextUtils.isEmpty(xmlResponse.getNotifications().getMaintenanceMode()) && (xmlResponse.getNotifications().getMaintenanceMode().equalsIgnoreCase("enabled") || xmlResponse.getNotifications().getMaintenanceMode().equalsIgnoreCase("true"))) {
                EnterpriseDao enterpriseDao = new EnterpriseDao(context);
                Enterprise enterprise = enterpriseDao.getEnterprise(connectionInfo.getEnterpriseName());
                if (enterprise.getApplicationControl() != null && enterprise.getApplicationControl().getLogoUrl() != null) {
                    String logoUrl = enterprise.getApplicationControl().getLogoUrl();
                    // A logo URL that contains the text "null" is treated as missing, and the
                    // notification goes out without a large icon.
                    if (!TextUtils.isEmpty(logoUrl) && !logoUrl.contains("null")) {
                        // The maintenance notification is posted only from onResourceReady once the bitmap
                        // arrives. If the load fails, nothing is shown for this
                        // message.
                        loadLogoThenNotify(logoUrl);
                    } else {
                        showMaintenanceNotification(null);
                    }
                } else {
                    showMaintenanceNotification(null);
                }
            } else if (xmlResponse.getNotifications().getReauth() != null) {
                AppLogger.error(TAG, "ReAuth message : " + xmlResponse.getNotifications().getReauth().getMessage());
                if (!prefs.getBoolean("pref_on_connection", false) && !connectionInfo.isTrustedNetwork()) {
                    return;
                }
                AppLogger.debug(TAG, "Start Reauth ");
                startReauth(xmlResponse.getNotifications().getReauth().getMessage());
            } else {
                AppLogger.info(TAG, "ReAuth Flag is not available on the xmlResponse, Build notification");
                showNotification(xmlResponse);
            }
        } else {
            // A message that doesn't parse into a notification payload, or has no notifications
            // element, is reported to the ErrorListener rather than shown.
            errorListener.onFailure(new Exception("Notification object is null"));
        }

    }

    /**
     * The bitmap is fetched asynchronously. onResourceReady posts the notification with the loaded image.
     */
    private Bitmap loadLogoThenNotify(String logoUrl) {
        // The one-element array lets the anonymous target write the bitmap from its callback.
        final Bitmap[] logo = {null};
        com.bumptech.glide.request.target.CustomTarget<Bitmap> target = new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                logo[0] = resource;
                showMaintenanceNotification(resource);
            }

            @Override
            public void onLoadCleared(Drawable errorDrawable) {

            }
        };
        Glide.with(context)
                .asBitmap()
                .load(logoUrl)
                .into(target);
        return logo[0];
    }

    private void showMaintenanceNotification(Bitmap resource) {
        context = SaseApplication.getAppContext();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification).setCategory("err");

        // A random id per message means each one posts a separate notification. The same id is the
        // request code of the dismiss PendingIntent, so each notification gets its own intent.
        int notificationId = new Random().nextInt();
        String title = context.getString(R.string.maintenance_title);
        String message = String.format(context.getString(R.string.maintenance_message), connectionInfo.getGateway().getName());
        // Grouped connections with a grouped gateway use the group wording. Both strings are
        // formatted with the gateway name.
        if (connectionInfo != null && connectionInfo.isGrouped() && connectionInfo.getGroupedGateway() != null) {
            AppLogger.debug(TAG, "GroupName:" + connectionInfo.getGroupOrGatewayName() + ", Gateway :" + connectionInfo.getGateway().getName());
            message = String.format(context.getString(R.string.maintenance_group_message), connectionInfo.getGateway().getName());
        }
        Intent dismissIntent = new Intent(context, NotificationDismissReceiver.class);
        dismissIntent.putExtra("notification_id", notificationId);
        // FLAG_IMMUTABLE fixes the intent's extras, and Android 12 and later require a mutability
        // flag on every PendingIntent.
        PendingIntent pendingDismissIntent = PendingIntent.getBroadcast(context, notificationId, dismissIntent, PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setDeleteIntent(pendingDismissIntent);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        mBuilder.setSmallIcon(R.drawable.ic_notification);
        mBuilder.setColor(ContextCompat.getColor(context, R.color.errorText));
        mBuilder.setDefaults(Color.WHITE);
        mBuilder.setAutoCancel(true);
        // Maintenance notifications always time out after 30 seconds, that is 30000 ms.
        mBuilder.setTimeoutAfter(TimeUnit.SECONDS.toMillis(30));
        mBuilder.setPriority(Notification.PRIORITY_MAX);
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle().bigText(message);
        mBuilder.setStyle(bigStyle);

        if (resource != null) {
            mBuilder.setLargeIcon(resource);
        }

        // On tablets the notification is also set as full screen with an empty intent. A custom
        // layout shows the title, the message and the logo, or the launcher foreground when no
        // logo was loaded.
        if (GeneralUtils.isTablet(context)) {
            mBuilder.setFullScreenIntent(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE), true);
            RemoteViews notificationView;
            notificationView = new RemoteViews(context.getPackageName(), R.layout.item_custom_notification);
            notificationView.setTextViewText(R.id.title, title);
            notificationView.setTextViewText(R.id.message, message);
            if (resource != null) {
                notificationView.setImageViewBitmap(R.id.iv_launcher, resource);
            } else {
                notificationView.setImageViewResource(R.id.iv_launcher, R.drawable.ic_launcher_foreground);
            }
            mBuilder.setCustomContentView(notificationView);
        }

        // The button uses the same dismiss broadcast as the one set with setDeleteIntent.
        mBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, context.getString(R.string.okay), pendingDismissIntent);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Android 8.0 on. Creating the same channel id again updates its name
        // and description to this notification's title and message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "com.example.sase.WebSocket";
            NotificationChannel channel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(message);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(channel);
            }
            mBuilder.setChannelId(channelId);
        }
        if (mNotificationManager != null) {
            mNotificationManager.notify(notificationId, mBuilder.build());
        }
    }

    private void showNotification(NotificationResponse xmlResponse) {
        context = SaseApplication.getAppContext();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification).setCategory("err");

        int notificationId = new Random().nextInt();
        Notifications notifications = xmlResponse.getNotifications();
        // The title joins head and module, so head "Policy" and module "Firewall" give "Policy by
        // Firewall".
        String title = notifications.getHead() + " by " + notifications.getModule();
        String metadata = "";
        Metadata metadata1 = notifications.getMetadata();
        if (metadata1 != null) {
            StringBuilder builder = new StringBuilder();
            // Each metadata entry becomes a "name - value" line placed before the body. For
            // example, entries os=14 and app=mail give the lines "os - 14" and "app - mail", then
            // the body.
            for (Md md : notifications.getMetadata().getMdList()) {
                builder.append(md.getName()).append(" - ")
                        .append(md.getVal()).append("\n");
            }
            metadata = builder.toString();
        }
        String message = metadata + notifications.getBody();
        Intent dismissIntent = new Intent(context, NotificationDismissReceiver.class);
        dismissIntent.putExtra("notification_id", notificationId);
        if (notifications.getUrl() != null) {
            // The OK URL, when present, travels with the dismiss broadcast under notification_url.
            dismissIntent.putExtra("notification_url", notifications.getUrl().getOk());
        }
        PendingIntent pendingDismissIntent = PendingIntent.getBroadcast(context, notificationId, dismissIntent, PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setDeleteIntent(pendingDismissIntent);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        mBuilder.setSmallIcon(R.drawable.ic_notification);
        mBuilder.setColor(ContextCompat.getColor(context, R.color.errorText));
        mBuilder.setDefaults(Color.WHITE);
        mBuilder.setAutoCancel(true);
        // The timeout element is read as whole seconds, so "45" becomes 45000 ms. A missing or
        // non-numeric value makes parseLong throw.
        mBuilder.setTimeoutAfter(TimeUnit.SECONDS.toMillis(Long.parseLong(notifications.getTimeout())));
        mBuilder.setPriority(Notification.PRIORITY_MAX);
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle().bigText(message);
        mBuilder.setStyle(bigStyle);
        if (GeneralUtils.isTablet(context)) {
            mBuilder.setFullScreenIntent(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE), true);
            RemoteViews notificationView;
            notificationView = new RemoteViews(context.getPackageName(), R.layout.item_custom_notification);
            notificationView.setTextViewText(R.id.title, title);
            notificationView.setTextViewText(R.id.message, message);
            mBuilder.setCustomContentView(notificationView);
        }
        // Unlike the maintenance notification, this button uses the dismiss label, and no large
        // icon or logo is set.
        mBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, context.getString(R.string.dismiss), pendingDismissIntent);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "com.example.sase.WebSocket";
            NotificationChannel channel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(message);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(channel);
            }
            mBuilder.setChannelId(channelId);
        }
        if (mNotificationManager != null) {
            mNotificationManager.notify(notificationId, mBuilder.build());
        }
    }


    private void startReauth(String message) {
        AppLogger.debug(TAG, "Reauth process started");
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context rather than from an activity.
        Intent service = new Intent(SaseApplication.getAppContext(), WebSocketReAuthenticationActivity.class);
        service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The activity receives the enterprise name and the server's reauth message as extras.
        service.putExtra("enterpriseName", connectionInfo.getEnterpriseName());
        service.putExtra("websocket_reauth_reason", message);
        SaseApplication.getAppContext().startActivity(service);
    }

    public void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Receives the failures that connect and handleServerMessage report instead of throwing.
     */
    public interface ErrorListener {
        void onFailure(Throwable t);
    }
}
