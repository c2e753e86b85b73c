/*
 * Runs as a foreground service that watches one sensor and turns its readings into holster
 * changes. onStartCommand reads holster_prefs and registers the listener, onSensorChanged acts
 * only when the state changes, and onDestroy unregisters and releases any wake lock. With the
 * enabled setting false, the service stops itself at once.
 */
package com.pelnedor.mobilekassev2.holster;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.Nullable;

import com.pelnedor.mobilekassev2.R;

/**
 * Locks the screen when the device goes into its holster and wakes it when it comes out again.
 * The holster is seen by the proximity sensor (mode PROXIMITY) or by the accelerometer on the
 * chosen axis: at or below -7 m/s² the device is turned down on that axis.
 */
public class OrientationService extends Service implements SensorEventListener {

    private static final String TAG = "OrientationService";
    private static final String CHANNEL_ID = "holster_service";
    private static final int NOTIFICATION_ID = 1002;
    private static final float TURNED_DOWN = -7f;
    private static final long WAKE_MS = 3000L;

    private SensorManager sensorManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * Index into the accelerometer values, 0 to 2 for X, Y and Z; Z unless the settings name
     * another axis.
     */
    private int axis = 2;
    private boolean proximity;
    /**
     * Null until the first reading, so the first reading always locks or wakes.
     */
    private Boolean inHolster;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes foreground before the settings are read, so even the path that stops at once has
        // called startForeground.
        startInForeground();

        SharedPreferences p = getSharedPreferences("holster_prefs", MODE_PRIVATE);
        if (!p.getBoolean("enabled", false)) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        proximity = "PROXIMITY".equals(p.getString("mode", "PROXIMITY"));
        // The axis letter's position in XYZ: Y gives 1, and a letter outside XYZ gives -1, which
        // falls back to Z.
        axis = "XYZ".indexOf(p.getString("orient_axis", "Z"));
        if (axis < 0) axis = 2;

        // Registers once per service lifetime; onDestroy nulls sensorManager, so the next start
        // registers again.
        if (sensorManager == null) {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(
                    proximity ? Sensor.TYPE_PROXIMITY : Sensor.TYPE_ACCELEROMETER);
            // Without a matching sensor only a warning is logged, and the service keeps running
            // without readings.
            if (sensor == null) {
                Log.w(TAG, "no sensor for mode " + (proximity ? "PROXIMITY" : "ACCELEROMETER"));
            } else {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        return START_STICKY;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // With a maximum range of 5.0, a proximity reading of 0.0 counts as holstered; on the
        // accelerometer, about -9.8 on Z (face down) counts and -6.5 doesn't.
        boolean holstered = proximity
                ? event.values[0] < event.sensor.getMaximumRange()
                : event.values[axis] <= TURNED_DOWN;
        // Repeated readings of the same state do nothing.
        if (inHolster != null && inHolster == holstered) return;
        inHolster = holstered;
        if (holstered) lockScreen(); else wakeScreen();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void lockScreen() {
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        try {
            dpm.lockNow();
            Log.i(TAG, "in holster: screen locked");
        } catch (SecurityException e) {
            Log.w(TAG, "in holster, but no device-admin rights to lock: " + e.getMessage());
        }
    }

    @SuppressWarnings("deprecation")
    private void wakeScreen() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Releases the previous lock first, so at most one is held.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "x3000:holster_wakeup");
        // The lock turns the screen on and is released by itself after 3000 ms.
        wakeLock.acquire(WAKE_MS);
        Log.i(TAG, "out of holster: screen woken");
    }

    @Override
    public void onDestroy() {
        if (sensorManager != null) sensorManager.unregisterListener(this);
        sensorManager = null;
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    private void startInForeground() {
        // Notification channels exist from Android 8.0 (API 26).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "Holster", NotificationManager.IMPORTANCE_LOW);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(channel);
        }
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("Holster")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }
}
