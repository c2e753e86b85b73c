/*
 * Drives the worldline_smartpos_plugin channel under Robolectric and checks what the plugin
 * answers from the device services: device information, SIM APNs, printing, NFC and Mifare cards,
 * the chip card reader, feature checks and service binding. The tests share the app field, which
 * call starts on its first use in a test and stop ends after each test. Arguments are JSON text
 * parsed before the call. value demands a successful answer and returns its value, while call
 * hands back the whole answer so failure codes can be checked.
 */
package x3000.online.worldline_smartpos_plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.pelnedor.mobilekassev2.App;
import com.pelnedor.mobilekassev2.Json;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WorldlineSmartposPluginTest {
    private App app;

    /**
     * Runs after every test: clears the services property so it does not reach the next test, and
     * stops the App only if one was started.
     */
    @After
    public void stop() {
        System.clearProperty("smartpos.services");
        if (app != null) app.stop();
    }

    /**
     * A null jsonArgs is sent as null arguments, not parsed, for methods that take none.
     */
    private App.Answer call(String method, String jsonArgs) {
        if (app == null) app = App.start();
        return app.call("worldline_smartpos_plugin", method, jsonArgs == null ? null : Json.parse(jsonArgs));
    }

    private Object value(String method, String jsonArgs) {
        App.Answer answer = call(method, jsonArgs);
        assertTrue(method + ": " + answer, answer.isSuccess());
        return answer.value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        // A null value passes through as null; a value that is no map throws ClassCastException
        // here.
        return (Map<String, Object>) value;
    }

    @Test
    public void deviceInformationComesFromTheDevice() {
        assertEquals("SP24A0017311", value("getSerialNumber", null));
        assertEquals("2.4.1", value("getFirmwareVersion", null));
        assertEquals(true, map(value("getDeviceMode", null)).get("isProduction"));
        assertTrue(map(value("getCPUStats", null)).containsKey("processes"));
        Map<String, Object> memory = map(((List<?>) map(value("getMemoryStats", null)).get("storages")).get(0));
        assertEquals("Memory", memory.get("name"));
        // The total must come back as a Float: assertEquals on objects would fail for a Double of
        // the same value.
        assertEquals(3072f, memory.get("total"));
        Map<String, Object> active = map(map(value("getNetworkInfo", null)).get("activeNetwork"));
        assertEquals("kasse", active.get("ssid"));
        assertEquals("192.168.1.1", active.get("gateway"));
        // Compares printed forms, so the answer must match in key order and number formatting as
        // well as in values.
        assertEquals(Json.parse("{\"level\": 80.0, \"isCharging\": false}").toString(),
                map(value("getBatteryStatus", null)).toString());
        assertTrue(((List<?>) value("requestSupportedCiphers", null)).stream().anyMatch(c -> c.toString().startsWith("AES")));
    }

    @Test
    public void simApnIsSelectedAndDeletedPerSlot() {
        // Slot ids come back as strings, not numbers.
        assertEquals(Json.parse("[\"0\", \"1\"]"), value("getSimSlotIds", null));
        String apn = "{\"slotId\": \"1\", \"apn\": {\"carrierName\": \"A1\", \"apnName\": \"a1.net\"}}";
        assertEquals("SUCCESS", map(value("selectSimApn", apn)).get("status"));
        List<?> sims = (List<?>) value("getSimData", null);
        // Slot 0 is expected to have no APNs, so the selection went only to slot 1.
        assertEquals(0, ((List<?>) map(sims.get(0)).get("apns")).size());
        Map<String, Object> selected = map(((List<?>) map(sims.get(1)).get("apns")).get(0));
        assertEquals("a1.net", selected.get("apnName"));
        // A password that was not given reads back as an empty string, not null.
        assertEquals("", selected.get("apnPassword"));

        assertEquals("SUCCESS", map(value("deleteSimApn", apn)).get("status"));
        // A second delete of the same APN finds nothing, so the first one removed it.
        assertEquals("APN_NOT_FOUND", map(value("deleteSimApn", apn)).get("status"));
        // Only the slot id matches the quoted "1" (the carrier name is "A1"), so this selects the
        // same APN on slot 7, which does not exist.
        assertEquals("SLOT_NOT_FOUND", map(value("selectSimApn", apn.replace("\"1\"", "\"7\""))).get("status"));
        // Without an apn the call itself fails with a code, unlike the statuses above, which come
        // in successful answers.
        assertEquals("INVALID_ARGUMENTS", call("selectSimApn", "{\"slotId\": \"1\"}").code);
    }

    @Test
    public void printDocumentSendsEachElementTypeAndDropsUnknownOrIncompleteOnes() {
        String document = "{\"document\": ["
                + "{\"type\": \"LINE\", \"data\": \"Receipt 17\", \"printLineProperties\": {\"isBold\": true}},"
                + "{\"type\": \"LIST_OF_LINES\", \"listOfLines\": [{\"data\": \"Coffee\"}, {\"data\": \"Cake\"}]},"
                + "{\"type\": \"LEFT_RIGHT\", \"printLineObjectLeft\": {\"data\": \"Total\"}, \"printLineObjectRight\": {\"data\": \"7,80\"}},"
                + "{\"type\": \"IMAGE\", \"imageSource\": {\"imageByteArray\": [1, 2, 3]}},"
                + "{\"type\": \"EMPTY_LINES\"},"
                + "{\"type\": \"BARCODE\", \"contents\": \"R-17\", \"printBarcodeProperties\": {}},"
                + "{\"type\": \"LEFT_RIGHT\", \"printLineObjectLeft\": {\"data\": \"no right side\"}},"
                + "{\"type\": \"IMAGE\"}, {\"type\": \"TABLE\"}]}";
        Map<String, Object> printed = map(value("printDocument", document));
        assertEquals("SUCCESS", printed.get("status"));
        // Nine elements go in and six are counted: the second LEFT_RIGHT lacks its right side, the
        // second IMAGE lacks its source, and TABLE is not a known type, so those three are
        // dropped.
        assertEquals("document 1 printed: 6 elements", printed.get("message"));
        assertEquals("OK", map(value("getExtendedStatusOfPrinter", null)).get("status"));

        // With no properties a line holds 32 characters; fontSize 32 gives 24, and fontSize 1
        // fails with ERROR.
        assertEquals(32, value("getMaxCharactersPerLine", "{\"printLineObject\": {\"data\": \"x\"}}"));
        assertEquals(24, value("getMaxCharactersPerLine",
                "{\"printLineObject\": {\"data\": \"x\", \"printLineProperties\": {\"fontSize\": 32}}}"));
        assertEquals("ERROR", call("getMaxCharactersPerLine",
                "{\"printLineObject\": {\"data\": \"x\", \"printLineProperties\": {\"fontSize\": 1}}}").code);
        assertEquals("INVALID_ARGUMENTS", call("printDocument", "{}").code);
    }

    @Test
    public void nfcDataReadsBackAsWritten() {
        assertEquals("04A2245B1C6F80", map(value("readNfcUID", null)).get("uid"));
        assertEquals("SUCCESS", map(value("writeNfcData", "{\"auth\": \"ffffffffffff\", \"data\": \"card 42\"}")).get("status"));
        // The key was written in lowercase and is read in uppercase, so keys are expected to match
        // regardless of case.
        assertEquals("card 42", map(value("readNfcData", "{\"auth\": \"FFFFFFFFFFFF\"}")).get("nfcData"));
        // A wrong key is a status in a successful answer, since value asserts success.
        assertEquals("AUTH_FAILED", map(value("readNfcData", "{\"auth\": \"000000000000\"}")).get("status"));
    }

    @Test
    public void mifareSectorsReadBackAsWrittenBehindTheirKey() {
        // Each sector holds 48 bytes, written as 96 hex characters.
        String two = "11".repeat(48), five = "A5".repeat(48);
        String write = "{\"mifareSectorRequest\": {\"useKeyB\": true, \"sectors\": ["
                + "{\"index\": 2, \"key\": \"D3F7D3F7D3F7\", \"data\": \"" + two + "\"},"
                + "{\"index\": 5, \"key\": \"D3F7D3F7D3F7\", \"data\": \"" + five + "\"}]}}";
        assertEquals("SUCCESS", map(value("writeMifareSectors", write)).get("status"));
        // Reading uses a different key from the one used for writing, and asks for sector 5 before
        // sector 2.
        String read = "{\"mifareSectorRequest\": {\"sectors\": [{\"index\": 5, \"key\": \"FFFFFFFFFFFF\"}, {\"index\": 2, \"key\": \"FFFFFFFFFFFF\"}]}}";
        // The data comes back in the order of the request: sector 5, then sector 2.
        assertEquals(List.of(five, two), map(value("readMifareSectors", read)).get("data"));
        assertEquals("AUTH_FAILED", map(value("readMifareSectors", read.replace("FFFFFFFFFFFF", "000000000000"))).get("status"));
        assertEquals("INVALID_ARGUMENTS", call("writeMifareSectors", "{}").code);
    }

    @Test
    public void chipCardOpensAnswersApdusAndCloses() {
        assertEquals("SUCCESS", map(value("openCardReader", null)).get("status"));
        Map<String, Object> select = map(Json.parse("{\"bufferSize\": 2}"));
        // The APDU is put in after parsing because JSON text has no byte array; these calls use
        // app.call directly, with the App that openCardReader started.
        select.put("apdu", new byte[] {0, (byte) 0xA4, 4, 0, 7, (byte) 0xA0, 0, 0, 0, 4, 0x10, 0x10});
        assertArrayEquals(new byte[] {(byte) 0x90, 0}, (byte[]) map(app.call("worldline_smartpos_plugin", "sendAPDU", select).value).get("responseData"));
        // closeAfterResponse closes the reader once this response is sent, so the same request
        // after it finds the reader NOT_OPEN.
        Map<String, Object> uid = map(Json.parse("{\"closeAfterResponse\": true}"));
        uid.put("apdu", new byte[] {(byte) 0xFF, (byte) 0xCA, 0, 0, 0});
        assertArrayEquals(new byte[] {(byte) 0x8A, 0x3F, 2, (byte) 0xC1, (byte) 0x90, 0},
                (byte[]) map(app.call("worldline_smartpos_plugin", "sendAPDU", uid).value).get("responseData"));
        assertEquals("NOT_OPEN", map(app.call("worldline_smartpos_plugin", "sendAPDU", uid).value).get("status"));
        assertEquals("INVALID_ARGUMENTS", call("sendAPDU", "{}").code);
        assertEquals(true, value("closeCardReader", null));

        // The UID is the first four response bytes of the UID APDU above, as uppercase hex.
        assertEquals("8A3F02C1", map(value("readChipCardUID", null)).get("uid"));
        assertEquals("SUCCESS", map(value("readEidData", null)).get("status"));
    }

    @Test
    public void featuresAreTheDevicesAndAnUnknownNameIsInvalid() {
        assertTrue(((List<?>) value("getAvailableFeatures", null)).contains("NFC"));
        assertEquals(true, value("isFeatureAvailable", "{\"feature\": \"PRINTER\"}"));
        // A known feature the device lacks gives false rather than an error.
        assertEquals(false, value("isFeatureAvailable", "{\"feature\": \"ETHERNET\"}"));
        // Names are matched by case: "printer" is invalid where "PRINTER" is accepted.
        assertEquals("INVALID_FEATURE", call("isFeatureAvailable", "{\"feature\": \"printer\"}").code);
    }

    @Test
    public void aServiceTheDeviceLacksIsNotConnectedAndDetachingUnbindsAllSix() {
        // The list leaves out the printer service, so the printer status fails and the printer is
        // reported missing.
        System.setProperty("smartpos.services", "smartPosInfo,security,nfc,chipCardReader,featureCheck");
        assertEquals("SERVICE_NOT_CONNECTED", call("getExtendedStatusOfPrinter", null).code);
        assertEquals(false, value("isFeatureAvailable", "{\"feature\": \"PRINTER\"}"));

        ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
        // Six connections are expected to be bound even with the printer service left out.
        assertEquals(6, system.getBoundServiceConnections().size());
        app.stop();
        // Clearing the field keeps stop from stopping the App a second time.
        app = null;
        assertTrue(system.getBoundServiceConnections().isEmpty());
        assertFalse(system.getUnboundServiceConnections().isEmpty());
    }

    @Test
    public void aConfigurationChangeRebindsTheServicesWithTheNewActivity() {
        app = App.start();
        ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
        // Counts the connections the App already holds, so that only the new plugin's own six are
        // checked.
        int others = system.getBoundServiceConnections().size();
        // A second engine with a fresh plugin, attached to its own activity, so its bindings can
        // be followed apart from the App's.
        FlutterEngine engine = new FlutterEngine(app.activity);
        WorldlineSmartposPlugin plugin = new WorldlineSmartposPlugin();
        engine.getPlugins().add(plugin);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        plugin.onAttachedToActivity(new ActivityPluginBinding(first.get()));
        assertEquals(others + 6, system.getBoundServiceConnections().size());

        // Detaching for a configuration change unbinds all six before the old activity is
        // destroyed; reattaching with the new activity binds them again.
        plugin.onDetachedFromActivityForConfigChanges();
        first.destroy();
        assertEquals(others, system.getBoundServiceConnections().size());
        plugin.onReattachedToActivityForConfigChanges(
                new ActivityPluginBinding(Robolectric.buildActivity(Activity.class).setup().get()));
        assertEquals(others + 6, system.getBoundServiceConnections().size());
        // A final detach unbinds them too, leaving only the App's own connections; the App itself
        // is ended by stop.
        plugin.onDetachedFromActivity();
        assertEquals(others, system.getBoundServiceConnections().size());
        engine.destroy();
    }
}
