/*
 * Shows the panel in a WebView with JavaScript on, opening the intent's url extra when present (as
 * a notification tap sets it) and the panel root otherwise. onCreate installs crash reporting and
 * sends any pending report on a separate thread. After each finished page load it reads the
 * panel's cookies and tells Push whether the user is logged in.
 */
package ua.caltefen.botpanel;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Панель у WebView; відкриває url зі сповіщення, якщо його передано.
 */
public class HomeActivity extends Activity {
    private static final String PANEL = "https://panel.example";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Installed first, so everything after it in onCreate already runs with reporting in
        // place.
        Report.install(this);
        // мережа не в головному потоці
        new Thread(() -> Report.sendPending(getApplicationContext())).start();
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // cookie панелі означають, що сесія є
                String cookies = CookieManager.getInstance().getCookie(PANEL);
                // Any non-empty cookie string for the panel counts as logged in; null or empty
                // counts as logged out, and the check repeats on every page load.
                if (cookies != null && !cookies.isEmpty()) Push.onLoggedIn(HomeActivity.this);
                else Push.onLoggedOut(HomeActivity.this);
            }
        });
        setContentView(web);
        // Null when started from the launcher, which falls back to the panel root.
        String url = getIntent().getStringExtra("url");
        web.loadUrl(url != null ? url : PANEL);
    }
}
