/*
 * Turns incoming push messages that carry a notification payload into a local notification that
 * opens MainActivity, passing along the optional id from the data payload. onMessageReceived
 * filters the message, and showNotification builds the tap intent. It then makes sure the channel
 * exists on Android O and later, plays the default notification sound itself and posts the
 * notification under one fixed id, so each new message replaces the last.
 */
package ru.syvitro.playerforvk.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ru.syvitro.playerforvk.R;
import ru.syvitro.playerforvk.activity.MainActivity;
import ru.syvitro.playerforvk.cons.Constant;

public class FirebaseMessageService extends FirebaseMessagingService {

    private static final String TAG = FirebaseMessageService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Data-only messages have no notification part and are ignored here, so nothing is shown
        // for them.
        if (remoteMessage.getNotification() != null) {
            showNotification(remoteMessage.getData().get("id"), remoteMessage.getNotification().getTitle(),
                    remoteMessage.getNotification().getBody());
        }
    }

    private void showNotification(String id, String messageTitle, String messageBody) {

        Intent intent;
        // Both branches open MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which brings an existing
        // instance forward and drops activities above it; only the "id" extra differs between
        // them.
        if (id != null) {
            Log.e(TAG, "firebase_value not null");
            intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("id", id);
        } else {
            Log.e(TAG, "firebase_value is null");
            intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        // Request code 123 and notification id 123 are fixed, so a newer message replaces the
        // older one, extras included. FLAG_ONE_SHOT lets the intent fire only once.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 123, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        String channelId = Constant.NOTIFICATION_CHANNEL_ID;
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setVibrate(new long[]{500, 500, 500, 500})
                        .setContentIntent(pendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must match the one the notification is posted to
            // Low importance makes the channel silent, so the sound is played by hand below.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(channelId, Constant.NOTIFICATION_CHANNEL_NAME, importance);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
        // getRingtone may fail or give nothing to play; the catch prints the error, and the
        // notification below is still posted.
        try {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(this, alarmSound);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // getSystemService can return null, in which case posting is skipped rather than crashing.
        if (mNotificationManager != null) {
            mNotificationManager.notify(Constant.NOTIFICATION_ID, notificationBuilder.build());
        }
    }
}
