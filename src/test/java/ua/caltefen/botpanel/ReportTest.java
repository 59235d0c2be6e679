/*
 * Robolectric tests of Report. A crash caught by the handler that HomeActivity installs is saved
 * in the report prefs and sent at a later start, staying saved until the panel answers 200. send
 * cuts long text and returns true only on 200.
 */
package ua.caltefen.botpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import panel.example.Panel;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void panelUp() throws Exception {
        Panel.start();
    }

    @Test
    public void aCrashIsSavedThenSentAtTheNextStartAndDroppedOnlyAfter200() throws Exception {
        // Clears the default handler, so the one read next is the one the app installed at start.
        Thread.setDefaultUncaughtExceptionHandler(null);
        HomeActivityTest.start(HomeActivityTest.launcher());
        // Calls the handler directly instead of throwing, so the test thread keeps running; the
        // saved entry is the kind, a newline, then the stack trace text.
        Thread.getDefaultUncaughtExceptionHandler()
            .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        SharedPreferences prefs = app.getSharedPreferences("report", 0);
        assertTrue(prefs.getString("pending_report", "").startsWith("crash\njava.lang.IllegalStateException: boom"));

        // A 500 answer leaves the pending report in place for a later attempt.
        Panel.answerNext(500);
        Report.sendPending(app);
        assertTrue(prefs.contains("pending_report"));

        HomeActivityTest.start(HomeActivityTest.launcher());
        // The second start sends the report on a separate thread, so the test waits until it is
        // removed.
        PushTest.waitFor(() -> !prefs.contains("pending_report"));
        assertEquals("crash", Panel.reports.get(0).get("kind"));
        assertTrue(Panel.reports.get(0).get("text").startsWith("java.lang.IllegalStateException: boom"));
    }

    @Test
    public void sendIsTrueOnlyOn200AndCutsTheTextAt7000() {
        // 7001 characters are cut to 7000, and a null url is sent as an empty string; the whole
        // form is compared, so exactly these five fields go out.
        assertTrue(Report.send(app, "push-show", "x".repeat(7001), null));
        Map<String, String> got = Panel.reports.get(0);
        assertEquals(Map.of("app", "0.9.0", "device", Api.device(), "kind", "push-show", "url", "",
            "text", "x".repeat(7000)), got);
        Panel.answerNext(500);
        // Any answer other than 200 gives false.
        assertFalse(Report.send(app, "push-show", "y", ""));
    }
}
