/*
 * Hosts the Flutter UI and connects native Android features to it through named channels
 * registered in configureFlutterEngine. These features are control of a payment foreground service
 * and of an orientation service, memory and Wi-Fi queries, and a pushed stream of Wi-Fi and
 * battery status. The two scanner bridges built there also get resume, pause and destroy calls
 * from the activity lifecycle. Holster state is kept in the holster_prefs preferences, and
 * isRunning reports that stored flag. The status stream uses a broadcast receiver that is
 * registered in onListen and removed in onCancel or onDestroy.
 */
package com.pelnedor.mobilekassev2;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelnedor.mobilekassev2.holster.OrientationService;
import com.obvotra.mobilekassev2.HwBarcodeScannerBridge;
import com.obvotra.mobilekassev2.SunmiScannerBridge;
import com.obvotra.mobilekassev2.SystemCheckBridge;
import com.obvotra.mobilekassev2.VivaLauncherBridge;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends FlutterActivity {

    private static final String TAG = "MainActivity";
    /**
     * Each channel name must match the name used on the Dart side exactly; otherwise Dart calls
     * find no handler.
     */
    private static final String CHANNEL = "com.pelnedor.mobilekassev2/payment_foreground";

    private static final String HOLSTER_CHANNEL = "com.pelnedor.mobilekassev2/holster";

    private static final String BARCODE_CHANNEL = "com.pelnedor.mobilekassev2/barcode";

    private static final String SUNMI_SCANNER_CHANNEL = "com.pelnedor.mobilekassev2/sunmi_scanner";
    /**
     * The scanner bridges are set in configureFlutterEngine and reset to null in onDestroy, so the
     * lifecycle callbacks check for null before forwarding.
     */
    private HwBarcodeScannerBridge hwBarcodeScannerBridge;
    private SunmiScannerBridge sunmiScannerBridge;

    private static final String SYSTEM_CHECK_CHANNEL = "com.pelnedor.mobilekassev2/system_check";
    private SystemCheckBridge systemCheckBridge;

    private static final String VIVA_CHANNEL = "com.pelnedor.mobilekassev2/viva";
    private VivaLauncherBridge vivaLauncherBridge;

    private static final String SYS_MEM_CHANNEL = "com.pelnedor.mobilekassev2/sys_mem";
    private static final String WIFI_INFO_CHANNEL = "com.pelnedor.mobilekassev2/wifi_info";
    private static final String DEVICE_STATUS_EVENT_CHANNEL = "com.pelnedor.mobilekassev2/device_status";

    /**
     * Sink of the current device-status listener. It is set in onListen, cleared in onCancel, and
     * null whenever nobody listens; the receiver checks for that before pushing.
     */
    private EventChannel.EventSink deviceStatusSink;
    /**
     * Non-null while the status receiver is registered, so repeated register or unregister calls
     * do nothing extra.
     */
    private BroadcastReceiver deviceStatusReceiver;

  @Override
  public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    // The superclass call comes first so the default engine setup of the embedding is done before
    // these channels are added.
    super.configureFlutterEngine(flutterEngine);

    // All channels below share this messenger, and their handlers run on the main thread.
    BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
    Log.i(TAG, "configureFlutterEngine — registering native bridges");

    // Payment foreground service control
    new MethodChannel(messenger, CHANNEL).setMethodCallHandler((call, result) -> {
      // Both actions reply success at once, before the service has actually started or stopped.
      // Unknown method names get notImplemented.
      switch (call.method) {
        case "startForeground":
          startPaymentForegroundService();
          result.success(null);
          break;
        case "stopForeground":
          stopPaymentForegroundService();
          result.success(null);
          break;
        default:
          result.notImplemented();
      }
    });

        // Holster / orientation service
        new MethodChannel(messenger, HOLSTER_CHANNEL).setMethodCallHandler((call, result) -> {
            switch (call.method) {
                // Missing arguments fall back to PROXIMITY mode and the Z axis. For example, a
                // call that passes only mode still starts with axis Z.
                case "start": {
                    String mode = call.argument("mode");
                    String axis = call.argument("axis");
                    startHolsterService(mode == null ? "PROXIMITY" : mode,
                                       axis == null ? "Z" : axis);
                    result.success(null);
                    break;
                }
                case "stop":
                    stopHolsterService();
                    result.success(null);
                    break;
                // Answers from the enabled flag stored in holster_prefs, not by asking the service
                // itself.
                case "isRunning":
                    result.success(isHolsterEnabled());
                    break;
                case "hasAccelerometer": {
                    SensorManager sm =
                        (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                    // A null SensorManager and a device without a default accelerometer both yield
                    // false.
                    boolean has = sm != null && sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
                    result.success(has);
                    break;
                }
                default:
                    result.notImplemented();
            }
        });

        // --- Hardware barcode scanner ---
        hwBarcodeScannerBridge = new HwBarcodeScannerBridge(
                getApplicationContext(),
                new MethodChannel(messenger, BARCODE_CHANNEL)
        );

        // --- Sunmi integrated scanner bridge ---
        sunmiScannerBridge = new SunmiScannerBridge(
                getApplicationContext(),
                new MethodChannel(messenger, SUNMI_SCANNER_CHANNEL)
        );

        // --- System setup verification ---
        systemCheckBridge = new SystemCheckBridge(
                getApplicationContext(),
                new MethodChannel(messenger, SYSTEM_CHECK_CHANNEL)
        );

        // --- Viva app launcher ---
        vivaLauncherBridge = new VivaLauncherBridge(
                () -> this,
                new MethodChannel(messenger, VIVA_CHANNEL)
        );

        // --- getMemoryInfo ---
        new MethodChannel(messenger, SYS_MEM_CHANNEL).setMethodCallHandler((call, result) -> {
            // The four MemoryInfo fields are copied as they are: availMem, totalMem and threshold
            // are byte counts, and lowMemory tells whether available memory has fallen to the
            // threshold.
            if ("getMemoryInfo".equals(call.method)) {
                try {
                    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    // getSystemService can return null; the caller then gets an UNAVAILABLE error
                    // instead of a crash.
                    if (am == null) {
                        result.error("UNAVAILABLE", "ActivityManager null", null);
                        return;
                    }
                    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                    am.getMemoryInfo(mi);
                    Map<String, Object> m = new HashMap<>();
                    m.put("availMem", mi.availMem);
                    m.put("totalMem", mi.totalMem);
                    m.put("threshold", mi.threshold);
                    m.put("lowMemory", mi.lowMemory);
                    result.success(m);
                } catch (Exception e) {
                    // Any exception becomes an ERROR reply carrying its message, so every call
                    // gets an answer.
                    result.error("ERROR", e.getMessage(), null);
                }
            } else {
                result.notImplemented();
            }
        });

        // --- getWifiInfo ---
        new MethodChannel(messenger, WIFI_INFO_CHANNEL).setMethodCallHandler((call, result) -> {
            if ("getWifiInfo".equals(call.method)) {
                try {
                    // WifiManager is taken from the application context rather than from this
                    // activity, so the manager is not tied to the activity instance.
                    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                    if (wm == null) {
                        result.error("UNAVAILABLE", "WifiManager null", null);
                        return;
                    }
                    WifiInfo info = wm.getConnectionInfo();
                    Map<String, Object> m = new HashMap<>();
                    // Without connection info, the reply holds only connected=false and no other
                    // keys.
                    if (info == null) {
                        m.put("connected", false);
                        result.success(m);
                        return;
                    }
                    // A network id of -1 means no network is associated. Connected is then false,
                    // although the remaining fields are still filled in.
                    m.put("connected", info.getNetworkId() != -1);
                    m.put("rssi", info.getRssi());
                    m.put("linkSpeedMbps", info.getLinkSpeed());
                    // The SSID is passed exactly as WifiInfo returns it, which wraps UTF-8 names
                    // in double quotes.
                    m.put("ssid", info.getSSID());
                    m.put("bssid", info.getBSSID());
                    m.put("frequencyMHz", info.getFrequency());
                    // The IPv4 address is sent as the raw int from WifiInfo, not as a dotted
                    // string.
                    m.put("ipAddress", info.getIpAddress());
                    result.success(m);
                } catch (Exception e) {
                    result.error("ERROR", e.getMessage(), null);
                }
            } else {
                result.notImplemented();
            }
        });

        // --- EventChannel for live device-status push ---
        new EventChannel(messenger, DEVICE_STATUS_EVENT_CHANNEL).setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                // The sink is stored before the receiver is registered, so a broadcast delivered
                // right after registration already finds it.
                deviceStatusSink = events;
                // Battery change is a sticky broadcast, so registering usually triggers one
                // onReceive at once. A new listener can therefore get two snapshots close
                // together: that one and the initial push below.
                registerDeviceStatusReceiver();
                // Send initial snapshot
                try {
                    Map<String, Object> snap = buildStatusSnapshot();
                    Log.i(TAG, "deviceStatus initial push: " + snap);
                    // The snapshot is sent at once, so Dart has data before the first Wi-Fi or
                    // battery change.
                    events.success(snap);
                } catch (Exception e) {
                    Log.w(TAG, "deviceStatus initial push error: " + e.getMessage());
                }
            }

            @Override
            public void onCancel(Object arguments) {
                Log.i(TAG, "deviceStatus onCancel");
                // Unregistering first stops further broadcasts. Clearing the sink afterwards makes
                // any onReceive still pending return early.
                unregisterDeviceStatusReceiver();
                deviceStatusSink = null;
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();
        // Bridges are resumed after super.onResume and paused before super.onPause, so they are
        // active only while the activity is resumed.
        if (sunmiScannerBridge != null) sunmiScannerBridge.onActivityResume();
        if (hwBarcodeScannerBridge != null) hwBarcodeScannerBridge.onActivityResume();
    }

    @Override
    public void onPause() {
        if (sunmiScannerBridge != null) sunmiScannerBridge.onActivityPause();
        if (hwBarcodeScannerBridge != null) hwBarcodeScannerBridge.onActivityPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The bridges are disposed and nulled, so the null checks in the lifecycle methods skip
        // them from now on.
        if (hwBarcodeScannerBridge != null) {
            hwBarcodeScannerBridge.dispose();
            hwBarcodeScannerBridge = null;
        }
        if (sunmiScannerBridge != null) {
            sunmiScannerBridge.dispose();
            sunmiScannerBridge = null;
        }
        // The status receiver is removed here too, because the activity can be destroyed without
        // onCancel having run. A receiver left registered would keep the activity alive.
        unregisterDeviceStatusReceiver();
        // Exceptions from super.onDestroy are logged and swallowed, so teardown does not crash the
        // app.
        try {
            super.onDestroy();
        } catch (Exception e) {
            Log.w(TAG, "Ignored exception during onDestroy: " + e.getMessage());
        }
    }

    private void registerDeviceStatusReceiver() {
        // Returns early when a receiver already exists, so a second onListen does not add a
        // duplicate receiver.
        if (deviceStatusReceiver != null) return;
        deviceStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, android.content.Intent intent) {
                // The sink is read once into a local, so the null check and the push use the same
                // value.
                EventChannel.EventSink sink = deviceStatusSink;
                if (sink == null) return;
                try {
                    sink.success(buildStatusSnapshot());
                } catch (Exception e) {
                    Log.w(TAG, "deviceStatus push error: " + e.getMessage());
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        try {
            // From Android 13 the export flag is passed explicitly. RECEIVER_NOT_EXPORTED keeps
            // out other apps' broadcasts, while system broadcasts such as these still arrive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(deviceStatusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(deviceStatusReceiver, filter);
            }
            Log.i(TAG, "deviceStatus receiver registered");
        } catch (Exception e) {
            Log.w(TAG, "deviceStatus register error: " + e.getMessage());
        }
    }

    private void unregisterDeviceStatusReceiver() {
        if (deviceStatusReceiver != null) {
            try {
                // Errors such as the receiver already being unregistered are ignored, and the
                // field is cleared either way.
                unregisterReceiver(deviceStatusReceiver);
            } catch (Exception ignored) {}
            deviceStatusReceiver = null;
        }
    }

    /**
     * Wi-Fi and battery each have their own try block, so a Wi-Fi failure still leaves the battery
     * keys, and the reverse. A key is absent rather than null when its source is unavailable, so
     * the map can be empty.
     */
    private Map<String, Object> buildStatusSnapshot() {
        Map<String, Object> m = new HashMap<>();
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wm != null) {
                m.put("wifiEnabled", wm.isWifiEnabled());
                WifiInfo info = wm.getConnectionInfo();
                if (info != null) {
                    m.put("rssi", info.getRssi());
                    m.put("linkSpeedMbps", info.getLinkSpeed());
                    m.put("frequencyMHz", info.getFrequency());
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "wifi snapshot error: " + e.getMessage());
        }
        try {
            // Passing a null receiver only reads the last sticky battery intent; nothing is
            // registered.
            Intent bat = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (bat != null) {
                int level = bat.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = bat.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // The percentage is level divided by scale, times 100, truncated. Level 37 with
                // scale 50 gives 74. A missing level with the default scale 100 gives -1, and a
                // scale of zero or less also gives -1.
                int pct = scale > 0 ? (int) ((float) level / scale * 100f) : -1;
                int status = bat.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // FULL also counts as charging, so a full battery on a charger reports true.
                boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL;
                m.put("batteryLevel", pct);
                m.put("charging", charging);
            }
        } catch (Exception e) {
            Log.w(TAG, "battery snapshot error: " + e.getMessage());
        }
        return m;
    }

    private void startPaymentForegroundService() {
        Intent intent = new Intent(this, PaymentForegroundService.class);
        try {
            // From Android 8 the service is started with startForegroundService, which obliges it
            // to call startForeground shortly after starting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(this, intent);
            } else {
                startService(intent);
            }
        } catch (Exception e) {
            Log.w(TAG, "startPaymentForegroundService failed: " + e.getMessage());
        }
    }

    private void stopPaymentForegroundService() {
        // Stopping is sent as a start command that carries ACTION_STOP, so the service itself
        // releases its locks and removes its notification.
        Intent intent = new Intent(this, PaymentForegroundService.class);
        intent.setAction(PaymentForegroundService.ACTION_STOP);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(this, intent);
            } else {
                startService(intent);
            }
        } catch (Exception e) {
            Log.w(TAG, "stopPaymentForegroundService route failed: " + e.getMessage());
            // If delivering the stop command fails, the service is stopped directly. Its onDestroy
            // still runs and releases the locks.
            stopService(new Intent(this, PaymentForegroundService.class));
        }
    }

    private void startHolsterService(String mode, String axis) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The permission request is asynchronous and its result is not awaited. The service
            // starts whatever the user answers, using request code 1.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        }
        // Persist holster settings
        SharedPreferences p = getSharedPreferences("holster_prefs", MODE_PRIVATE);
        // The settings are written before the service is started.
        p.edit().putBoolean("enabled", true)
                .putString("mode", mode)
                .putString("orient_axis", axis)
                .apply();
        Intent i = new Intent(this, OrientationService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this, i);
        } else {
            startService(i);
        }
    }

    private void stopHolsterService() {
        SharedPreferences p = getSharedPreferences("holster_prefs", MODE_PRIVATE);
        // Only enabled is reset; mode and orient_axis keep their last values.
        p.edit().putBoolean("enabled", false).apply();
        stopService(new Intent(this, OrientationService.class));
    }

    private boolean isHolsterEnabled() {
        // Defaults to false when the preferences have never been written.
        return getSharedPreferences("holster_prefs", MODE_PRIVATE).getBoolean("enabled", false);
    }
}
