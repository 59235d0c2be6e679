/*
 * Sends form-encoded POST requests to the panel and turns each answer into a JSONObject, and
 * builds the device label that callers send as a form field. postTo builds the body, then sends it
 * with fixed timeouts and headers. It reads the success or error stream depending on the status
 * and stores that status under _code, so a 4xx or 5xx comes back as a value rather than an
 * exception.
 */
package ua.caltefen.botpanel;

import android.os.Build;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP-запити до панелі з тими ж заголовками й таймаутами, що й реєстрація push-токена.
 */
final class Api {
    private Api() {}

    /** виробник, модель і версія Android */
    static String device() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
    }

    /**
     * POST форми в UTF-8; повертає JSON-відповідь (порожню, якщо тіла немає) з HTTP-кодом у "_code".
     */
    static JSONObject postTo(String url, String cookies, Map<String, String> fields) throws Exception {
        StringBuilder body = new StringBuilder();
        // Pairs are joined with & in the map's iteration order, and each key and value is
        // percent-encoded, so a space becomes + and an & inside a value becomes %26.
        for (Map.Entry<String, String> f : fields.entrySet()) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(f.getKey(), "UTF-8")).append('=')
                .append(URLEncoder.encode(f.getValue(), "UTF-8"));
        }
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        try {
            http.setConnectTimeout(15000);
            http.setReadTimeout(20000);
            // Redirects are not followed, so a 3xx comes back as its own code in _code instead of
            // the answer of the page it points to.
            http.setInstanceFollowRedirects(false);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            // A null cookie string leaves the Cookie header out entirely.
            if (cookies != null) http.setRequestProperty("Cookie", cookies);
            http.setRequestProperty("X-BOTpanel-App", "1");
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            http.setRequestProperty("User-Agent", "BOTpanel-Android/0.9.0");
            try (OutputStream os = http.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = http.getResponseCode();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // getInputStream throws for codes of 400 and up, so those read the error stream
            // instead; getErrorStream can be null when there is no body, hence the null check.
            try (InputStream in = code < 400 ? http.getInputStream() : http.getErrorStream()) {
                if (in != null) in.transferTo(answer);
            }
            String text = answer.toString("UTF-8").trim();
            // An empty body gives an empty object, so a bodiless 503 returns just {"_code":503}; a
            // body that is not JSON throws out of postTo.
            JSONObject res = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            // Overwrites any _code key the server itself sent.
            res.put("_code", code);
            return res;
        } finally {
            // Runs on failure too, so a timeout or parse error still releases the connection.
            http.disconnect();
        }
    }
}
