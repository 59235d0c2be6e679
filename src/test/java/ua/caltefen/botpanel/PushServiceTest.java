/*
 * Checks how PushService turns an incoming message into a notification: which fields fill the
 * title, text, tag and tap target, and when nothing is posted at all.
 */
package ua.caltefen.botpanel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    /**
     * Each test gets its own service through a new test instance, and nm reads back what that
     * service posted.
     */
    private final PushService service = Robolectric.buildService(PushService.class).create().get();
    private final ShadowNotificationManager nm =
        shadowOf(service.getSystemService(NotificationManager.class));

    @Test
    public void showsTheMessageOnChatsAndItsTapOpensTheUrl() {
        service.onMessageReceived(new RemoteMessage(
            Map.of("title", "Олена", "body", "Добрий день", "tag", "c42", "url", "https://panel.example/c/42"),
            "ignored", "ignored"));
        // Looked up by the data's tag with id 1, showing that the data tag becomes the
        // notification tag.
        Notification n = nm.getNotification("c42", 1);
        assertEquals(Push.CHANNEL, n.getChannelId());
        assertEquals("Олена", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Добрий день", n.extras.getString(Notification.EXTRA_TEXT));
        // The intent saved inside the PendingIntent shows that a tap opens HomeActivity with the
        // message url as the url extra that HomeActivity loads.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://panel.example/c/42", tap.getStringExtra("url"));
    }

    @Test
    public void usesTheNotificationPartWhenDataHasNoTitleAndShowsNothingWithoutTitle() {
        // Data has a body but no title, so both the title and the text come from the notification
        // part and the data body is ignored; with no tag the notification is expected under chat.
        service.onMessageReceived(new RemoteMessage(Map.of("body", "з data"), "Новий чат", "з notification"));
        Notification n = nm.getNotification("chat", 1);
        assertEquals("Новий чат", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("з notification", n.extras.getString(Notification.EXTRA_TEXT));

        // Neither data nor a notification part carries a title, so nothing is posted and the count
        // stays at the one from the first message.
        service.onMessageReceived(new RemoteMessage(Map.of("body", "без заголовка", "tag", "t2"), null, null));
        assertEquals(1, nm.size());
    }
}
