/*
 * Tests AgentSDKBinder and the AgentSDK it hands out against the agent service that Devices sets
 * up. That agent's state is its SharedPreferences settings plus fields such as installedApk and
 * logLines. Binding reports through callbacks: onAgentAvailable stores the SDK in sdk and
 * onAgentLost counts in lost, and the main looper must be idled for them to run. Devices is set up
 * before each test and torn down after it.
 */
package com.norsarel.odin.libagent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import com.norsarel.odin.agent.AgentApiService;
import com.pelnedor.mobilekassev2.Devices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AgentSDKTest {

    private Application app;
    private AgentApiService agent;
    private AgentSDK sdk;
    private int lost;

    /**
     * Keeps the latest SDK handed out and counts losses, and the tests read both after binding.
     */
    private final AgentSDKBinder.Callbacks callbacks = new AgentSDKBinder.Callbacks() {
        @Override
        public void onAgentAvailable(AgentSDK agent) {
            sdk = agent;
        }

        @Override
        public void onAgentLost() {
            lost++;
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Devices.setUp(app);
        agent = Devices.agent;
    }

    @After
    public void tearDown() {
        Devices.tearDown();
    }

    /**
     * Idling the main looper delivers the service connection, so sdk is set when bind returns.
     */
    private AgentSDKBinder bind() {
        AgentSDKBinder binder = AgentSDKBinder.create(app, callbacks);
        shadowOf(Looper.getMainLooper()).idle();
        return binder;
    }

    private SharedPreferences.Editor settings() {
        return agent.settings().edit();
    }

    private File file(String name, byte[] content) throws Exception {
        File f = new File(app.getCacheDir(), name);
        Files.write(f.toPath(), content);
        return f;
    }

    @Test
    public void createBindsTheAgentAndReportsItsLossAndClose() {
        AgentSDKBinder binder = bind();
        assertNotNull(binder);
        assertNotNull(sdk);

        // Ending the first bound connection with onBindingDied must call onAgentLost exactly once.
        shadowOf(app).getBoundServiceConnections().get(0).onBindingDied(null);
        assertEquals(1, lost);

        binder.close();
        // close unbinds the one connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void createAnswersNullWhenTheAgentCannotBeBound() {
        // When the agent's action cannot be bound, create returns null.
        shadowOf(app).declareActionUnbindable(AgentApiService.ACTION);
        assertNull(AgentSDKBinder.create(app, callbacks));
    }

    @Test
    public void deviceIdentityAndStateComeFromTheAgent() throws Exception {
        // Settings are committed before binding. MAINTENANCE true reads as Boolean.TRUE, and when
        // unset it reads as null, not false.
        settings().putString(AgentApiService.DEVICE_ID, "D-4711").putString(AgentApiService.DEVICE_NAME, "Till 3")
                .putBoolean(AgentApiService.ENROLLED, true).putString(AgentApiService.SITE_ID, "S-9")
                .putString(AgentApiService.SITE_NAME, "Harbour Bar").putBoolean(AgentApiService.MAINTENANCE, true)
                .commit();
        bind();
        assertEquals("D-4711", sdk.getDeviceID());
        assertEquals("Till 3", sdk.getDeviceName());
        SCNEnrollStatus status = sdk.getSCNEnrollStatus();
        assertTrue(status.enrolled);
        assertEquals("S-9", status.siteId);
        assertEquals("Harbour Bar", status.siteName);
        assertEquals(Boolean.TRUE, sdk.isMaintenanceModeActive());
    }

    @Test
    public void unsetDeviceStateGivesEmptyNamesNotEnrolledAndUnknownMaintenance() throws Exception {
        bind();
        // An unset id and name read as empty strings, and an unpaired printer reads as null.
        assertEquals("", sdk.getDeviceID());
        assertEquals("", sdk.getDeviceName());
        assertFalse(sdk.getSCNEnrollStatus().enrolled);
        assertNull(sdk.isMaintenanceModeActive());
        assertNull(sdk.getPairedPrinter2());
    }

    @Test
    public void enrollStatusWithoutItsSiteIsNull() throws Exception {
        // Enrolled with a site id but no site name yields no status at all.
        settings().putBoolean(AgentApiService.ENROLLED, true).putString(AgentApiService.SITE_ID, "S-9").commit();
        bind();
        assertNull(sdk.getSCNEnrollStatus());
    }

    @Test
    public void pairedPrinterIsTheAgentsDescriptor() {
        settings().putString(AgentApiService.PRINTER_MAC, "00:11:22:33:44:55")
                .putString(AgentApiService.PRINTER_NAME, "Kitchen")
                .putString(AgentApiService.PRINTER_PROTOCOL, "Panasonic").commit();
        bind();
        PairedPrinter printer = sdk.getPairedPrinter2();
        assertEquals("00:11:22:33:44:55", printer.getMac());
        assertEquals("Kitchen", printer.getName());
        assertEquals(PairedPrinter.Protocol.Panasonic, printer.getProtocol());
        // getPairedPrinter gives only the MAC of the same printer.
        assertEquals("00:11:22:33:44:55", sdk.getPairedPrinter());
    }

    @Test
    public void pairedPrinterFallsBackToTheAddressOnlyCall() {
        // With only a MAC set, getPairedPrinter2 uses the address as the name and Bixolon as the
        // protocol. It still equals an object built with the name any.
        settings().putString(AgentApiService.PRINTER_MAC, "66:77:88:99:AA:BB").commit();
        bind();
        PairedPrinter printer = sdk.getPairedPrinter2();
        assertEquals("66:77:88:99:AA:BB", printer.getName());
        assertEquals(new PairedPrinter("66:77:88:99:AA:BB", "any", PairedPrinter.Protocol.Bixolon), printer);
    }

    @Test
    public void sleepLockIsHeldFromAcquireUntilRelease() {
        bind();
        AutoSleepLock lock = sdk.createAutoSleepLock();
        lock.acquire(60000);
        assertTrue(agent.isSleepLocked());
        lock.acquire(1000); // acquired again, the shorter timeout replaces the longer one
        // Idling 1.5 s passes the 1000 ms timeout, so the lock runs out on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(agent.isSleepLocked());
        // release ends a hold before its timeout.
        lock.acquire(60000);
        lock.release();
        assertFalse(agent.isSleepLocked());
    }

    @Test
    public void updateMyApplicationHandsTheApkToTheAgent() throws Exception {
        // The bytes begin with the ZIP signature P K 3 4, and the agent must receive them
        // unchanged together with the interactive flag.
        byte[] apk = {'P', 'K', 3, 4, 42, 43};
        bind();
        sdk.updateMyApplication(file("update.apk", apk), true);
        assertArrayEquals(apk, agent.installedApk);
        assertTrue(agent.installedInteractive);
    }

    @Test
    public void updateMyApplicationIsRefusedWhenDisabledOrWhenTheAgentAnswersAnError() throws Exception {
        bind();
        File text = file("notes.apk", "not an apk".getBytes(StandardCharsets.UTF_8));
        // A file that does not start like an APK is refused with Not an APK.
        Exception refused = assertThrows(Exception.class, () -> sdk.updateMyApplication(text, false));
        assertTrue(refused.getMessage(), refused.getMessage().startsWith("Not an APK"));

        // With self update disabled in this app's config, even a file that starts like an APK is
        // refused. After both refusals no APK has reached the agent.
        sdk.getAppConfig().setValue(AppConfig.KEY_SELF_UPDATE_DISABLED, true);
        File apk = file("update.apk", new byte[] {'P', 'K', 3, 4});
        assertThrows(Exception.class, () -> sdk.updateMyApplication(apk, false));
        assertNull(agent.installedApk);
    }

    @Test
    public void appConfigReadsAndWritesThisPackagesValues() throws Exception {
        bind();
        AppConfig config = sdk.getAppConfig();
        config.setValue(AppConfig.KEY_HOST_ADDRESS, "127.0.0.1");
        // Values keep their type: an int reads back through getInteger, a boolean through
        // getBoolean, and a missing key gives null.
        config.setValue(AppConfig.KEY_HOST_PORT, 4711);
        config.setValue("kiosk", true);
        assertEquals("127.0.0.1", config.getValue(AppConfig.KEY_HOST_ADDRESS));
        assertEquals(Integer.valueOf(4711), config.getInteger(AppConfig.KEY_HOST_PORT));
        assertEquals(Boolean.TRUE, config.getBoolean("kiosk"));
        assertNull(config.getInteger("missing"));
        assertNull(config.getBoolean("missing"));
        // A value stored under another package's config prefix is not visible to this app's
        // AppConfig.
        settings().putString(AgentApiService.CONFIG + "other.app/pin", "1234").commit();
        assertNull(config.getValue("pin"));
    }

    @Test
    public void appConfigFileIsReadThroughItsContentUriAndNamedByItsHash() throws Exception {
        byte[] menu = "menu v2".getBytes(StandardCharsets.UTF_8);
        // The last path segment of the content URI returned by putConfigFile is the hash that
        // getFileHash must report.
        String hash = agent.putConfigFile(app.getPackageName(), "menu", menu).getLastPathSegment();
        bind();
        AppConfig config = sdk.getAppConfig();
        try (InputStream in = config.getFile("menu")) {
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            in.transferTo(read);
            assertArrayEquals(menu, read.toByteArray());
        }
        assertEquals(hash, config.getFileHash("menu"));
        // A key with no file gives null.
        assertNull(config.getFile("missing"));
    }

    @Test
    public void appConfigValueThatIsNotAFileIsRefused() throws Exception {
        bind();
        AppConfig config = sdk.getAppConfig();
        // A plain path is not a config file, so reading it or its hash throws. An empty value
        // yields no hash.
        config.setValue("menu", "/sdcard/menu.json");
        assertThrows(Exception.class, () -> config.getFile("menu"));
        assertThrows(Exception.class, () -> config.getFileHash("menu"));
        config.setValue("menu", "");
        assertNull(config.getFileHash("menu"));
    }

    @Test
    public void logLinesReachTheAgentWhileItHasLoggingOn() {
        bind();
        Log.i("Till", "before");
        settings().putBoolean(AgentApiService.LOGGING, true).commit();
        // Only the line logged while LOGGING is on reaches the agent. Its trailing newline is
        // dropped, and it ends with the tag and message as Till: receipt printed.
        Log.i("Till", "receipt printed\n");
        settings().putBoolean(AgentApiService.LOGGING, false).commit();
        Log.i("Till", "after");

        assertEquals(1, agent.logLines.size());
        assertTrue(agent.logLines.get(0), agent.logLines.get(0).endsWith(" Till: receipt printed"));
    }
}
