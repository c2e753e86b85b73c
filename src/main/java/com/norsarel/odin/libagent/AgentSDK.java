package com.norsarel.odin.libagent;

import android.content.Context;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.norsarel.odin.agent.IAgentSDK;
import com.norsarel.odin.agent.ILoggingListener;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Primary class for agent API service communications
 *
 * An AgentSDK object retrieved with {@link AgentSDKBinder} exposes lifecycle
 * state and management setting for your application.
 */
@SuppressWarnings({"unused", "RedundantSuppression"})
public final class AgentSDK {

    private static final String TAG = "AgentSDK";

    private final IAgentSDK mService;
    private final Context mContext;

    AgentSDK(Context ctx, IAgentSDK service) {
        mService = service;
        mContext = ctx;

        // Automatically attach logging hook:
        registerAutomaticLogging();
    }

    // Registration failures are only logged, so building an AgentSDK never fails here; log
    // forwarding simply stays off.
    private void registerAutomaticLogging() {
        try {
            mService.registerLoggingStateListener(mLoggingListener);
        } catch (Exception e) {
            Log.e(TAG, "Error in registerAutomaticLogging()", e);
        }
    }

    /**
     * Install an update of this application
     * @param apkFile Path to the file to install
     * @throws Exception If self-update is disabled or the agent reports an error
     */
    public void updateMyApplication(File apkFile, boolean interactive) throws Exception {
        AppConfig config = getAppConfig();
        // Only the exact string "true" blocks the update. Any other value, a missing key or a null
        // config lets it proceed. The check runs before the APK is opened.
        if ("true".equals(config.getValue(AppConfig.KEY_SELF_UPDATE_DISABLED))) {
            throw new Exception("Self-update of this application is disabled");
        }

        // A null return means the agent accepted the install; any other string is its error text,
        // rethrown as the exception message. The agent gets its own copy of the descriptor.
        String err;
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(apkFile, ParcelFileDescriptor.MODE_READ_ONLY)) {
            err = mService.installSelfUpdate(fd, interactive);
        }
        if (err != null)
            throw new Exception(err);
    }

    /**
     * Get SCN enrollment status from agent
     *
     * @return An object describing current enrollment state, or null in case of error
     */
    public SCNEnrollStatus getSCNEnrollStatus() throws Exception {
        SCNEnrollStatus status = null;

        String scnStatus = mService.getSCNEnrollStatus();
        if (scnStatus == null)
            return null;

        try {
            JSONObject json = new JSONObject(scnStatus);
            status = new SCNEnrollStatus();
            // A missing "enrolled" field counts as not enrolled. Site fields are read only when
            // enrolled, and if either is absent the JSONException makes the whole call return null
            // rather than a partial status.
            status.enrolled = json.optBoolean("enrolled", false);
            if (status.enrolled) {
                status.siteId = json.getString("siteId");
                status.siteName = json.getString("siteName");
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException in getSCNEnrollStatus()", e);
            return null;
        }
        return status;
    }

    /**
     * Basic method for retrieving printer address
     * @return MAC address of configured printer, null if none is selected
     * @see #getPairedPrinter2()
     */
    @Deprecated
    public String getPairedPrinter() {
        try {
            //noinspection deprecation
            return mService.getPairedPrinter();
        } catch (RemoteException ignored) {
        }
        return null;
    }

    /**
     * Advanced method for retrieving printer information
     * @return A PairedPrinter object, null if none is selected
     */
    public PairedPrinter getPairedPrinter2() {
        try {
            com.norsarel.odin.agent.PairedPrinter printer = mService.getPairedPrinter2();
            Log.d(TAG, "Got PairedPrinter " + printer);
            // The full descriptor is preferred. The address-only fallback yields a printer whose
            // name is the MAC and whose protocol is Bixolon.
            if (printer != null)
                return new PairedPrinter(printer);
            // Fall back to the address-only call
            String printerOldVersion = getPairedPrinter();
            if (printerOldVersion != null)
                return new PairedPrinter(printerOldVersion);
        } catch (RemoteException ignored) {
        }
        return null;
    }

    /**
     * Get maintenance mode state
     * @return Maintenance mode state; null in case of error retrieving the value
     */
    public Boolean isMaintenanceModeActive() {
        String value;
        try {
            value = mService.isMaintenanceModeActive();
            // Any non-null string other than "true" (case ignored) maps to false; a null value or
            // a remote failure maps to null.
            if (value != null)
                return Boolean.valueOf(value);
        } catch (RemoteException ignored) {
        }
        return null;
    }

    /**
     * Create new AutoSleepLock mechanism
     * @return AutoSleepLock interface, or null in case of error creating the lock
     */
    public AutoSleepLock createAutoSleepLock() {
        try {
            return new AutoSleepLock(mService.createAutomaticSleepLock(new Binder()));
        } catch (RemoteException ignored) {
        }
        return null;
    }

    /**
     * Device ID
     * @return Device ID assigned to the device in Odin.
     */
    public String getDeviceID() {
        String deviceID = null;

        try {
            deviceID = mService.getDeviceID();
        } catch (RemoteException ignored) {
        }

        // Never returns null: a missing ID and a remote failure both give an empty string.
        return deviceID != null ? deviceID : "";
    }

    /**
     * Device Name
     * @return Device Name assigned to the device in Odin.
     */
    public String getDeviceName() {
        String deviceName = null;

        try {
            deviceName = mService.getDeviceName();
        } catch (RemoteException ignored) {
        }

        // Same rule as getDeviceID: never null, empty on a missing name or a remote failure.
        return deviceName != null ? deviceName : "";
    }

    public static final String
    /**
     * Intent broadcast when the printer pairing changes.
     */
    ACTION_PRINTER_PAIRING_CHANGED = "com.norsarel.orderman.sdk.ACTION_PRINTER_PAIRING_CHANGED",
    /**
     * Intent broadcast on changes in enrollment state
     */
    ACTION_ENROLL_STATUS = "com.norsarel.odin.agent.ACTION_ENROLL_STATUS";

    /**
     * @return object with configuration access for your application
     */
    public AppConfig getAppConfig() {
        String packageName = mContext.getPackageName();
        return new AppConfig(mService, mContext, packageName);
    }

    // The agent switches log forwarding on and off through this listener, which starts or stops
    // the collector.
    private final ILoggingListener mLoggingListener = new ILoggingListener.Stub() {
        @Override
        public void onLoggingToggled(boolean enabled) {
            if (enabled)
                mLogCollector.start();
            else
                mLogCollector.stop();
        }
    };

    // Both listener fields are initialised before the constructor body runs, so the listener
    // registered there can already reach this collector.
    private final LogCollector mLogCollector = new LogCollector() {
        @Override
        protected boolean processLogData(int pid, int tid, String tag, String msg) {
            try {
                // Exactly one trailing newline is stripped, so "a\n\n" is sent as "a\n".
                if (msg.endsWith("\n")) {
                    msg = msg.substring(0, msg.length() - 1);
                }
                mService.pushLogcatData(pid, tid, tag, msg);
            } catch (DeadObjectException e) {
                return false;
            } catch (Exception ignored) {
            }
            return true;
        }
    };
}
