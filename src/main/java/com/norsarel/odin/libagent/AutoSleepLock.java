package com.norsarel.odin.libagent;

import android.os.RemoteException;
import android.util.Log;

import com.norsarel.odin.agent.IAutomaticSleepLock;

/**
 * Remote failures are logged and swallowed, so callers get no signal that the agent missed a call.
 */
@SuppressWarnings({"unused", "RedundantSuppression"})
public class AutoSleepLock {

    private static final String TAG = "AutoSleepLock";

    private final IAutomaticSleepLock mLock;

    AutoSleepLock(IAutomaticSleepLock lockImpl) {
        mLock = lockImpl;
    }

    /**
     * Set maximum asleep time in milliseconds
     * @param asleepTimeoutMs Time before automatically releasing the sleep lock
     */
    public void acquire(final int asleepTimeoutMs) {
        try {
            // The timeout is an int in milliseconds, capping it at 2147483647 ms, about 24.8 days.
            mLock.acquire(asleepTimeoutMs);
        } catch (RemoteException e) {
            Log.e(TAG, "Error calling IAutomaticSleepLock.acquire()", e); //NON-NLS
        }
    }

    /**
     * Release my asleep lock
     */
    public void release() {
        try {
            mLock.release();
        } catch (RemoteException e) {
            Log.e(TAG, "Error calling IAutomaticSleepLock.release()", e); //NON-NLS
        }
    }
}
