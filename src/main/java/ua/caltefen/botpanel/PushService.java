/*
 * Receives FCM callbacks: a token rotation is passed to Push.onNewToken, and each message becomes
 * a notification on the Push channel. Title and body come from data fields, falling back to the
 * notification part; a message without a title is dropped. Tapping opens HomeActivity with an
 * optional url extra, and any failure is reported.
 */
package ua.caltefen.botpanel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Показує FCM-повідомлення у системному треї; заголовок і текст беруться з data-полів
 * або, якщо їх немає, з notification-частини.
 */
public class PushService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        // register runs synchronously on this callback's thread, including its network request.
        Push.onNewToken(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        try {
            Map<String, String> data = msg.getData();
            String title = data.get("title"), body = data.get("body");
            // The fallback replaces the body too, so a data body is discarded when the data title
            // is missing.
            if (title == null && msg.getNotification() != null) {
                title = msg.getNotification().getTitle();
                body = msg.getNotification().getBody();
            }
            if (title == null) return;
            String url = data.get("url"), tag = data.get("tag") != null ? data.get("tag") : "chat";
            Push.ensureChannel(this);
            Intent intent = new Intent(this, HomeActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (url != null) intent.putExtra("url", url);
            // The request code comes from the tag's hash, so each tag gets its own PendingIntent,
            // and FLAG_UPDATE_CURRENT refreshes the url extra when a tag repeats.
            PendingIntent pi = PendingIntent.getActivity(this, tag.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification n = new Notification.Builder(this, Push.CHANNEL)
                .setSmallIcon(R.drawable.ic_stat)
                .setColor(0xFF006230)
                .setContentTitle(title)
                .setContentText(body == null ? "" : body)
                .setStyle(new Notification.BigTextStyle().bigText(body == null ? "" : body))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .build();
            NotificationManager nm = getSystemService(NotificationManager.class);
            // Tag plus id 1 identifies the notification, so two messages tagged "chat" leave one
            // entry showing the newer text.
            if (nm != null) nm.notify(tag, 1, n);
        } catch (Throwable t) {
            // помилку показу репортимо
            Report.send(getApplicationContext(), "push-show", Report.stack(t), "");
        }
    }
}
