/*
 * Sends crash and error reports to the server. install sets a default uncaught-exception handler
 * that writes "crash\n" plus the stack trace to the "report" preferences, then passes the error on
 * to the previous handler. sendPending later splits that value into kind and text and deletes it
 * only after the server answers 200. send posts the form fields through Api.postTo and returns
 * false on any error, and sendAsync runs it on a new thread.
 */
package ua.caltefen.botpanel;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Репорти збоїв і помилок сповіщень на сервер. Збій записується у SharedPreferences у момент падіння
 * і надсилається пізніше через sendPending; мережеві помилки лише логуються.
 */
final class Report {
    private static final String URL_PATH = "/app/report";
    private static final String PENDING = "pending_report";

    private Report() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("report", Context.MODE_PRIVATE);
    }

    /** ставить перехоплювач необроблених помилок; попередній викликається далі */
    static void install(Context c) {
        Context app = c.getApplicationContext();
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // Prevents a second call from wrapping our handler in another, which would write the crash
        // twice.
        if (prev instanceof Handler) return; // вже встановлено
        Thread.setDefaultUncaughtExceptionHandler(new Handler(app, prev));
    }

    /** відправити збій, збережений при попередньому аварійному завершенні */
    static void sendPending(Context c) {
        String pending = prefs(c).getString(PENDING, "");
        if (pending.isEmpty()) return;
        // Example: "crash\nTrace…" gives kind "crash" and text "Trace…". With no newline, or one
        // at index 0, kind defaults to "crash" and the whole value is sent as text.
        int nl = pending.indexOf('\n');
        String kind = nl > 0 ? pending.substring(0, nl) : "crash";
        String text = nl > 0 ? pending.substring(nl + 1) : pending;
        // On failure the value stays stored, so a later call retries.
        if (send(c, kind, text, "")) prefs(c).edit().remove(PENDING).apply();
    }

    /** надіслати репорт; true, якщо сервер відповів 200 */
    static boolean send(Context c, String kind, String text, String url) {
        try {
            java.util.Map<String, String> fields = new java.util.LinkedHashMap<>();
            fields.put("app", "0.9.0");
            fields.put("device", Api.device());
            fields.put("kind", kind);
            fields.put("url", url == null ? "" : url);
            // The text is cut to its first 7000 characters.
            fields.put("text", text.length() > 7000 ? text.substring(0, 7000) : text);
            JSONObject res = Api.postTo("https://panel.example/api/v1/app/report", null, fields);
            // optInt yields 0 when "_code" is absent, which counts as not sent.
            return res.optInt("_code") == 200;
        } catch (Exception e) {
            android.util.Log.w("BOTpanel", "report not sent: " + e);
            return false;
        }
    }

    /** те саме у фоновому потоці */
    static void sendAsync(Context c, String kind, String text, String url) {
        Context app = c.getApplicationContext();
        new Thread(() -> send(app, kind, text, url)).start();
    }

    static String stack(Throwable t) {
        java.io.StringWriter sw = new java.io.StringWriter();
        t.printStackTrace(new java.io.PrintWriter(sw));
        return sw.toString();
    }

    private static final class Handler implements Thread.UncaughtExceptionHandler {
        private final Context app;
        private final Thread.UncaughtExceptionHandler prev;

        Handler(Context app, Thread.UncaughtExceptionHandler prev) {
            this.app = app;
            this.prev = prev;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // A failed write is ignored so the previous handler still runs.
            try {
                // commit, а не apply: процес жити далі не буде
                prefs(app).edit().putString(PENDING, "crash\n" + stack(e)).commit();
            } catch (Throwable ignore) {
            }
            // The previous handler still receives the crash, so its normal handling continues.
            if (prev != null) prev.uncaughtException(t, e);
        }
    }
}
