/*
 * Keeps two separate screen wake locks from the system PowerManager. wakelock() wakes the screen
 * only when the device is not interactive and holds that lock with no timeout until
 * releaseWakelock(). acquireScreenOn() holds the other lock for a set time, or until
 * releaseScreenOn(). Each acquire releases its own earlier lock first, so at most one of each is
 * held.
 */
package com.renlavel.renlavel;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public class PowerManagerImpl {
    PowerManager powerManager;
    PowerManager.WakeLock _wakelock;
    private Activity _activity;

    // 결제 동안 화면 유지용(스크린 켬)
    private PowerManager.WakeLock _screenOnLock;

    public PowerManagerImpl(Activity activity) {
        this._activity = activity;
        powerManager = (PowerManager) this._activity.getSystemService(Context.POWER_SERVICE);
    }

    public void wakelock(){
        // If the screen is already interactive, this returns without touching any lock.
        if (powerManager.isInteractive()) return;
        final int FLAGS = PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.ON_AFTER_RELEASE;
        // Kept in _wakelock, so releaseWakelock frees it; releaseScreenOn never touches it.
        releaseWakelock(); // one lock at a time
        _wakelock = powerManager.newWakeLock(FLAGS, "id:wakeupscreen");
        _wakelock.acquire();
    }

    public void releaseWakelock() {
        // The isHeld check skips release on a lock that is no longer held, where release would
        // throw.
        if (_wakelock != null && _wakelock.isHeld()) _wakelock.release();
        _wakelock = null;
    }

    /**
     * 화면을 켜고 timeoutMs 동안 유지하는 wakelock 획득.
     * timeoutMs가 지나면 자동으로 해제됨.
     */
    public void acquireScreenOn(long timeoutMs) {
        try {
            releaseScreenOn(); // 중복 획득 방지
            final int FLAGS = PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE;
            _screenOnLock = powerManager.newWakeLock(FLAGS, "x3000:paymentKeepAwake");
            // With a timeout, the system drops the lock after timeoutMs (600000 ms is ten minutes)
            // even if releaseScreenOn is never called.
            _screenOnLock.acquire(timeoutMs); // ★ 타임아웃 필수
            Log.d("AndroidManagerPlugin", "screenOn wakelock acquired for " + timeoutMs + "ms");
        } catch (Exception e) {
            // Failures are only logged, so the caller cannot tell that no lock was taken.
            Log.e("AndroidManagerPlugin", "acquireScreenOn failed: " + e.getMessage());
        }
    }

    public void releaseScreenOn() {
        try {
            if (_screenOnLock != null && _screenOnLock.isHeld()) {
                _screenOnLock.release();
                Log.d("AndroidManagerPlugin", "screenOn wakelock released");
            }
        } catch (Exception e) {
            Log.e("AndroidManagerPlugin", "releaseScreenOn failed: " + e.getMessage());
        }
        _screenOnLock = null;
    }
}
