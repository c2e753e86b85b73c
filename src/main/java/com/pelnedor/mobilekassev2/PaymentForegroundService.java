/*
 * Keeps the CPU awake and Wi-Fi at high performance while a payment runs, and shows an ongoing
 * low-importance notification meanwhile. Every start command first moves the service to the
 * foreground. A plain start then takes a partial wake lock and a high-performance Wi-Fi lock. A
 * start carrying ACTION_STOP releases the locks, removes the notification and stops the service.
 * onDestroy also releases the locks, so they are freed however the service ends.
 */
package com.pelnedor.mobilekassev2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.annotation.Nullable;

public class PaymentForegroundService extends Service {

    /**
     * Action on the start intent that turns a start command into a stop request.
     */
    public static final String ACTION_STOP = "com.pelnedor.mobilekassev2.action.STOP_PAYMENT_FGS";

    private static final String CHANNEL_ID = "payment_foreground";
    /**
     * The id is fixed, so repeated startForeground calls update one notification instead of adding
     * new ones.
     */
    private static final int NOTIFICATION_ID = 1001;

    /**
     * Each lock is created once and held until releaseLocks, which nulls the fields so the next
     * start creates new locks.
     */
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only; returning null refuses binding.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs even for a stop request. A service launched with startForegroundService must
        // enter the foreground promptly, or the system raises an error.
        startInForeground();

        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            releaseLocks();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            // With START_NOT_STICKY, a service killed by the system is not recreated, and no lock
            // is taken again until the next explicit start.
            return START_NOT_STICKY;
        }

        acquireLocks();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releaseLocks();
        super.onDestroy();
    }

    private void startInForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists leaves the existing channel in place, so
            // running this on every start adds no duplicates.
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Payment Service",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(channel);
        }

        Notification notification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("Zahlung läuft")
                .setContentText("Bitte warten…")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .build()
                : new Notification.Builder(this)
                .setContentTitle("Zahlung läuft")
                .setContentText("Bitte warten…")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .build();

        startForeground(NOTIFICATION_ID, notification);
    }

    private void acquireLocks() {
        // The null checks mean repeated start commands take each lock only once.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "x3000:payment_wakelock");
                // The lock is not reference counted, so one release frees it however many times
                // acquire was called.
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        }

        if (wifiLock == null) {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                // High-performance mode keeps the Wi-Fi radio out of power saving while the screen
                // is off.
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "x3000:payment_wifilock");
                wifiLock.setReferenceCounted(false);
                wifiLock.acquire();
            }
        }
    }

    private void releaseLocks() {
        // Release runs only on a lock that is held. The fields are nulled either way, so
        // acquireLocks builds fresh locks next time.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;

        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        wifiLock = null;
    }
}
