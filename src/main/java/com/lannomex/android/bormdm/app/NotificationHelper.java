/*
 * Builds and posts the app's notifications through one NotificationManager, using the Context to
 * resolve strings and to build intents. Each show method calls createCompatBuilder, which on
 * Android 8.0 and later first registers the channel for the requested Channel value and returns a
 * builder bound to it. The show methods then add an icon, a title, a big-text body and, for some
 * of them, a tap PendingIntent, mark the notification auto-cancel and post it through notify.
 * Notifications are keyed by an integer id, so posting again with the same id replaces the earlier
 * one.
 */
package com.lannomex.android.bormdm.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.deskcenter.mobile.R;

public class NotificationHelper {
    /**
     * Resolves title and message resource ids and serves as the Context of every builder and
     * PendingIntent created here.
     */
    private final Context context;
    /**
     * Receives every create-channel, notify and cancel call. It comes from the system service
     * lookup or is passed to the two-argument constructor.
     */
    private final NotificationManager notificationManager;



    /**
     * Selects the channel, category string and importance that createCompatBuilder applies. The
     * show methods here only ever pass DEFAULT.
     */
    public enum Channel {
        DEFAULT, SERVICE, STATUS
    }


    /**
     * Registers a default-importance channel under a fixed id with the localized
     * default_service_name label and returns that id. Creating a channel whose id already exists
     * does not add a second one, so calling this for every notification is allowed. It needs API
     * 26, which createCompatBuilder checks before calling it.
     */
    private String createDefaultChannel() {
        String name = context.getString(R.string.default_service_name);
        NotificationChannel defaultChannel = new NotificationChannel("com.lannomex.android.bormdm.app.default", name,
                NotificationManager.IMPORTANCE_DEFAULT);
        defaultChannel.setLightColor(Color.BLUE);
        defaultChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(defaultChannel);
        return defaultChannel.getId();
    }

    /**
     * Same pattern as createDefaultChannel, but with low importance and its own fixed id.
     */
    private String createServiceChannel() {
        String name = context.getString(R.string.services_service_name);
        NotificationChannel serviceChannel = new NotificationChannel(
                "com.lannomex.android.bormdm.app.service2", name,
                NotificationManager.IMPORTANCE_LOW);
        serviceChannel.setLightColor(Color.BLUE);
        serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(serviceChannel);
        return serviceChannel.getId();
    }

    /**
     * High-importance variant under a separate fixed id and the status_service_name label.
     */
    private String createStatusChannel() {
        String name = context.getString(R.string.status_service_name);
        NotificationChannel serviceChannel = new NotificationChannel("com.lannomex.android.bormdm.app.status", name,
                NotificationManager.IMPORTANCE_HIGH);
        serviceChannel.setLightColor(Color.BLUE);
        serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(serviceChannel);
        return serviceChannel.getId();
    }

    public NotificationHelper(final Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService
                (Context.NOTIFICATION_SERVICE);
    }

    /**
     * Lets the caller supply the NotificationManager directly instead of looking it up from the
     * Context.
     */
    public NotificationHelper(final Context context,
                              final NotificationManager notificationManager) {
        this.context = context;
        this.notificationManager = notificationManager;
    }

    public void cancelNotification(int id) {
        notificationManager.cancel(id);
    }

    /**
     * Cancels a fixed list of ids one by one, including 6, which showDefaultNotification always
     * uses. Cancelling an id with nothing posted has no effect, so the list can name ids that are
     * not currently shown. Any other id stays on screen until cancelNotification is called with
     * it.
     */
    public void cancelNotifications() {
        notificationManager.cancel(6);
        notificationManager.cancel(123123);
        notificationManager.cancel(16);
        notificationManager.cancel(26);
        notificationManager.cancel(36);
        notificationManager.cancel(46);
        notificationManager.cancel(66);
        notificationManager.cancel(76);
        notificationManager.cancel(86);
        notificationManager.cancel(96);
        notificationManager.cancel(106);
        notificationManager.cancel(116);
        notificationManager.cancel(126);
        notificationManager.cancel(136);
        notificationManager.cancel(1);
        notificationManager.cancel(200);
        notificationManager.cancel(201);
        notificationManager.cancel(300);
        notificationManager.cancel(146);
    }

    /**
     * Takes the notification first and the id second, the reverse of NotificationManager.notify.
     */
    public void notify(Notification notification, int id) {
        notificationManager.notify(id, notification);
    }

