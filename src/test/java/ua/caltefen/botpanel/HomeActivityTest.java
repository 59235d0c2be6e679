/*
 * Robolectric tests for HomeActivity, plus helpers that the push and report tests reuse. start
 * runs the activity through its lifecycle and returns its WebView, launcher gives the app's launch
 * intent, and openPanel plays a finished page load so the login check runs. Panel.start before
 * each test clears what the local panel recorded.
 */
package ua.caltefen.botpanel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import panel.example.Panel;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Before
    public void panelUp() throws Exception {
        Panel.start();
    }

    static WebView start(Intent intent) {
        // setup drives create, start and resume; the WebView is the content view's only child
        // because onCreate passes it to setContentView.
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** starts the app and plays the panel page's load */
    static void openPanel() {
        WebView web = start(launcher());
        // Robolectric loads no real pages, so onPageFinished is called by hand on the client the
        // activity installed.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://panel.example");
    }

    static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("ua.caltefen.botpanel");
    }

    @Test
    public void launcherOpensThePanelOrTheNotificationsUrl() {
        WebView web = start(launcher());
        assertEquals("https://panel.example", shadowOf(web).getLastLoadedUrl());
        assertEquals(true, web.getSettings().getJavaScriptEnabled());

        // A url extra replaces the default address, as a notification tap would.
        web = start(launcher().putExtra("url", "https://panel.example/chats/7"));
        assertEquals("https://panel.example/chats/7", shadowOf(web).getLastLoadedUrl());
    }
}
