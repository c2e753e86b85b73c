/*
 * Robolectric tests that call the app's platform channels through an App started before and
 * stopped after each test, then check the effects on shadowed Android services. They cover wake
 * locks and foreground notifications, holster sensor handling and keyguard state, saved
 * preferences, memory and Wi-Fi info, battery snapshots pushed to Dart until cancelled, and
 * notImplemented answers. Each call names a channel and a method and returns an answer, which the
 * tests check through isSuccess, value and kind.
 */
package com.pelnedor.mobilekassev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.pelnedor.mobilekassev2.holster.OrientationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This is prepended to the app's own channel names. The "renlavel" channel is called without
     * it.
     */
    private static final String PREFIX = "com.pelnedor.mobilekassev2/";
    private App app;

    @Before
    public void start() {
        // Every test gets its own App. The @After stop runs even when an assertion fails, so one
        // test's services and locks do not leak into the next.
        app = App.start();
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void paymentForegroundHoldsLocksUntilStopped() {
        // startForeground must leave the service running with foreground notification id 1001 and
        // a held wake lock.
        assertTrue(app.call(PREFIX + "payment_foreground", "startForeground", null).isSuccess());
        PaymentForegroundService service = app.service(PaymentForegroundService.class);
        assertNotNull(service);
        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        // getLatestWakeLock gives the most recently created lock. The test keeps this reference so
        // that after stopForeground it checks the release of that same lock.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        assertTrue(app.call(PREFIX + "payment_foreground", "stopForeground", null).isSuccess());
        assertFalse(lock.isHeld());
        assertNull(app.service(PaymentForegroundService.class));
    }

    @Test
    public void holsterLocksWhenTurnedDownAndWakesWhenTakenOut() {
        Map<String, Object> args = new HashMap<>();
        // ACCELEROMETER mode with the Z axis selects the gravity-based check that the sensor
        // events below drive.
        args.put("mode", "ACCELEROMETER");
        args.put("axis", "Z");
        assertTrue(app.call(PREFIX + "holster", "start", args).isSuccess());
        assertEquals(true, app.call(PREFIX + "holster", "isRunning", null).value);
        OrientationService service = app.service(OrientationService.class);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        SensorManager sm = (SensorManager) app.activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A Z reading of -9.8 points gravity along negative Z. The holster is expected to lock the
        // device on it.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accel).setValues(new float[] {0f, 0f, -9.8f}).build());
        KeyguardManager km = (KeyguardManager) app.activity.getSystemService(Context.KEYGUARD_SERVICE);
        assertTrue(km.isDeviceLocked());

        // The reverse reading of +9.8 is expected to take a new wake lock tagged
        // x3000:holster_wakeup.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accel).setValues(new float[] {0f, 0f, 9.8f}).build());
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wake.isHeld());
        assertEquals("x3000:holster_wakeup", shadowOf(wake).getTag());

        assertTrue(app.call(PREFIX + "holster", "stop", null).isSuccess());
        assertEquals(false, app.call(PREFIX + "holster", "isRunning", null).value);
        assertNull(app.service(OrientationService.class));
        // The service reference taken before stop is used to prove that the service unregistered
        // itself as a sensor listener.
        assertFalse(shadowOf(sm).hasListener(service));
        // hasAccelerometer must still answer true after stop, so its answer cannot depend on the
        // service running.
        assertEquals(true, app.call(PREFIX + "holster", "hasAccelerometer", null).value);
    }

    @Test
    public void holsterStartWithoutArgumentsUsesProximity() {
        // The result is not asserted here. What matters is that the defaults, PROXIMITY mode and Z
        // axis, are written to holster_prefs.
        app.call(PREFIX + "holster", "start", null);
        SharedPreferences p = app.activity.getSharedPreferences("holster_prefs", Context.MODE_PRIVATE);
        assertEquals("PROXIMITY", p.getString("mode", null));
        assertEquals("Z", p.getString("orient_axis", null));

        SensorManager sm = (SensorManager) app.activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // A proximity distance of 0 is expected to lock the device, just as the face-down reading
        // does.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(proximity).setValues(new float[] {0f}).build());
        KeyguardManager km = (KeyguardManager) app.activity.getSystemService(Context.KEYGUARD_SERVICE);
        assertTrue(km.isDeviceLocked());
    }

    @Test
    public void orientationServiceStopsItselfWhenDisabled() {
        // commit writes synchronously, so enabled=false is on disk before the service reads it in
        // onStartCommand.
        RuntimeEnvironment.getApplication().getSharedPreferences("holster_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("enabled", false).commit();
        ServiceController<OrientationService> c = Robolectric.buildService(OrientationService.class).create();
        // Flags 0 and start id 1 stand for a plain first start.
        c.startCommand(0, 1);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void memoryAndWifiInfo() {
        Map<String, Object> mem = (Map<String, Object>) app.call(PREFIX + "sys_mem", "getMemoryInfo", null).value;
        // 3L << 30 is 3221225472 bytes. It is a Long, so the test also requires that totalMem
        // arrive as a Long; an Integer would not be equal to it.
        assertEquals(3L << 30, mem.get("totalMem"));
        assertEquals(false, mem.get("lowMemory"));

        Map<String, Object> wifi = (Map<String, Object>) app.call(PREFIX + "wifi_info", "getWifiInfo", null).value;
        assertEquals(true, wifi.get("connected"));
        assertEquals(-55, wifi.get("rssi"));

        // A WifiInfo with network id -1 is installed as the connection info, and getWifiInfo must
        // then report connected false.
        WifiInfo none = ShadowWifiInfo.newInstance();
        shadowOf(none).setNetworkId(-1);
        WifiManager wm = (WifiManager) app.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setConnectionInfo(none);
        wifi = (Map<String, Object>) app.call(PREFIX + "wifi_info", "getWifiInfo", null).value;
        assertEquals(false, wifi.get("connected"));
    }

    @Test
    public void deviceStatusPushesSnapshotsUntilCancelled() {
        assertTrue(app.listen(PREFIX + "device_status"));
        // Listening must push at least one snapshot at once, and the first of them reports
        // batteryLevel 80.
        int afterListen = app.toDart.size();
        assertTrue(afterListen >= 1);
        assertTrue(app.toDart.get(0).contains("\"batteryLevel\": 80"));

        Map<String, Object> battery = new HashMap<>();
        // A level of 45 on a scale of 50 gives 45 * 100 / 50 = 90 percent. Status FULL is expected
        // to count as charging.
        battery.put(BatteryManager.EXTRA_LEVEL, 45);
        battery.put(BatteryManager.EXTRA_SCALE, 50);
        battery.put(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL);
        app.broadcast(Intent.ACTION_BATTERY_CHANGED, battery);
        String last = app.toDart.get(app.toDart.size() - 1);
        assertTrue(last, last.contains("\"batteryLevel\": 90") && last.contains("\"charging\": true"));

        // After cancel, the count of pushed messages is fixed, and a later RSSI broadcast must add
        // nothing to it.
        app.cancel(PREFIX + "device_status");
        int afterCancel = app.toDart.size();
        app.broadcast(WifiManager.RSSI_CHANGED_ACTION, null);
        assertEquals(afterCancel, app.toDart.size());
    }

    @Test
    public void renlavelAnswersThroughTheRegistrant() {
        // The "renlavel" channel is answered by a plugin outside this app's prefix.
        assertEquals("Android 15", app.call("renlavel", "getPlatformVersion", null).value);
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        for (String channel : new String[] {PREFIX + "payment_foreground", PREFIX + "holster",
                PREFIX + "sys_mem", PREFIX + "wifi_info", "renlavel"}) {
            // The channel name is the assertion message, so a failure shows which channel answered
            // wrongly.
            assertEquals(channel, "notImplemented", app.call(channel, "noSuchMethod", null).kind);
        }
    }
}
