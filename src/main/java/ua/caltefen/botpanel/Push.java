/*
 * Manages the notification channel, the notification permission and the FCM token's registration
 * with the server, keyed to the WebView login session. onLoggedIn creates the channel, asks for
 * the permission once on API 33+, reads the session cookies and, if there are any, fetches the
 * token asynchronously and registers it on a new thread. onNewToken registers a rotated token the
 * same way. register skips the POST when a token-plus-cookies signature is unchanged and the last
 * success was under 24 hours ago. State is shared through the "push" preferences keys asked,
 * token, sig and at, and onLoggedOut clears token and sig before unregistering in the background.
 */
package ua.caltefen.botpanel;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Push через Firebase Cloud Messaging: Android отримує FCM-токен і реєструє його на сервері.
 */
final class Push {
    /**
     * Channel id shared with PushService; ensureChannel looks the channel up by this id, so a new
     * value creates a separate channel.
     */
    static final String CHANNEL = "chats";
    /** код запиту POST_NOTIFICATIONS */
    static final int REQ_NOTIFY = 11;

    /**
     * register sends the session cookies to this endpoint with redirects disabled.
     */
    private static final String REGISTER_URL = "https://panel.example/user/app-push/register";
    private static final String UNREGISTER_URL = "https://panel.example/api/v1/app/push-unregister";

    private Push() {}

    /**
     * Every persisted push value lives in this private file: "asked", "token", "sig" and "at".
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("push", Context.MODE_PRIVATE);
    }

    /**
     * Idempotent: it returns early when the manager is unavailable or the channel already exists,
     * so it can be called before every notification.
     */
    static void ensureChannel(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        if (nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL, "Нові чати",
            NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Клієнт почав нову розмову або пише, поки бот на паузі");
        nm.createNotificationChannel(ch);
    }

    /** викликається після входу */
    static void onLoggedIn(Activity a) {
        ensureChannel(a);
        // The "asked" flag is written before the request, so the permission dialog is shown at
        // most once while these preferences persist, even if the user dismisses it.
        if (Build.VERSION.SDK_INT >= 33
            && a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // спитати один раз
            if (!prefs(a).getBoolean("asked", false)) {
                prefs(a).edit().putBoolean("asked", true).apply();
                a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFY);
            }
        }
        // cookie сесії потрібні для реєстрації токена
        String cookies = CookieManager.getInstance().getCookie("https://panel.example");
        // Without session cookies the server cannot link the token to an account, so registration
        // waits; onNewToken applies the same rule.
        if (cookies == null || cookies.isEmpty()) return;
        // The application context is captured so the async callback and the thread do not hold the
        // Activity.
        Context ctx = a.getApplicationContext();
        try {
            // A failed or null token result is dropped silently; the catch covers only exceptions
            // thrown synchronously while requesting the token.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful() || task.getResult() == null) return;
                String token = task.getResult();
                // мережа не в головному потоці
                new Thread(() -> register(ctx, token, cookies)).start();
            });
        } catch (Throwable t) {
            // помилку FCM репортимо
            Report.sendAsync(ctx, "push-token", Report.stack(t), "");
        }
    }

    /** знімає реєстрацію токена на сервері */
    static void onLoggedOut(Context c) {
        // An empty value means no registration has succeeded, so there is nothing to unregister.
        String token = prefs(c).getString("token", "");
        if (token.isEmpty()) return;
        // Token and sig are removed before the network call, so a failed unregister is not
        // retried, and the next register always posts because the stored signature is gone.
        prefs(c).edit().remove("token").remove("sig").apply();
        Context ctx = c.getApplicationContext();
        new Thread(() -> {
            try {
                java.util.Map<String, String> fields = new java.util.LinkedHashMap<>();
                fields.put("token", token);
                // Best-effort call; any exception is swallowed.
                Api.postTo(UNREGISTER_URL, null, fields);
            } catch (Exception ignore) {
            }
        }).start();
    }

    /**
     * Runs register on the caller's thread; any throwable from the cookie read counts as no
     * cookies.
     */
    static void onNewToken(Context c, String token) {
        String cookies = null;
        try {
            cookies = CookieManager.getInstance().getCookie("https://panel.example");
        } catch (Throwable ignore) {
        }
        if (cookies == null || cookies.isEmpty()) return; // ще не увійшли — зареєструється після входу
        register(c, token, cookies);
    }

    private static void register(Context c, String token, String cookies) {
        // підпис: токен + cookie сесії без csrf та аналітики;
        // повторна реєстрація при зміні підпису або раз на 24 год
        StringBuilder sigIn = new StringBuilder(token);
        // Example: token "T" with cookies "sid=a; csrftoken=b; _ga=c" gives "T|sid=a". Changes to
        // the excluded cookies then do not force a re-registration.
        for (String part : cookies.split(";")) {
            String name = part.trim();
            int eq = name.indexOf('=');
            if (eq >= 0) name = name.substring(0, eq);
            // The lowercased cookie name is matched by substring, so any name containing one of
            // these fragments is left out.
            if (!name.toLowerCase().matches(".*(csrf|_ga|_gid|_fbp|_ym).*"))
                sigIn.append('|').append(part.trim());
        }
        // The hash is only compared for equality with the stored one to detect a change.
        String sig = Integer.toHexString(sigIn.toString().hashCode());
        // Example: same signature and a success 23 hours ago returns here; after 25 hours the POST
        // is repeated. "at" defaults to 0, which never blocks a first call.
        long last = prefs(c).getLong("at", 0);
        if (sig.equals(prefs(c).getString("sig", ""))
            && System.currentTimeMillis() - last < 24L * 3600 * 1000) return;

        HttpURLConnection http = null;
        try {
            String body = "token=" + java.net.URLEncoder.encode(token, "UTF-8")
                + "&device=" + java.net.URLEncoder.encode(Api.device(), "UTF-8")
                + "&app=" + java.net.URLEncoder.encode("0.9.0", "UTF-8");
            http = (HttpURLConnection) new URL(REGISTER_URL).openConnection();
            http.setConnectTimeout(15000);
            http.setReadTimeout(20000);
            // With redirects off, a 3xx comes back as the response code and is treated like any
            // other non-200.
            http.setInstanceFollowRedirects(false);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Cookie", cookies);
            http.setRequestProperty("X-BOTpanel-App", "1");
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            http.setRequestProperty("User-Agent", "BOTpanel-Android/0.9.0");
            try (OutputStream os = http.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Only 200 saves token, sig and time; other codes leave sig unsaved, so the next call
            // posts again. 5xx is also reported synchronously on this thread.
            int code = http.getResponseCode();
            if (code == 200) {
                prefs(c).edit().putString("token", token).putString("sig", sig)
                    .putLong("at", System.currentTimeMillis()).apply();
            } else if (code >= 500) {
                // репортимо лише 5xx
                Report.send(c, "push-register", "HTTP " + code, REGISTER_URL);
            }
        } catch (Exception ignore) {
            // токен зберігаємо лише після 200
        } finally {
            // Runs on both success and failure paths.
            if (http != null) http.disconnect();
        }
    }

    /** чи дозволені сповіщення */
    static boolean enabled(Context c) {
        // Missing API 33+ permission means disabled; otherwise the user's app-level setting
        // decides, and a missing manager counts as enabled.
        if (Build.VERSION.SDK_INT >= 33
            && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        return nm == null || nm.areNotificationsEnabled();
    }
}
