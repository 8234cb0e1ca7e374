/*
 * Handles incoming Firebase Cloud Messaging messages on two independent paths. A data payload with
 * key join_circle and a non-empty cid goes to the foreground MainActivity, which stores the circle
 * id and reloads its circles. A notification payload is shown through FCMNotification. A message
 * carrying both kinds of payload takes both paths, data first.
 */
package com.dornezo.familylocator.service;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.dornezo.familylocator.App;
import com.dornezo.familylocator.activity.MainActivity;
import com.dornezo.familylocator.component.notification.FCMNotification;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private final String logTag = "firebase";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(logTag, "From: " + remoteMessage.getFrom());
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.e(logTag, "Message data payload: " + remoteMessage.getData());
            Map<String, String> data = remoteMessage.getData();
            if ("join_circle".equals(data.get("key")) && !TextUtils.isEmpty(data.get("cid"))) {
                Activity currentActivity = App.getInstance().getCurrentActivity();
                // Only a MainActivity that is current and not finishing gets the circle id. If
                // another screen is current, or there is no current activity, the data message has
                // no effect.
                if (currentActivity != null && !currentActivity.isFinishing() && currentActivity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) currentActivity;
                    mainActivity.setPushCircleId(data.get("cid"));
                    mainActivity.refreshCircles();
                }
            }
        }

        if (remoteMessage.getNotification() != null) {
            Log.e(logTag, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            FCMNotification.showRemoteMessage(getApplicationContext(), remoteMessage);
        }

    }
}
