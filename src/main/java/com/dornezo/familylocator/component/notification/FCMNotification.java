/*
 * Turns an incoming Firebase Cloud Messaging message that carries a notification payload into a
 * system notification. Tapping it relaunches SplashActivity in a fresh task, with the message's
 * data pairs as string extras. showRemoteMessage builds the launch Intent, buildNotification wraps
 * it in a PendingIntent and assembles the notification, and postNotification hands it to the
 * NotificationManager. The static notificationId counter is shared by the last two:
 * buildNotification reads it as the request code before postNotification uses and increments it,
 * so they must run in that order.
 */
package com.dornezo.familylocator.component.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dornezo.familylocator.App;
import com.dornezo.familylocator.R;
import com.dornezo.familylocator.activity.SplashActivity;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FCMNotification {

    /**
     * Channel id and name are read from resources once, when the class first loads, so
     * App.getInstance() must already be usable at that point.
     */
    private static final String channelId = App.getInstance().getString(R.string.default_notification_channel_id);
    private static final String channelName = App.getInstance().getString(R.string.default_notification_channel_name);
    private static final Uri defaultSoundUri = RingtoneManager
            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    /**
     * Grows by one per posted notification (0, 1, 2, ...), so each new notification gets a fresh
     * id and does not replace an earlier one still on screen.
     */
    private static int notificationId = 0;

    public static void showRemoteMessage(Context context, RemoteMessage message){
        RemoteMessage.Notification notification = message.getNotification();
        // Data-only messages, which have no notification block, show nothing here.
        if(notification == null){
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, SplashActivity.class);
        // NEW_TASK is required to start an activity from outside an activity, and CLEAR_TASK drops
        // any existing task so the app restarts from the splash screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Map<String, String> map = message.getData();
        // Each data pair becomes a string extra under the same key, e.g. {type=checkin, name=...},
        // which is the shape StartDataHandler.handleBundle reads back by key.
        if(map != null && map.size() > 0){
            Log.e("firebase", map.toString());
            Bundle bundle = new Bundle();
            for(Map.Entry<String, String> entry: map.entrySet()){
                bundle.putString(entry.getKey(), entry.getValue());
            }
            intent.putExtras(bundle);
        }
        postNotification(context, buildNotification(context, notification, intent));
    }

    private static void postNotification(Context context, Notification notification){
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(manager != null){
            // Posts under the current id, then increments it for the next call. If the system
            // service is unavailable, nothing is shown.
            manager.notify(notificationId++, notification);
        }
    }

    private static Notification buildNotification(Context context, RemoteMessage.Notification notification, Intent intent){
        // The request code is the id that postNotification gives this notification, so each
        // notification keeps its own PendingIntent and opens with its own message's data.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The title falls back to the app name when the message has none, and auto-cancel removes
        // the notification once it is tapped.
        Notification builtNotification =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.ic_stat_ic_notification)
                        .setColor(context.getResources().getColor(R.color.colorAccent))
                        .setContentTitle(notification.getTitle() != null
                                ? notification.getTitle()
                                : context.getString(R.string.app_name))
                        .setContentText(notification.getBody())
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not reset its importance, so
            // repeating this per notification is harmless. On Oreo and later, a notification
            // posted to a channel that does not exist is not shown.
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);
            if(manager != null){
                manager.createNotificationChannel(channel);
            }
        }
        return builtNotification;
    }

}