    /**
     * Returns an unbuilt builder for the caller to finish. On API 26 and later, SERVICE gives the
     * low channel with category "service", and STATUS gives the high channel with "status". Any
     * other value falls to the default channel, keeps the initial category "msg" and records
     * IMPORTANCE_HIGH. Below API 26 channels do not exist, so the builder is made without a
     * channel id and no category or priority is set.
     */
    public NotificationCompat.Builder createCompatBuilder(final Channel channel) {
        final NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId;
            String group = "msg";
            int channelImportance;
            switch (channel) {
                case SERVICE:
                    channelId = createServiceChannel();
                    channelImportance = NotificationManager.IMPORTANCE_LOW;
                    group = "service";
                    break;
                case STATUS:
                    channelId = createStatusChannel();
                    channelImportance = NotificationManager.IMPORTANCE_HIGH;
                    group = "status";
                    break;

                default:
                    channelId = createDefaultChannel();
                    channelImportance = NotificationManager.IMPORTANCE_HIGH;
            }
            builder = new NotificationCompat.Builder(context, channelId);
            builder.setCategory(group);
            builder.setPriority(channelImportance);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        return builder;
    }

    /**
     * Posts a notification with no tap action under the caller's id. The message is set both as
     * the collapsed text and as BigTextStyle, so long text can be expanded.
     */
    public void showNotification(int notificationId, String title,
                                 String message, int smallIcon) {

        final Notification n = createCompatBuilder(Channel.DEFAULT)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .build();
        // ORing FLAG_AUTO_CANCEL into the built notification removes it when the user taps it. The
        // same step is repeated in every show method.
        n.flags = n.flags | Notification.FLAG_AUTO_CANCEL;
        notify(n, notificationId);
    }

    /**
     * Resolves the title and message from string resources and always posts under id 6. Each call
     * therefore replaces the previous default notification, and cancelNotifications clears it.
     */
    public void showDefaultNotification(int titleId, int messageId, int resource) {
        String title = context.getString(titleId);
        String message = context.getString(messageId);
        final Notification n = createCompatBuilder(Channel.DEFAULT)
                .setSmallIcon(resource)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .build();
        n.flags = n.flags | Notification.FLAG_AUTO_CANCEL;
        notify(n, 6);
    }

    public void showClassNotificationFromResources(Class<?> aClass, int notificationId,
                                                   int titleId,
                                                   int messageId, int resource) {
        // An explicit intent for the given class, so a tap opens that activity. CLEAR_TOP drops
        // activities above an existing instance, and NEW_TASK lets it start outside a caller's
        // task.
        Intent i = new Intent(context, aClass);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent whose intent
        // matches this one before creating a new one. As a result, only the newest notification
        // for the same activity keeps a working tap target.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        String title = context.getString(titleId);
        String message = context.getString(messageId);
        final Notification n = createCompatBuilder(Channel.DEFAULT)
                .setSmallIcon(resource)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setContentIntent(contentIntent)
                .build();
        n.flags = n.flags | Notification.FLAG_AUTO_CANCEL;
        notify(n, notificationId);
    }

    /**
     * Same as showClassNotificationFromResources, except the message is passed as text while the
     * title still comes from a resource id.
     */
    public void showClassNotificationWithText(Class<?> aClass, int notificationId, int titleId, String message, int resource) {
        Intent i = new Intent(context, aClass);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        String title = context.getString(titleId);
        final Notification n = createCompatBuilder(Channel.DEFAULT)
                .setSmallIcon(resource)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setContentIntent(contentIntent)
                .build();
        n.flags = n.flags | Notification.FLAG_AUTO_CANCEL;
        notify(n, notificationId);
    }

    /**
     * Wraps an intent built by the caller. Unlike the other tap methods, it creates the
     * PendingIntent immutable, so the system cannot fill extra data into the intent when it fires.
     */
    public void showActivityNotificationFromResources(Intent intent,
                                                      int notificationId,
                                                      int titleId, int messageId,
                                                      int resource) {
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = context.getString(titleId);
        String message = context.getString(messageId);
        final Notification n = createCompatBuilder(Channel.DEFAULT)
                .setSmallIcon(resource)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setContentIntent(contentIntent)
                .build();
        n.flags = n.flags | Notification.FLAG_AUTO_CANCEL;
        notify(n, notificationId);
    }

    /**
     * Uses the caller's intent with a resource title and a literal message; the PendingIntent here
     * is mutable.
     */
    public void showActivityNotificationWithText(Intent intent,
                                                 int notificationId,
                                                 int titleId,
                                                 String message,
                                                 int resource) {
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        String title = context.getString(titleId);
        final Notification n = createCompatBuilder(Channel.DEFAULT)
                .setSmallIcon(resource)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setContentIntent(contentIntent)
                .build();
        n.flags = n.flags | Notification.FLAG_AUTO_CANCEL;
        notify(n, notificationId);
    }

    /**
     * Same as showActivityNotificationWithText, except the title is also literal, so no resource
     * is looked up.
     */
    public void showActivityNotificationWithStrings(Intent intent,
                                                    int notificationId,
                                                    String title,
                                                    String message,
                                                    int resource) {
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        final Notification n = createCompatBuilder(Channel.DEFAULT)
                .setSmallIcon(resource)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setContentIntent(contentIntent)
                .build();
        n.flags = n.flags | Notification.FLAG_AUTO_CANCEL;
        notify(n, notificationId);
    }
}
