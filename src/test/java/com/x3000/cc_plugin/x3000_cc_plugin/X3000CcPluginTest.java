/*
 * Calls the x3000_cc_plugin channel with arguments written as JSON text and parsed by Json.parse,
 * and parses the plugin's JSON string answers back into maps. A Softpos request starts with
 * SoftposCCTransaction, and SoftposResult is then polled through app.waitFor until it reports
 * isAvailable. Evronix calls need EvronixInitCC with a host and port first. They are then answered
 * either synchronously through call or asynchronously through send, whose callbacks fill an array
 * that waitFor polls. Chip reads place or remove a card on Devices.smartPosDevice and check the
 * status and UID reported back.
 */
package com.x3000.cc_plugin.x3000_cc_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import com.pelnedor.mobilekassev2.App;
import com.pelnedor.mobilekassev2.Devices;
import com.pelnedor.mobilekassev2.Json;

import io.flutter.plugin.common.MethodChannel;
import io.renbeza.app.RenbezaService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/**
 * The x3000 plugin's Softpos and Evronix jobs through its channel in the running MainActivity:
 * Softpos against the Renbeza app stand-in, Evronix against the TECS terminal stand-in and the
 * SmartPOS device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class X3000CcPluginTest {
    /**
     * JUnit builds a new test instance for each test method, so this initializer gives every test
     * a fresh App before the test body runs.
     */
    private final App app = App.start();

    @After
    public void stop() {
        app.stop();
    }

    private App.Answer call(String method, String jsonArgs) {
        // Null JSON sends null arguments, not an empty map.
        return app.call("x3000_cc_plugin", method, jsonArgs == null ? null : Json.parse(jsonArgs));
    }

    private Object value(String method, String jsonArgs) {
        App.Answer answer = call(method, jsonArgs);
        // The message carries the method name and the whole answer, so a failure shows the error
        // that came back.
        assertTrue(method + ": " + answer, answer.isSuccess());
        return answer.value;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> json(String method, String jsonArgs) {
        // The method's success value must be a String holding a JSON object; anything else fails
        // the cast.
        return (Map<String, Object>) Json.parse((String) value(method, jsonArgs));
    }

    /** Starts a Softpos request and waits (bounded) for its result. */
    private Map<String, Object> softpos(String jsonArgs) {
        assertEquals("OK", value("SoftposCCTransaction", jsonArgs));
        // A raw array is used because Java cannot create a generic array. It lets the lambda both
        // store each polled map and test it.
        Map<String, Object>[] result = new Map[1];
        // Each poll calls SoftposResult again. The map from the final poll, the one with
        // isAvailable true, is returned, and the assertion fails if waitFor gives up first.
        assertTrue(app.waitFor(() -> Boolean.TRUE.equals((result[0] = json("SoftposResult", null)).get("isAvailable"))));
        return result[0];
    }

    private void initSoftpos() {
        value("SoftposInitCC", "{\"merchantId\": \"M-100\", \"credentials\": \"c\", \"integratorId\": \"till\", \"label\": \"2.0.0\"}");
    }

    private void initEvronix(int port) {
        // The port goes out as a JSON string, not a number.
        value("EvronixInitCC", "{\"terminalId\": \"03123456\", \"password\": \"12345678\", \"host\": \"127.0.0.1\", \"port\": \"" + port + "\"}");
    }

    @Test
    public void platformVersionNamesTheAndroidRelease() {
        assertEquals("Gigaset Android " + Build.VERSION.RELEASE, value("getPlatformVersion", null));
    }

    @Test
    public void beforeInitTheCallsAnswerNotInitialised() {
        // Before init, the Evronix calls fail with the error code NOT_INITIALIZED. The SmartPOS
        // read and cancel calls instead succeed with a JSON status of not_initialized, and no
        // Softpos request id exists yet.
        for (String method : new String[] {"EvronixRequestTransactionID", "EvronixGetLastTransactionId"}) {
            assertEquals("NOT_INITIALIZED", call(method, null).code);
        }
        assertEquals("NOT_INITIALIZED", call("EvronixGetTransactionDetails", "{\"transactionId\": \"1\"}").code);
        assertEquals("not_initialized", json("EvronixSmartposReadChip", "{\"timeoutSeconds\": 1}").get("status"));
        assertEquals("not_initialized", json("EvronixSmartposCancelReadChip", null).get("status"));
        assertNull(value("SoftposLastRequestId", null));
    }

    @Test
    public void softposPaymentIsStoredByRequestIdAndLookedUp() {
        initSoftpos();
        // Type "0" is a payment with the amount in cents, so "1250" must show as AMOUNT 12.50 EUR
        // on the receipt.
        Map<String, Object> paid = softpos("{\"type\": \"0\", \"amount\": \"1250\", \"currency\": \"EUR\", \"reference\": \"table 4\", \"sessionID\": \"s1\"}");
        String requestId = (String) value("SoftposLastRequestId", null);
        assertEquals(requestId, paid.get("requestId"));
        assertEquals("PAYMENT 1250 table 4 541333******0011 NETS-T1 Mastercard", paid.get("type") + " " + paid.get("amount") + " "
                + paid.get("posReferenceId") + " " + paid.get("pan") + " " + paid.get("terminalId") + " " + paid.get("scheme"));
        assertTrue((String) paid.get("receipt"), ((String) paid.get("receipt")).contains("AMOUNT 12.50 EUR"));

        // Type "4" with the request id as reference looks up the stored result. It must return the
        // same referenceNumber and leave the last request id unchanged.
        Map<String, Object> found = softpos("{\"type\": \"4\", \"reference\": \"" + requestId + "\"}");
        assertEquals(paid.get("referenceNumber"), found.get("referenceNumber"));
        assertEquals(requestId, value("SoftposLastRequestId", null));
        value("SoftposClearLastRequestId", null);
        assertNull(value("SoftposLastRequestId", null));
    }

    @Test
    public void softposRefundKeepsItsReference() {
        initSoftpos();
        // Type "2" is a refund; its reference must come back as posReferenceId.
        Map<String, Object> refund = softpos("{\"type\": \"2\", \"amount\": \"500\", \"currency\": \"EUR\", \"reference\": \"return 7\", \"sessionID\": \"s2\"}");
        assertEquals("REFUND 500 return 7", refund.get("type") + " " + refund.get("amount") + " " + refund.get("posReferenceId"));
    }

    @Test
    public void softposReversalReversesATransactionOnce() {
        initSoftpos();
        String id = (String) softpos("{\"type\": \"0\", \"amount\": \"1250\", \"currency\": \"EUR\", \"reference\": \"r\"}").get("referenceNumber");
        // Type "1" reverses the payment whose referenceNumber is the reference. For a
        // referenceNumber X, the reversal reports type REFUND and referenceNumber V-X.
        String reversal = "{\"type\": \"1\", \"amount\": \"1250\", \"reference\": \"" + id + "\"}";
        Map<String, Object> reversed = softpos(reversal);
        assertEquals("REFUND V-" + id, reversed.get("type") + " " + reversed.get("referenceNumber"));
        // Sending the identical reversal again must fail with error 1820 from PROCESSOR, so a
        // transaction can be reversed only once.
        Map<String, Object> again = softpos(reversal);
        assertEquals("true 1820 PROCESSOR", again.get("isError") + " " + again.get("errorCode") + " " + again.get("origin"));
    }

    @Test
    public void softposRequestWithoutTheRenbezaAppIsNotSubmitted() {
        // Binding to the Renbeza service is made to fail. The request must then fail locally with
        // requestSubmitted false and error 100, and no request id may be stored.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RenbezaService.PACKAGE, RenbezaService.class.getName()));
        initSoftpos();
        Map<String, Object> failed = softpos("{\"type\": \"0\", \"amount\": \"1250\", \"currency\": \"EUR\", \"reference\": \"r\"}");
        assertEquals("true false 100 LOCAL", failed.get("isError") + " " + failed.get("requestSubmitted") + " "
                + failed.get("errorCode") + " " + failed.get("origin"));
        assertNull(value("SoftposLastRequestId", null));
    }

    @Test
    public void evronixTransactionsRunOnTheTecsTerminal() {
        // 20008 is the port that every successful Evronix test uses.
        initEvronix(20008);
        // A 20-digit numeric reference becomes the transactionId. Evronix amounts are decimal
        // strings such as "12.50", unlike the cents used by Softpos, and the receipt puts the
        // currency first.
        String purchase = "00000000000000000101";
        Map<String, Object> paid = json("EvronixCCTransaction", "{\"type\": \"0\", \"amount\": \"12.50\", \"reference\": \"" + purchase + "\"}");
        assertEquals(purchase + " 0000", paid.get("transactionId") + " " + paid.get("responseCode"));
        assertTrue(((String) paid.get("receipt")).contains("AMOUNT EUR 12.50"));
        assertEquals(purchase, json("EvronixGetLastTransactionId", null).get("transactionId"));
        // Types "1" and "2" need no reference here. Type "5" with amount 0 and
        // RequestTransactionID must each yield a 20-character id.
        assertEquals("0000", json("EvronixCCTransaction", "{\"type\": \"1\", \"amount\": \"12.50\"}").get("responseCode"));
        assertEquals("0000", json("EvronixCCTransaction", "{\"type\": \"2\", \"amount\": \"5.00\"}").get("responseCode"));
        assertEquals(20, ((String) json("EvronixCCTransaction", "{\"type\": \"5\", \"amount\": \"0\"}").get("transactionId")).length());
        assertEquals(20, ((String) json("EvronixRequestTransactionID", null).get("transactionId")).length());
        Map<String, Object> details = json("EvronixGetTransactionDetails", "{\"transactionId\": \"" + purchase + "\"}");
        assertEquals(purchase + " 0000", details.get("transactionId") + " " + details.get("responseCode"));
        assertTrue(((String) details.get("receipt")).contains("AMOUNT EUR 12.50"));
    }

    /** Starts a call without waiting; its answer (the value, or the error code) lands in answers[i]. */
    private void send(String method, String jsonArgs, Object[] answers, int i) {
        // The callbacks may run after this returns. The slot stays null until then, and an error
        // or notImplemented puts the code or that word where a value would go.
        app.messenger.callMethod("x3000_cc_plugin", method, jsonArgs == null ? null : Json.parse(jsonArgs), new MethodChannel.Result() {
            public void success(Object result) { answers[i] = result; }
            public void error(String code, String message, Object details) { answers[i] = code; }
            public void notImplemented() { answers[i] = "notImplemented"; }
        });
    }

    @Test
    @SuppressWarnings("unchecked")
    public void evronixRequestsSentTogetherEachRunWithAndAnswerTheirOwnValues() {
        initEvronix(20008);
        Object[] answers = new Object[3];
        send("EvronixCCTransaction", "{\"type\": \"0\", \"amount\": \"12.50\", \"reference\": \"00000000000000000111\"}", answers, 0);
        send("EvronixCCTransaction", "{\"type\": \"2\", \"amount\": \"5.00\"}", answers, 1);
        send("EvronixRequestTransactionID", null, answers, 2);
        // All three calls are in flight together, and each slot must get the answer to its own
        // request, not to another.
        assertTrue(app.waitFor(() -> answers[0] != null && answers[1] != null && answers[2] != null));
        Map<String, Object> paid = (Map<String, Object>) Json.parse((String) answers[0]);
        assertEquals("00000000000000000111 0000", paid.get("transactionId") + " " + paid.get("responseCode"));
        assertTrue((String) paid.get("receipt"), ((String) paid.get("receipt")).contains("AMOUNT EUR 12.50"));
        Map<String, Object> refund = (Map<String, Object>) Json.parse((String) answers[1]);
        assertTrue((String) refund.get("receipt"), ((String) refund.get("receipt")).contains("AMOUNT EUR 5.00"));
        assertEquals(20, ((String) ((Map<String, Object>) Json.parse((String) answers[2])).get("transactionId")).length());
    }

    @Test
    public void positResultWithoutExtrasIsRecordedAsAnError() {
        // The class is built directly on the activity. An Intent with no extras must set the error
        // flag and an errorText starting with NO_EXTRA.
        posit_evronix_impl posit = new posit_evronix_impl(app.activity);
        posit.setIntentResponse(new Intent());
        assertEquals("true NO_EXTRA Vorgang wurde abgebrochen!", posit.errorOccured + " " + posit.errorText);
    }

    @Test
    public void evronixPreauthIsCapturedOrCancelled() {
        initEvronix(20008);
        // Type "90" pre-authorises 30.00 and type "91" captures 25.00 against its transactionId.
        // Type "92" cancels a second pre-authorisation of 20.00.
        String captured = (String) json("EvronixCCTransaction", "{\"type\": \"90\", \"amount\": \"30.00\"}").get("transactionId");
        assertEquals("0000", json("EvronixCCTransaction", "{\"type\": \"91\", \"amount\": \"25.00\", \"reference\": \"" + captured + "\"}").get("responseCode"));
        String cancelled = (String) json("EvronixCCTransaction", "{\"type\": \"90\", \"amount\": \"20.00\"}").get("transactionId");
        assertEquals("0000", json("EvronixCCTransaction", "{\"type\": \"92\", \"amount\": \"20.00\", \"reference\": \"" + cancelled + "\"}").get("responseCode"));
    }

    @Test
    public void evronixPaymentWithAReferenceThatIsNoNumberIsAnErrorAtOnce() {
        initEvronix(20008);
        // A reference that is not a number must be refused with EVRONIX_ERROR, with the reference
        // named in the message and in under 5000 ms. A valid payment afterwards must still
        // succeed.
        long start = System.currentTimeMillis();
        App.Answer refused = call("EvronixCCTransaction", "{\"type\": \"0\", \"amount\": \"12.50\", \"reference\": \"table 4\"}");
        assertEquals("EVRONIX_ERROR", refused.code);
        assertTrue(refused.message, refused.message.contains("table 4"));
        assertTrue(System.currentTimeMillis() - start < 5000);
        Map<String, Object> paid = json("EvronixCCTransaction", "{\"type\": \"0\", \"amount\": \"12.50\", \"reference\": \"00000000000000000104\"}");
        assertEquals("00000000000000000104 0000", paid.get("transactionId") + " " + paid.get("responseCode"));
    }

    @Test
    public void evronixTerminalNotReachableIsAnEvronixError() throws Exception {
        // Port 0 lets the system pick a free port. Closing the socket right away leaves no
        // listener there, so connecting fails.
        java.net.ServerSocket free = new java.net.ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        initEvronix(port);
        App.Answer answer = call("EvronixCCTransaction", "{\"type\": \"0\", \"amount\": \"1.00\"}");
        assertEquals("EVRONIX_ERROR", answer.code);
    }

    @Test
    public void smartposReadChipGivesTheCardsUid() {
        initEvronix(20008);
        // The UID bytes come back as uppercase hex, so 04 AB 12 CD reads as "04AB12CD".
        Devices.smartPosDevice.placeCard(new byte[] {0x04, (byte) 0xAB, 0x12, (byte) 0xCD}, 1);
        assertEquals("success 04AB12CD", readChip(5));
    }

    /** Starts a chip read with no card on the reader and cancels it while it waits. */
    private void cancelWaitingRead() {
        // With no card on the reader, the read below keeps waiting until it is cancelled.
        Devices.smartPosDevice.removeCard();
        Object[] pending = new Object[1];
        app.messenger.callMethod("x3000_cc_plugin", "EvronixSmartposReadChip", Json.parse("{\"timeoutSeconds\": 3}"), new MethodChannel.Result() {
            public void success(Object result) { pending[0] = result; }
            public void error(String code, String message, Object details) { pending[0] = code; }
            public void notImplemented() { pending[0] = "notImplemented"; }
        });
        // idle lets the read get started before the cancel arrives, so the cancel finds a read to
        // end.
        app.idle();
        assertEquals("cancelled", json("EvronixSmartposCancelReadChip", null).get("status"));
        assertTrue(app.waitFor(() -> pending[0] != null));
        // The cancelled read's own answer is compact JSON without spaces, hence the exact
        // "status":"cancelled" match.
        assertTrue((String) pending[0], ((String) pending[0]).contains("\"status\":\"cancelled\""));
    }

    @Test
    public void smartposCancelReadChipEndsTheActiveRead() {
        initEvronix(20008);
        cancelWaitingRead();
        // A second cancel finds no read running and answers "idle".
        assertEquals("idle", json("EvronixSmartposCancelReadChip", null).get("status"));
    }

    /** A chip read: its status with the UID read, or with the error code. */
    private String readChip(int timeoutSeconds) {
        Map<String, Object> read = json("EvronixSmartposReadChip", "{\"timeoutSeconds\": " + timeoutSeconds + "}");
        // When no uid is present the error code is shown instead; a read that times out with no
        // card gives "error 1".
        return read.get("status") + " " + (read.containsKey("uid") ? read.get("uid") : read.get("code"));
    }

    /** Each read started right after the one before, ended or cancelled, gets the card on the reader. */
    @Test
    public void smartposReadsOneRightAfterAnotherEachGiveTheCardsUid() {
        initEvronix(20008);
        // Card byte i shows as 0 followed by i, so i = 3 gives "04AB1203". Each round does two
        // reads back to back, a cancel with nothing running, another read, and then a cancelled
        // waiting read that also removes the card.
        for (int i = 0; i < 5; i++) {
            Devices.smartPosDevice.placeCard(new byte[] {0x04, (byte) 0xAB, 0x12, (byte) i}, 1);
            assertEquals("success 04AB120" + i, readChip(2));
            assertEquals("success 04AB120" + i, readChip(2));
            assertEquals("idle", json("EvronixSmartposCancelReadChip", null).get("status"));
            assertEquals("success 04AB120" + i, readChip(2));
            cancelWaitingRead();
        }
        // The last cancelWaitingRead left the reader empty, so this one-second read ends in error
        // 1.
        assertEquals("error 1", readChip(1));
        // Placing a card again must make the next read succeed, which shows the timed-out read
        // left the reader usable.
        Devices.smartPosDevice.placeCard(new byte[] {0x04, (byte) 0xAB, 0x12, (byte) 0xCD}, 1);
        assertEquals("success 04AB12CD", readChip(2));
    }
}
