/*
 * Robolectric tests for the wake-lock methods on the "renlavel" channel. pm_screen_on_acquire
 * takes a screen-on lock with a timeout that pm_screen_on_release frees. Each pm_wakelock call
 * releases the previous lock before holding a new one, and stopping the App releases the last
 * lock. In a bare FlutterEngine with no activity, the screen calls are refused. The first two
 * tests start and stop their own App.
 */
package com.renlavel.renlavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;

import com.pelnedor.mobilekassev2.App;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AndroidManagerPluginTest {

    @Test
    public void screenOnLockIsHeldUntilReleased() {
        App app = App.start();
        assertEquals("wakelock", app.call("renlavel", "pm_wakelock", null).value);
        assertEquals("OK", app.call("renlavel", "pm_screen_on_acquire",
                Collections.singletonMap("timeoutMs", 60000)).value);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals("OK", app.call("renlavel", "pm_screen_on_release", null).value);
        assertFalse(lock.isHeld());
        app.stop();
    }

    @Test
    public void theWakeUpLockIsOneAtATimeAndReleasedWhenTheActivityGoes() {
        App app = App.start();
        // The power manager is marked not interactive before the wake-up call is made.
        shadowOf((PowerManager) app.activity.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        assertEquals("wakelock", app.call("renlavel", "pm_wakelock", null).value);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        assertTrue(first.isHeld());
        assertEquals("wakelock", app.call("renlavel", "pm_wakelock", null).value);
        PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();
        // The second call must release the first lock, so at most one wake-up lock is held at a
        // time.
        assertFalse(first.isHeld());
        assertTrue(second.isHeld());
        app.stop();
        // Stopping the App alone must release the lock that is still held.
        assertFalse(second.isHeld());
    }

    @Test
    public void withoutAnActivityTheScreenCallsAreRefused() {
        // The plugins are registered on an engine that has no activity attached, which is the case
        // under test.
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        GeneratedPluginRegistrant.registerWith(engine);
        // answer[0] collects a success value and answer[1] an error code. The same Result serves
        // both calls below.
        final Object[] answer = new Object[2];
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override
            public void success(Object r) {
                answer[0] = r;
            }

            @Override
            public void error(String code, String message, Object details) {
                answer[1] = code;
            }

            @Override
            public void notImplemented() {
            }
        };
        // The assertion runs right after callMethod, so the answer must be delivered before the
        // call returns.
        engine.getDartExecutor().getBinaryMessenger().callMethod("renlavel", "pm_screen_on_acquire", null, result);
        // The acquire is refused with a success value of "NO_ACTIVITY", while pm_wakelock is
        // refused with the error code "error".
        assertEquals("NO_ACTIVITY", answer[0]);
        engine.getDartExecutor().getBinaryMessenger().callMethod("renlavel", "pm_wakelock", null, result);
        assertEquals("error", answer[1]);
        engine.destroy();
    }
}
