package ua.caltefen.botpanel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    static WebView start(Intent intent) {
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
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

        web = start(launcher().putExtra("url", "https://panel.example/chats/7"));
        assertEquals("https://panel.example/chats/7", shadowOf(web).getLastLoadedUrl());
    }
}
