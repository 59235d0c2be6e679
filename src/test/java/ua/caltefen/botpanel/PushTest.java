/*
 * Robolectric tests of how Push registers the push token with the panel according to the WebView's
 * cookies. Each test starts with a cleared local panel and no cookies. The push prefs hold the
 * saved token and a millisecond time under at. The tests cover registration on login and token
 * refresh, unregistration on logout, skipping repeats within a day, a 5xx answer, the one-time
 * permission request and the enabled check.
 */
package ua.caltefen.botpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.function.BooleanSupplier;

import panel.example.Panel;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("push", 0);

    @Before
    public void panelUp() throws Exception {
        Panel.start();
        // Clearing cookies makes every test start logged out; the null callback means nothing
        // waits for the removal to finish.
        CookieManager.getInstance().removeAllCookies(null);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about ten seconds, for work on other threads, then
        // asserts once more so that a timeout fails the test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    private static void login(String cookies) {
        // Sets cookies for the panel address, the same one HomeActivity reads to decide whether
        // the user is logged in.
        CookieManager.getInstance().setCookie("https://panel.example", cookies);
    }

    @Test
    public void afterLoginTheTokenIsRegisteredWithTheSessionAndSaved() throws Exception {
        login("sid=abc");
        HomeActivityTest.openPanel();
        // Registration after the page load can finish after openPanel returns, so the test waits
        // for the saved token before reading what the panel got.
        waitFor(() -> prefs.contains("token"));
        // The panel keys registrations by the Cookie header, so this also checks that the exact
        // cookie string was sent.
        Map<String, String> got = Panel.registered.get("sid=abc");
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), got.get("token"));
        assertEquals(Api.device(), got.get("device"));
        assertEquals("0.9.0", got.get("app"));
        assertEquals(got.get("token"), prefs.getString("token", ""));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(Push.CHANNEL));
    }

    @Test
    public void tokenRefreshRegistersOnlyWhileLoggedIn() {
        PushService service = Robolectric.buildService(PushService.class).create().get();
        // With no cookies, a new token sends nothing to the panel.
        service.onNewToken("t0");
        assertTrue(Panel.requests.isEmpty());
        login("sid=abc");
        service.onNewToken("t1");
        assertEquals("t1", Panel.registered.get("sid=abc").get("token"));
    }

    @Test
    public void logoutUnregistersTheSavedTokenAndDropsIt() throws Exception {
        login("sid=abc");
        Push.onNewToken(app, "t1");
        // Logging out by clearing cookies and loading a page drops the saved token at once, while
        // the panel's unregistration is waited for.
        CookieManager.getInstance().removeAllCookies(null);
        HomeActivityTest.openPanel();
        assertFalse(prefs.contains("token"));
        waitFor(Panel.registered::isEmpty);
    }

    @Test
    public void registrationIsSkippedWithinADayWhileTheSessionPartOfTheCookiesStays() {
        // Walk-through: the first call registers (1 request). Only the non-sid cookies change, so
        // the second call within a day is skipped. Backdating at by 25 hours lets the third call
        // register (2), and a new sid makes the fourth register (3).
        login("sid=a; csrftoken=x");
        Push.onNewToken(app, "t");
        login("csrftoken=y; _ga=2");
        Push.onNewToken(app, "t");
        assertEquals(1, Panel.requests.size());
        // 25 hours is past the one-day window.
        prefs.edit().putLong("at", System.currentTimeMillis() - 25L * 3600 * 1000).apply();
        Push.onNewToken(app, "t");
        login("sid=b");
        Push.onNewToken(app, "t");
        assertEquals(3, Panel.requests.size());
    }

    @Test
    public void a5xxIsReportedAsPushRegisterAndNothingIsSaved() {
        login("sid=a");
        // The 503 applies only to the register request; the report that follows is recorded
        // normally, with kind push-register and text HTTP 503, and no token is saved.
        Panel.answerNext(503);
        Push.onNewToken(app, "t");
        assertEquals("push-register", Panel.reports.get(0).get("kind"));
        assertEquals("HTTP 503", Panel.reports.get(0).get("text"));
        assertFalse(prefs.contains("token"));
    }

    @Test
    public void thePermissionIsAskedOnce() {
        // Robolectric grants no permission by default, so the first login asks for it; the second
        // activity is not asked again, so the fact that it was asked outlives the activity.
        HomeActivity first = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Push.onLoggedIn(first);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
        HomeActivity second = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Push.onLoggedIn(second);
        assertNull(shadowOf(second).getLastRequestedPermission());
    }

    @Test
    public void enabledNeedsThePermissionAndNotificationsOn() {
        // Starts without the permission; enabled needs the permission granted and notifications
        // switched on.
        assertFalse(Push.enabled(app));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(Push.enabled(app));
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(Push.enabled(app));
    }
}
