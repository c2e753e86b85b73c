// Stand-in for the Odin agent app (package com.norsarel.odin.agent on the device) and its API
// service, bound with Intent("com.norsarel.odin.agent.AGENT_API_SERVICE"). Its settings live in
// the SharedPreferences SETTINGS (keys below, and per-package configuration values under
// "config/PACKAGE/KEY"); it hands out sleep locks (wake locks of its own that end by themselves
// after the timeout of their latest acquire), accepts a self-update from a readable file descriptor, keeps the log lines
// pushed to it and tells the registered listeners when the LOGGING setting turns log forwarding on
// or off. Files of a package's configuration are served by AgentFileProvider.
package com.norsarel.odin.agent;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AgentApiService extends Service {

    public static final String PACKAGE = "com.norsarel.odin.agent";
    public static final String ACTION = "com.norsarel.odin.agent.AGENT_API_SERVICE";

    /** The agent's settings: a SharedPreferences file of this name. */
    public static final String SETTINGS = "odin_agent";
    public static final String
            DEVICE_ID = "device_id",
            DEVICE_NAME = "device_name",
            ENROLLED = "enrolled",          // boolean
            SITE_ID = "site_id",
            SITE_NAME = "site_name",
            PRINTER_MAC = "printer_mac",
            PRINTER_NAME = "printer_name",
            // A pairing recorded without a protocol has only its address to give, as from an
            // agent that predates getPairedPrinter2.
            PRINTER_PROTOCOL = "printer_protocol",
            MAINTENANCE = "maintenance",    // boolean
            LOGGING = "logging";            // boolean
    /** Prefix of the per-package configuration values: CONFIG + package + "/" + key. */
    public static final String CONFIG = "config/";

    private static final byte[] APK_MAGIC = {'P', 'K', 3, 4};

    private SharedPreferences mSettings;
    private final List<ILoggingListener> mListeners = new CopyOnWriteArrayList<>();
    /** token of a sleep lock -> the wake lock that keeps the device awake; absent when released */
    private final Map<IBinder, PowerManager.WakeLock> mSleepLocks = new ConcurrentHashMap<>();
    /** The log lines pushed to the agent, as "pid/tid tag: msg". */
    public final List<String> logLines = Collections.synchronizedList(new ArrayList<>());
    /** The last self-update accepted: the APK's bytes and whether it was interactive. */
    public volatile byte[] installedApk;
    public volatile boolean installedInteractive;

    private final SharedPreferences.OnSharedPreferenceChangeListener mSettingsListener =
            (prefs, key) -> {
                if (LOGGING.equals(key)) tellListeners(prefs.getBoolean(LOGGING, false));
            };

    @Override
    public void onCreate() {
        super.onCreate();
        mSettings = getSharedPreferences(SETTINGS, MODE_PRIVATE);
        mSettings.registerOnSharedPreferenceChangeListener(mSettingsListener);
    }

    @Override
    public void onDestroy() {
        mSettings.unregisterOnSharedPreferenceChangeListener(mSettingsListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public SharedPreferences settings() {
        return mSettings;
    }

    /** True while a sleep lock handed out by the agent is held and has not timed out. */
    public boolean isSleepLocked() {
        for (PowerManager.WakeLock lock : mSleepLocks.values()) {
            if (lock.isHeld()) return true;
        }
        return false;
    }

    /**
     * Puts a file into a package's configuration (as the Odin server hands it to the agent): the
     * value of the key becomes the file's content URI, whose last segment is its SHA-256.
     */
    public Uri putConfigFile(String packageName, String key, byte[] content) throws Exception {
        String hash = sha256(content);
        File file = AgentFileProvider.file(this, hash);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        Uri uri = AgentFileProvider.uri(hash);
        mSettings.edit().putString(CONFIG + packageName + "/" + key, uri.toString()).commit();
        return uri;
    }

    private void tellListeners(boolean enabled) {
        for (ILoggingListener l : mListeners) {
            try {
                l.onLoggingToggled(enabled);
            } catch (RemoteException e) {
                mListeners.remove(l);
            }
        }
    }

    private static String sha256(byte[] content) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(content)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void require(boolean ok, String what) {
        if (!ok) throw new IllegalArgumentException(what);
    }

    private final IAgentSDK.Stub mBinder = new IAgentSDK.Stub() {
        @Override
        public String getDeviceID() {
            return mSettings.getString(DEVICE_ID, null);
        }

        @Override
        public String getDeviceName() {
            return mSettings.getString(DEVICE_NAME, null);
        }

        @Override
        public String getSCNEnrollStatus() {
            try {
                JSONObject status = new JSONObject();
                status.put("enrolled", mSettings.getBoolean(ENROLLED, false));
                if (mSettings.getBoolean(ENROLLED, false)) {
                    status.putOpt("siteId", mSettings.getString(SITE_ID, null));
                    status.putOpt("siteName", mSettings.getString(SITE_NAME, null));
                }
                return status.toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        @Deprecated
        public String getPairedPrinter() {
            return mSettings.getString(PRINTER_MAC, null);
        }

        @Override
        public PairedPrinter getPairedPrinter2() {
            String mac = mSettings.getString(PRINTER_MAC, null);
            String protocol = mSettings.getString(PRINTER_PROTOCOL, null);
            if (mac == null || protocol == null) return null;
            return new PairedPrinter(mac, mSettings.getString(PRINTER_NAME, null),
                    PairedPrinter.Protocol.valueOf(protocol));
        }

        @Override
        public String isMaintenanceModeActive() {
            return mSettings.contains(MAINTENANCE)
                    ? String.valueOf(mSettings.getBoolean(MAINTENANCE, false)) : null;
        }

        @Override
        public IAutomaticSleepLock createAutomaticSleepLock(IBinder token) {
            require(token != null, "no token for the sleep lock");
            return new IAutomaticSleepLock.Stub() {
                @Override
                public void acquire(int asleepTimeoutMs) {
                    require(asleepTimeoutMs >= 0, "negative timeout " + asleepTimeoutMs);
                    PowerManager.WakeLock lock = mSleepLocks.computeIfAbsent(token, t -> {
                        PowerManager.WakeLock created = ((PowerManager) getSystemService(POWER_SERVICE))
                                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "odin_agent:sleep_lock");
                        created.setReferenceCounted(false);
                        return created;
                    });
                    lock.release(); // acquired again, the lock takes the new timeout in place of the old one
                    lock.acquire(asleepTimeoutMs);
                }

                @Override
                public void release() {
                    PowerManager.WakeLock lock = mSleepLocks.remove(token);
                    if (lock != null) lock.release();
                }
            };
        }

        @Override
        public String installSelfUpdate(ParcelFileDescriptor apk, boolean interactive) {
            if (apk == null) return "No APK file given";
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(apk)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
            } catch (IOException e) {
                return "Cannot read the APK: " + e.getMessage();
            }
            byte[] content = bytes.toByteArray();
            for (int i = 0; i < APK_MAGIC.length; i++) {
                if (content.length < APK_MAGIC.length || content[i] != APK_MAGIC[i]) {
                    return "Not an APK (" + content.length + " bytes)";
                }
            }
            installedInteractive = interactive;
            installedApk = content;
            return null;
        }

        @Override
        public Map<String, String> getPackageConfigValues(String packageName) {
            require(packageName != null, "no package name");
            String prefix = CONFIG + packageName + "/";
            Map<String, String> values = new HashMap<>();
            for (Map.Entry<String, ?> e : mSettings.getAll().entrySet()) {
                if (e.getKey().startsWith(prefix)) {
                    values.put(e.getKey().substring(prefix.length()), String.valueOf(e.getValue()));
                }
            }
            return values;
        }

        @Override
        public void setPackageConfigValue(String packageName, String key, String value) {
            require(packageName != null && key != null, "no package name or key");
            mSettings.edit().putString(CONFIG + packageName + "/" + key, value).commit();
        }

        @Override
        public void registerLoggingStateListener(ILoggingListener listener) throws RemoteException {
            require(listener != null, "no listener");
            mListeners.add(listener);
            if (mSettings.getBoolean(LOGGING, false)) listener.onLoggingToggled(true);
        }

        @Override
        public void pushLogcatData(int pid, int tid, String tag, String msg) {
            logLines.add(pid + "/" + tid + " " + tag + ": " + msg);
        }
    };
}
