/*
 * Drives the app's platform channels through App. App's call invokes a method on a channel and
 * returns an answer holding a value or an error code, broadcast delivers an intent, and toDart
 * records each push back as "channel method payload". Every test starts a fresh App and stops it
 * afterwards. Side effects are read from Robolectric's shadow of the application, namely the
 * broadcasts it sent and the activities it started. The tests cover the barcode scanner's
 * broadcasts and its pause gating, the second scanner's payload fallbacks, system checks with
 * their settings screens, and starting a payment app by URI.
 */
package com.obvotra.mobilekassev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.pelnedor.mobilekassev2.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BridgesTest {
    private static final String BARCODE = "com.pelnedor.mobilekassev2/barcode";
    private static final String SUNMI = "com.pelnedor.mobilekassev2/sunmi_scanner";
    private static final String SYSTEM = "com.pelnedor.mobilekassev2/system_check";
    private static final String VIVA = "com.pelnedor.mobilekassev2/viva";
    private App app;

    @Before
    public void start() {
        app = App.start();
    }

    @After
    public void stop() {
        app.stop();
    }

    /**
     * Builds an argument map from alternating keys and values. For example, args("on", false)
     * gives {on=false}. An odd count throws ArrayIndexOutOfBoundsException, and a key that is not
     * a String throws ClassCastException.
     */
    private static Map<String, Object> args(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /**
     * Returns the action of every broadcast the application has sent so far, so contains checks
     * cover everything since the App started.
     */
    private List<String> sentActions() {
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) actions.add(i.getAction());
        return actions;
    }

    @Test
    public void barcodeScannerDeliversScansWhileResumed() {
        assertEquals(true, app.call(BARCODE, "start", null).value);
        assertTrue(sentActions().contains("com.barcodeservice.on"));
        Intent output = null;
        // If several output-type broadcasts were sent, the loop keeps the last one.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.barcodeservice.settings.output.type".equals(i.getAction())) output = i;
        }
        assertEquals("1", output.getStringExtra("OUTPUT_TYPE"));
        assertEquals(true, app.call(BARCODE, "isStarted", null).value);

        // A string broadcast becomes an onBarcode push whose JSON carries the data and the
        // symbology; the newest push is the last element of toDart.
        app.broadcast("com.barcodeservice.broadcast.string", args("barcodedata", "4006381333931", "symbology", 3));
        assertEquals("com.pelnedor.mobilekassev2/barcode onBarcode {\"data\": \"4006381333931\", \"symbology\": 3}",
                app.toDart.get(app.toDart.size() - 1));
        app.broadcast("com.barcodeservice.scan.result.timeout", null);
        assertEquals("com.pelnedor.mobilekassev2/barcode onTimeout null", app.toDart.get(app.toDart.size() - 1));

        // While the controller is paused a scan adds nothing to toDart; after resume the next scan
        // adds exactly one entry.
        app.controller.pause();
        int paused = app.toDart.size();
        app.broadcast("com.barcodeservice.broadcast.string", args("barcodedata", "1"));
        assertEquals(paused, app.toDart.size());
        app.controller.resume();
        app.broadcast("com.barcodeservice.broadcast.string", args("barcodedata", "2"));
        assertEquals(paused + 1, app.toDart.size());

        // Each of these four calls should send its own broadcast, so all four actions are checked
        // together afterwards.
        app.call(BARCODE, "triggerScan", null);
        app.call(BARCODE, "stopScan", null);
        app.call(BARCODE, "setBeep", args("on", false));
        app.call(BARCODE, "setVirtualButton", args("on", true));
        List<String> actions = sentActions();
        assertTrue(actions.contains("com.barcodeservice.start.scan"));
        assertTrue(actions.contains("com.barcodeservice.stop.scan"));
        assertTrue(actions.contains("com.barcodeservice.settings.beepsound.off"));
        assertTrue(actions.contains("com.barcodeservice.settings.virtualbutton.on"));

        assertEquals(true, app.call(BARCODE, "stop", null).value);
        assertEquals(false, app.call(BARCODE, "isStarted", null).value);
        assertTrue(sentActions().contains("com.barcodeservice.off"));
    }

    @Test
    public void sunmiScannerTakesDataThenSourceBytesThenLegacyBarcode() {
        // ShadowBuild sets the manufacturer and model that isSunmiDevice and getDeviceModel read
        // back.
        ShadowBuild.setManufacturer("SUNMI");
        ShadowBuild.setModel("V2s");
        assertEquals(true, app.call(SUNMI, "isSunmiDevice", null).value);
        assertEquals("V2s", app.call(SUNMI, "getDeviceModel", null).value);
        assertEquals(false, app.call(SUNMI, "isStarted", null).value);
        app.call(SUNMI, "start", null);
        assertEquals(true, app.call(SUNMI, "isStarted", null).value);

        String action = "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED";
        app.broadcast(action, args("data", "ABC"));
        List<Object> bytes = new ArrayList<>();
        // Each byte is boxed as an Integer, so source_byte arrives as a list of ints; the expected
        // push data "123" shows the surrounding spaces are trimmed.
        for (byte b : " 123 ".getBytes(StandardCharsets.UTF_8)) bytes.add((int) b);
        app.broadcast(action, args("source_byte", bytes));
        // The key "barocode" is spelled exactly as the legacy broadcast carries it; the last three
        // pushes are then checked in arrival order.
        app.broadcast("scan.rcv.message", args("barocode", "LEG"));
        int n = app.toDart.size();
        assertEquals(SUNMI + " onScan {\"data\": \"ABC\", \"source\": \"" + action + "\"}", app.toDart.get(n - 3));
        assertTrue(app.toDart.get(n - 2).contains("\"data\": \"123\""));
        assertTrue(app.toDart.get(n - 1).contains("\"data\": \"LEG\""));

        // After stop, a further scan leaves toDart at the same size.
        app.call(SUNMI, "stop", null);
        app.broadcast(action, args("data", "ignored"));
        assertEquals(n, app.toDart.size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void systemCheckReportsPackagesPermissionsAndDevice() {
        // These system flags read false in the Robolectric environment, and the standby bucket is
        // only checked to be an Integer.
        assertEquals(false, app.call(SYSTEM, "own_isIgnoringBatteryOptimizations", null).value);
        assertEquals(false, app.call(SYSTEM, "own_isBackgroundRestricted", null).value);
        assertEquals(false, app.call(SYSTEM, "system_isPowerSaveMode", null).value);
        assertTrue(app.call(SYSTEM, "own_getStandbyBucket", null).value instanceof Integer);

        Map<String, Object> viva = (Map<String, Object>) app.call(SYSTEM, "checkPackage",
                args("packageName", "com.viva.payapp")).value;
        assertEquals(true, viva.get("installed"));
        Map<String, Object> none = (Map<String, Object>) app.call(SYSTEM, "checkPackage",
                args("packageName", "no.such.app")).value;
        assertEquals(false, none.get("installed"));
        // A call without packageName answers the error code "ARG" instead of a value.
        assertEquals("ARG", app.call(SYSTEM, "checkPackage", null).code);

        assertEquals(args("granted", false), app.call(SYSTEM, "checkPermission",
                args("permission", "android.permission.CAMERA")).value);
        assertEquals(args("granted", false), app.call(SYSTEM, "checkPermissionForPackage",
                args("permission", "android.permission.CAMERA", "packageName", "com.viva.payapp")).value);

        Map<String, Object> device = (Map<String, Object>) app.call(SYSTEM, "getDeviceInfo", null).value;
        assertEquals(Build.VERSION.SDK_INT, device.get("sdkInt"));
    }

    @Test
    public void systemCheckOpensSettingsScreens() {
        ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
        // Each pair links a channel method to the Settings action it must start;
        // getNextStartedActivity consumes one started intent per call, so the loop checks them one
        // at a time.
        String[][] screens = {
            {"action_openAppDetailsSettings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS},
            {"action_openUsageAccessSettings", Settings.ACTION_USAGE_ACCESS_SETTINGS},
            {"action_openAppNotificationSettings", Settings.ACTION_APP_NOTIFICATION_SETTINGS},
            {"action_openOverlaySettings", Settings.ACTION_MANAGE_OVERLAY_PERMISSION},
            {"action_openBatteryOptimizationSettings", Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS},
            {"action_requestIgnoreBatteryOptimization", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS},
        };
        for (String[] s : screens) {
            assertEquals(s[0], true, app.call(SYSTEM, s[0], null).value);
            Intent started = system.getNextStartedActivity();
            assertNotNull(s[0], started);
            assertEquals(s[1], started.getAction());
        }
    }

    @Test
    public void vivaStartsTheAppThatHandlesTheUri() {
        String uri = "vivapayclient://pay/v1?amount=1250";
        assertEquals("OK", app.call(VIVA, "start", args("uri", uri, "package", "com.viva.payapp")).value);
        // The payment intent is read from the shadow of app.activity, not from the application.
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(uri, started.getDataString());
        assertEquals("com.viva.payapp", started.getPackage());

        // A URI scheme that the package does not handle answers "NOT_INSTALLED", and a call
        // without uri answers "keine URI" as its value, not as an error code.
        assertEquals("NOT_INSTALLED", app.call(VIVA, "start",
                args("uri", "otherscheme://pay", "package", "com.viva.payapp")).value);
        assertEquals("keine URI", app.call(VIVA, "start", args("package", "com.viva.payapp")).value);
        assertEquals(true, app.call(VIVA, "isInstalled", args("package", "com.viva.payapp")).value);
        assertFalse((Boolean) app.call(VIVA, "isInstalled", args("package", "no.such.app")).value);
    }
}
