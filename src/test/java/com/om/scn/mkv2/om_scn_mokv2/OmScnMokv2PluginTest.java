/*
 * Exercises the om_scn_mokv2 plugin through App. Method calls go to CH, and events from three
 * event channels, registered with listen, are recorded in toDart as "channel event payload".
 * Devices supplies fake peers: an orderman messaging server with port() and a clients list, and an
 * agent that records the sleep lock and the installed APK. connect is the precondition for the
 * messaging tests: it runs initializeMessaging with a serial, then connectToServer, then waits for
 * connection event 2.
 */
package com.om.scn.mkv2.om_scn_mokv2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.norsarel.odin.agent.AgentApiService;
import com.pelnedor.mobilekassev2.App;
import com.pelnedor.mobilekassev2.Devices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OmScnMokv2PluginTest {
    private static final String CH = "om_scn_mokv2";
    private App app;

    @Before
    public void start() {
        app = App.start();
        // The event channels are listened to before any call, so that early events are recorded
        // too.
        app.listen(CH + "/messages");
        app.listen(CH + "/session");
        app.listen(CH + "/connection");
    }

    @After
    public void stop() {
        app.stop();
    }

    private static Map<String, Object> args(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private App.Answer call(String method, Object... kv) {
        return app.call(CH, method, args(kv));
    }

    private boolean saw(String event) {
        // Events reach toDart asynchronously, so this checks through app.waitFor instead of
        // reading the list once.
        return app.waitFor(() -> app.toDart.contains(event));
    }

    private void connect(String serial) {
        assertTrue(call("initializeMessaging", "serialNumber", serial).isSuccess());
        assertTrue(call("connectToServer", "ip", "127.0.0.1", "port", Devices.orderman.port()).isSuccess());
        // Event 2 on the connection stream marks the link as up; the next test checks that event 1
        // comes before it.
        assertTrue(saw(CH + "/connection event 2"));
    }

    @Test
    public void getPlatformVersionNamesTheAndroidRelease() {
        assertEquals("Android 15", call("getPlatformVersion").value);
    }

    @Test
    public void connectToServerOpensASessionUnderTheSerialsClientId() {
        connect("4711");
        int connecting = app.toDart.indexOf(CH + "/connection event 1");
        assertTrue(connecting >= 0 && connecting < app.toDart.indexOf(CH + "/connection event 2"));
        assertTrue(saw(CH + "/session event null"));
        // The server registers the client under "MOBKA" plus the serial, so serial "4711" gives
        // MOBKA4711.
        assertEquals("[MOBKA4711]", Devices.orderman.clients.toString());
    }

    @Test
    public void sentMessagesAndBinaryDataAreAnsweredOnTheMessagesStream() {
        connect("1");
        assertTrue(call("sendMessage", "message", "hi").isSuccess());
        // The reply to "hi" arrives as its UTF-8 bytes, [104, 105].
        assertTrue(saw(CH + "/messages event [104, 105]"));
        assertTrue(call("sendBinaryData", "data", new byte[] {7, -1, 0}).isSuccess());
        assertTrue(saw(CH + "/messages event [7, -1, 0]"));
    }

    @Test
    public void disconnectPushesDisconnectedAndSendingThenFails() {
        connect("1");
        assertTrue(call("disconnect").isSuccess());
        assertTrue(saw(CH + "/connection event 3"));
        // After disconnect, connection event 3 is pushed and sendMessage answers SEND_FAILED.
        assertEquals("SEND_FAILED", call("sendMessage", "message", "late").code);
    }

    @Test
    public void messagingCallsBeforeInitializeAnswerNotInitialized() {
        // Before initializeMessaging these calls answer NOT_INITIALIZED; once it has run, sending
        // without a connection answers SEND_FAILED instead.
        assertEquals("NOT_INITIALIZED", call("connectToServer", "ip", "127.0.0.1", "port", 1).code);
        assertEquals("NOT_INITIALIZED", call("sendMessage", "message", "x").code);
        assertEquals("NOT_INITIALIZED", call("connectToOrdermanHost").code);
        assertTrue(call("initializeMessaging", "serialNumber", "1").isSuccess());
        assertEquals("SEND_FAILED", call("sendBinaryData", "data", new byte[] {1}).code);
    }

    @Test
    public void aReconnectStormOpensTheCircuitAndConnectAnswersTheBackoff() {
        // Three full connect cycles with different serials; toDart is cleared after each one so
        // later saw checks only match new events.
        for (int i = 1; i <= 3; i++) {
            connect("S" + i);
            app.toDart.clear();
        }
        // The fourth attempt is accepted but ends in event 3, and an immediate retry answers
        // CONNECT_FAILED with a 500 ms backoff message.
        assertTrue(call("initializeMessaging", "serialNumber", "S4").isSuccess());
        assertTrue(call("connectToServer", "ip", "127.0.0.1", "port", Devices.orderman.port()).isSuccess());
        assertTrue(saw(CH + "/connection event 3"));
        App.Answer blocked = call("connectToServer", "ip", "127.0.0.1", "port", Devices.orderman.port());
        assertEquals("CONNECT_FAILED", blocked.code);
        assertEquals("Reconnect backoff active; retry after 500ms", blocked.message);
    }

    @Test
    public void connectToOrdermanHostReachesTheHostTheAgentNames() {
        // After initScnAgent, connectToOrdermanHost connects without an ip or port, and the server
        // registers MOBKA77.
        assertEquals("OK", call("initScnAgent").value);
        assertTrue(call("initializeMessaging", "serialNumber", "77").isSuccess());
        assertTrue(call("connectToOrdermanHost").isSuccess());
        assertTrue(saw(CH + "/connection event 2"));
        assertEquals("[MOBKA77]", Devices.orderman.clients.toString());
    }

    @Test
    public void theScnAgentHoldsTheSleepLockAndReceivesTheUpdate() throws Exception {
        assertEquals("OK", call("initScnAgent").value);
        assertEquals("OK", call("autoSleepLockAcquire", "timeout", 60000).value);
        assertTrue(Devices.agent.isSleepLocked());
        assertEquals("OK", call("autoSleepLockRelease").value);
        assertFalse(Devices.agent.isSleepLocked());

        // The bytes are written to the cache directory; updateApkWithScnAgent answers its own
        // method name, and the agent ends up holding identical bytes.
        byte[] apk = {'P', 'K', 3, 4, 42};
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "update.apk");
        Files.write(file.toPath(), apk);
        assertEquals("updateApkWithScnAgent", call("updateApkWithScnAgent", "path", file.getPath()).value);
        assertArrayEquals(apk, Devices.agent.installedApk);
    }

    @Test
    public void aSecondInitScnAgentReleasesAndUnbindsTheFirst() {
        assertEquals("OK", call("initScnAgent").value);
        assertEquals("OK", call("autoSleepLockAcquire", "timeout", 60000).value);
        assertEquals("OK", call("initScnAgent").value);
        // The second init leaves exactly one unbound service connection, and releasing afterwards
        // still clears the lock taken before it.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertEquals("OK", call("autoSleepLockRelease").value);
        assertFalse(Devices.agent.isSleepLocked());
    }

    @Test
    public void withoutAnAgentTheScnCallsAnswerErrorsOrNothingToDo() {
        // Binding to the agent action is made to fail: init answers "E", acquire answers "E: no
        // agent", release still answers "OK", and update answers its name but installs nothing.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(AgentApiService.ACTION);
        assertEquals("E", call("initScnAgent").value);
        assertEquals("E: no agent", call("autoSleepLockAcquire").value);
        assertEquals("OK", call("autoSleepLockRelease").value);
        assertEquals("updateApkWithScnAgent", call("updateApkWithScnAgent", "path", "/nowhere.apk").value);
        assertNull(Devices.agent.installedApk);
        assertTrue(call("initializeMessaging", "serialNumber", "1").isSuccess());
        assertEquals("CONNECT_FAILED", call("connectToOrdermanHost").code);
    }
}
