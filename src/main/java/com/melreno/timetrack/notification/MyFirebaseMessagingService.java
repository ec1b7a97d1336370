/*
 * Turns incoming Firebase data messages into system notifications that open NotificationActivity.
 * onMessageReceived reads the "message" value from the data payload and passes it to
 * displayCustomNotificationForOrders, which builds the notification one of two ways depending on
 * the API level. The notification manager and, on Android O and later, the channel are created
 * lazily and kept in fields. Later messages handled by the same service instance reuse them.
 */
package com.melreno.timetrack.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melreno.timetrack.R;
import com.melreno.timetrack.ui.NotificationActivity;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("Registered") public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    private NotificationManager mNotificationManager;
    private NotificationChannel mChannel;

    @Override public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Messages without a data payload are ignored. A payload lacking a "message" key throws
        // JSONException, which is printed, and no notification is shown.
        if (remoteMessage.getData().size() > 0) {
            try {
                JSONObject data = new JSONObject(remoteMessage.getData());
                String message = data.getString("message");
                displayCustomNotificationForOrders(message);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @SuppressLint("NewApi")
    private void displayCustomNotificationForOrders(String message) {
        Intent notificationIntent;
        PendingIntent intentLog;
        Uri soundUri;
        if (mNotificationManager == null) {
            mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationIntent = new Intent(this, NotificationActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The channel with id "0" is created only once per service instance, so its name and
            // description come from the first message shown, and later messages reuse it.
            if (mChannel == null) {
                mChannel = new NotificationChannel(String.valueOf(0), message, NotificationManager.IMPORTANCE_HIGH);
                mChannel.setDescription(message);
                mChannel.enableVibration(true);
                mNotificationManager.createNotificationChannel(mChannel);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, String.valueOf(0));
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 1251 with FLAG_ONE_SHOT gives a pending intent that can be sent only
            // once.
            intentLog = PendingIntent.getActivity(this, 1251, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
            builder.setContentTitle("Time Track").setSmallIcon(getNotificationIcon()).setContentText(message)
                    .setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.appicon))
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL).setContentIntent(intentLog)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            Notification notification = builder.build();
            // Notification id 0 means each new notification on this path replaces the previous one
            // instead of stacking.
            mNotificationManager.notify(0 , notification);
        } else {
            notificationIntent = new Intent(this, NotificationActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentLog = PendingIntent.getActivity(this, 1251, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
            soundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Before O there are no channels, so the builder is created without a channel id, and
            // sound, colour and expanded BigTextStyle text are set on the notification itself. It
            // is posted under id 1251, so here too a new message replaces the previous one.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setContentTitle("Time Track").setContentText(message).setAutoCancel(true).setColor(ContextCompat.getColor(getBaseContext(), R.color.colorPrimary)).setSound(soundUri).setSmallIcon(getNotificationIcon()).setContentIntent(intentLog).setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle("Time Track").bigText(message));
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(1251, builder.build());
        }
    }

    /**
     * Returns the app icon on every API level, because the version check has an empty body.
     */
    private int getNotificationIcon() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

        }
        return R.drawable.appicon;
    }
}
