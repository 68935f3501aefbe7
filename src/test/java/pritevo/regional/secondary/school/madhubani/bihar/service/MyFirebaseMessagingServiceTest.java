/*
 * Checks that the manifest registers the messaging service for Firebase messaging events. It also
 * checks that each message with a title and body posts one notification. Tapping that notification
 * opens WebViewActivity on the portal page named by the title, for the LoginId saved in
 * FCM_STUD_LOGIN. An empty message posts nothing.
 */
package pritevo.regional.secondary.school.madhubani.bihar.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import pritevo.regional.secondary.school.madhubani.bihar.R;
import pritevo.regional.secondary.school.madhubani.bihar.activity.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void eachMessagePostsNotificationOpeningItsTopicPage() {
        Context context = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        // Resolves the messaging event within this package; the first matching service must be
        // this one.
        assertEquals(MyFirebaseMessagingService.class.getName(),
                context.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name);
        // Seeds the LoginId as a login would, so every page URL should end with 9002.
        context.getSharedPreferences("FCM_STUD_LOGIN", Context.MODE_PRIVATE).edit().putString("loginid", "9002").commit();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

        service.onMessageReceived(message("mwhomework", "New homework"));
        service.onMessageReceived(message("mwfees", "Fees are due"));
        // This message has an empty bundle; the count of two below shows it posted nothing.
        service.onMessageReceived(new RemoteMessage(new Bundle()));

        List<Notification> notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, notifications.size());
        for (Notification notification : notifications) {
            String topic = notification.extras.getString(Notification.EXTRA_TITLE);
            // The expected text is picked by title, so the order the notifications come back in
            // does not matter.
            assertEquals(topic.equals("mwfees") ? "Fees are due" : "New homework", notification.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(R.drawable.monogram, notification.getSmallIcon().getResId());
            Intent page = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            // The title is used as the page name inside the URL.
            assertEquals("https://portal.example/mw/user/" + topic + "?LoginId=9002", page.getStringExtra("URL"));
        }
        // The LoginId must not show up in any log line.
        assertFalse(ShadowLog.getLogs().toString().contains("9002"));
    }

    private static RemoteMessage message(String topic, String body) {
        // Builds the message from a raw bundle, with the topic under the notification title key
        // and the text under the body key.
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", topic);
        bundle.putString("gcm.n.body", body);
        return new RemoteMessage(bundle);
    }
}
