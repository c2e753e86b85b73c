/*
 * Switches native log hooking for this process on and off, and tracks the hooked state so repeated
 * start or stop calls do nothing extra; subclasses handle log entries in processLogData.
 */
package com.norsarel.odin.libagent;

import android.os.Build;
import android.util.Log;

abstract class LogCollector {

    private static final String TAG = "AgentSDK-LogCollect";

    static {
        System.loadLibrary("agentsdk");
    }

    private boolean mHooked;

    public void start() {
        if (mHooked)
            return;

        // Below API level 30 nothing is hooked and mHooked stays false, so each later start()
        // checks the level again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            hook();
            mHooked = true;
        } else {
            Log.w(TAG, "Not collecting logs for this process, running on API level <30");
        }
    }

    public synchronized void stop() {
        if (mHooked) {
            unhook();
            mHooked = false;
        }
    }

    /**
     * @return false to stop collecting
     */
    protected abstract boolean processLogData(int pid, int tid, String tag, String msg);

    private native void hook();

    private native void unhook();

}
