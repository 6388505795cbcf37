package com.bravimex.easymode;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bravimex.easymode.data.TestDatabases;
import com.bravimex.easymode.home.LauncherActivity;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Waits for background work and resets the app's static state between tests. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            Thread.sleep(10);
        }
    }

    public static void reset() throws Exception {
        TestDatabases.reset();
        LauncherActivity.launchableApps = new ArrayList<>();
        LauncherActivity.appListLoaded = false;
        LauncherActivity.setManageAppDone(0);
    }

    /** True when an analytics event with this name and text was logged. */
    public static boolean logged(String event, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith(event + " ") && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
