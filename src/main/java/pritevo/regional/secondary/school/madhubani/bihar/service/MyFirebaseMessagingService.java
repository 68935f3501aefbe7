/*
 * Turns incoming Firebase messages that carry a notification payload into system notifications.
 * Tapping a notification opens WebViewActivity on a page whose path is the message title plus the
 * stored login id. A single counter, seeded from the clock, supplies both the PendingIntent
 * request code and the notification id. The counter advances after each notification, so messages
 * show side by side instead of replacing one another.
 */
package pritevo.regional.secondary.school.madhubani.bihar.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import pritevo.regional.secondary.school.madhubani.bihar.R;
import pritevo.regional.secondary.school.madhubani.bihar.activity.WebViewActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    PendingIntent pendingintent;
    NotificationManager mNotifyManager;
    NotificationCompat.Builder mBuilder;
    /**
     * The cast keeps only the low 32 bits of the millisecond clock, so the start value may be
     * negative; any int is a valid id.
     */
    private int uniqueId = (int) System.currentTimeMillis();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Data-only messages have no notification part and produce nothing here.
        if (remoteMessage.getNotification() != null) {
            showNotification(remoteMessage.getNotification().getBody(),remoteMessage.getNotification().getTitle());
        }
    }

    private void showNotification(String messageBody, String topic) {
        Intent intent = new Intent(this, WebViewActivity.class);
        SharedPreferences loginPreferences = getSharedPreferences("FCM_STUD_LOGIN", MODE_PRIVATE);
        // Returns "" when no login has been stored, which yields a URL ending in "?LoginId=".
        String loginId = loginPreferences.getString("loginid","");
        Log.d("FirebaseService", "https://portal.example/mw/user/"+topic);
        intent.putExtra("URL", "https://portal.example/mw/user/"+topic+"?LoginId="+loginId);
        intent.putExtra("TITLE", topic);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NEW_TASK is required to start an activity from a service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A distinct request code per notification stops the system from reusing an earlier
        // PendingIntent with old extras; FLAG_ONE_SHOT lets each intent fire once.
        pendingintent = PendingIntent.getActivity(this, uniqueId, intent, PendingIntent.FLAG_ONE_SHOT);
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(topic)
                .setContentText(messageBody)
                .setColor(getResources().getColor(R.color.gray))
                .setSmallIcon(R.drawable.monogram)
                .setColor(getResources().getColor(R.color.colorPrimaryDark))
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(pendingintent)
                .setAutoCancel(true);
        // Incrementing after use gives the next message a new id, so this notification is not
        // overwritten.
        mNotifyManager.notify(uniqueId++, mBuilder.build());

    }
}
