/*
 * Stub for in-app self-update: the flag is off, install is never allowed, the permission request
 * does nothing, and downloading throws.
 */
package ua.caltefen.botpanel;

import android.app.Activity;

/**
 * Заглушка самооновлення: оновлення робить Google Play.
 */
final class Updater {
    static final boolean ENABLED = false;

    static boolean canInstall(Activity a) {
        return false;
    }

    static void askInstallPermission(Activity a) {
    }

    interface Progress {
        void onText(String text);
    }

    /**
     * Throws UnsupportedOperationException on every call.
     */
    static void downloadAndInstall(Activity a, String url, Progress progress) {
        throw new UnsupportedOperationException("Google Play оновлює сам");
    }

    private Updater() {}
}
