/*
 * Drives the plugin's payment jobs through App.call on the "x3000_cc_plugin" channel, and each
 * test runs against a freshly started App that stop tears down. Every call goes through call,
 * which turns a JSON string into arguments. value asserts success and unwraps the result, json
 * parses a string result into a map, and fields joins chosen map entries so one assertEquals
 * checks several of them. Most jobs take two steps: a command answers "OK", "STARTED" or an id,
 * and a separate result method reads what the plugin kept. The read must come after the command,
 * and after app.idle or a looper advance where the answer arrives later. Tests steer outcomes
 * through system properties, and stop clears them.
 */
package com.x3000.cc_plugin.x3000_cc_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.pelnedor.mobilekassev2.App;
import com.pelnedor.mobilekassev2.Devices;
import com.pelnedor.mobilekassev2.Json;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;

/**
 * The x3000 plugin's GP TOM, Velretro ATI, Worldline (classic and WPI 2.3) and S-POS jobs through
 * its channel in the running MainActivity, against the stand-ins of the payment apps.
 */
@RunWith(RobolectricTestRunner.class)
public class X3000PaymentAppsTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets its own started App
     * and none sees another's held results.
     */
    private final App app = App.start();

    /**
     * Runs after every test, even a failing one, so a property set to force a cancel or a silent
     * information service cannot leak into the next test.
     */
    @After
    public void stop() {
        System.clearProperty("worldline.cancel");
        System.clearProperty("worldline.info.mute");
        app.stop();
    }

    /**
     * A null jsonArgs is passed as null arguments rather than parsed, which is how the result
     * getters are called.
     */
    private App.Answer call(String method, String jsonArgs) {
        return app.call("x3000_cc_plugin", method, jsonArgs == null ? null : Json.parse(jsonArgs));
    }

    /**
     * The failure message carries the method name and the whole answer, so a refused call shows
     * its code and value rather than a bare assertion error.
     */
    private Object value(String method, String jsonArgs) {
        App.Answer answer = call(method, jsonArgs);
        assertTrue(method + ": " + answer, answer.isSuccess());
        return answer.value;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> json(String method, String jsonArgs) {
        // Result methods hand back their result as a JSON string, so the value is cast to String
        // before parsing; a non-string value fails here with a ClassCastException.
        return (Map<String, Object>) Json.parse((String) value(method, jsonArgs));
    }

    /**
     * Values are joined with single spaces and no leading space; for a map {result=APPROVED,
     * amount=1250} and keys result, amount this gives "APPROVED 1250". A missing key appends
     * "null", because StringBuilder appends a null object as that text.
     */
    private static String fields(Map<String, Object> map, String... keys) {
        StringBuilder out = new StringBuilder();
        for (String key : keys) out.append(out.length() == 0 ? "" : " ").append(map.get(key));
        return out.toString();
    }

    // GP TOM

    private void gptom(String type, String amount, String reference, String cancelId) {
        // The tip is fixed at "100" for every call. In the sale test, type "0" is the sale, type
        // "1" carries the sale's reference as cancelId with amount "0", and type "2" carries a
        // refund amount.
        assertEquals("OK", value("DoTransactionV2", "{\"transactionType\": \"" + type + "\", \"amount\": \"" + amount
                + "\", \"tip\": \"100\", \"reference\": \"" + reference + "\", \"cancelId\": \"" + cancelId + "\"}"));
    }

    /**
     * GetState only has to answer "OK"; the state itself is read afterwards from GetStateResult,
     * so the two calls must stay in this order.
     */
    private String gptomState(String id) {
        assertEquals("OK", value("GetState", "{\"transactionId\": \"" + id + "\"}"));
        return (String) json("GetStateResult", null).get("state");
    }

    @Test
    public void gptomSaleIsHeldWithItsStateAndDetailThenVoidedAndRefunded() {
        // With mock false the plugin binds the installed payment app rather than its mock.
        assertEquals("OK", value("BindService", "{\"debug\": false, \"mock\": false}"));
        gptom("0", "1250", "T-1", "");
        assertEquals("COMPLETED", gptomState("T-1"));
        assertEquals("OK", value("GetTransactionDetail", "{\"transactionId\": \"T-1\"}"));
        Map<String, Object> detail = json("GetTransactionDetailResult", null);
        assertEquals("APPROVED T-1 1250 100 EUR", fields(detail, "result", "trasanctionID", "amount", "tipAmount", "currencyCode"));
        // After a detail request, GetTransactionResult returns the same map as
        // GetTransactionDetailResult.
        assertEquals(detail, json("GetTransactionResult", null));

        gptom("1", "0", "T-2", "T-1");
        assertEquals("COMPLETED", gptomState("T-2"));
        gptom("2", "500", "T-3", "");
        assertEquals("COMPLETED", gptomState("T-3"));
    }

    @Test
    public void gptomRefundIsRefusedBelowAppVersion1754() {
        // Installs the payment app package at version "1.75.3", just below the 1.75.4 the test
        // name gives as the minimum for refunds.
        Devices.installApp(RuntimeEnvironment.getApplication(), "com.globalpayments.atom", "1.75.3", null);
        assertEquals("OK", value("BindService", "{}"));
        App.Answer refund = call("DoTransactionV2", "{\"transactionType\": \"2\", \"amount\": \"500\", \"tip\": \"0\", \"reference\": \"T-1\"}");
        // The refusal comes back as code -2 with the reason as value, so both are joined into one
        // string to check them together.
        assertEquals("-2 GPTOM_REFUND_VERSION_UNSUPPORTED", refund.code + " " + refund.value);
    }

    @Test
    public void gptomRegistrationGivesATransactionIdThatASaleThenUses() {
        assertEquals("OK", value("BindService", "{\"mock\": true}"));
        // Before registration no result is available; RegisterV2 flips it, and the id it produces
        // is then used as the sale's reference.
        assertEquals(false, value("GetResultAvailable", null));
        assertEquals("OK", value("RegisterV2", null));
        assertEquals(true, value("GetResultAvailable", null));
        String id = (String) value("GetTransactionId", null);
        assertFalse(id.isEmpty());
        gptom("0", "800", id, "");
        assertEquals("COMPLETED", gptomState(id));
    }

    @Test
    public void gptomMockBindsTheMockAppAndAnUnbindIsNoLongerConnected() throws Exception {
        // Makes binding to the real app's service component fail; bindService still returns true
        // below only because setMock has switched the client to the mock app.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(
                "com.globalpayments.atom", "com.globalpayments.atom.data.external.api.NexgoAPIService"));
        gptom_impl tom = new gptom_impl(app.activity);
        tom.setMock();
        assertTrue(tom.bindService());
        // Runs the main looper so the service-connection callback is delivered before
        // isServiceConnected is checked.
        app.idle();
        assertTrue(tom.isServiceConnected());
        tom.unbindService();
        assertFalse(tom.isServiceConnected());
        // Once unbound, getState answers "NOT_CONNECTED" instead of asking the app.
        assertEquals("NOT_CONNECTED", tom.getState("T-1"));
        // A one-element array lets the anonymous callback record the result, since it may only
        // capture effectively final locals.
        boolean[] bound = new boolean[1];
        tom.bindServiceAsync(new gptom_impl.BindCallback() {
            public void onBound() { bound[0] = true; }
            public void onError(String message) { }
        });
        // The async bind reports through onBound only once the looper has run.
        app.idle();
        assertTrue(bound[0] && tom.isServiceConnected());
        assertEquals("OK", tom.doTransV2(false, false, "0", 800, 0, "T-9", ""));
    }

    // Velretro ATI

    @Test
    public void velretroAuthorizesTheLineItemsTotalOrABareAmount() {
        // Before VelretroAtiInit the result state is "IDLE".
        assertEquals("IDLE", json("VelretroAtiResult", null).get("state"));
        assertEquals("STARTED", json("VelretroAtiInit", "{\"checkCompatibility\": true}").get("state"));
        // The expected total of 15.50 is 9.00 from the first line plus 6.50 from the second. The
        // quantity 2 does not multiply it, so amountMinor 900 is taken as the line's whole amount.
        value("VelretroAtiAuthorizeTransaction", "{\"currency\": \"CHF\", \"merchantReference\": \"table 4\", \"lineItems\": ["
                + "{\"id\": \"1\", \"name\": \"Coffee\", \"quantity\": 2, \"amountMinor\": 900}, {\"id\": \"2\", \"totalAmountIncludingTax\": \"6.50\"}]}");
        Map<String, Object> paid = json("VelretroAtiResult", null);
        @SuppressWarnings("unchecked")
        Map<String, Object> transaction = (Map<String, Object>) paid.get("transaction");
        assertEquals("authorize SUCCESSFUL APPROVED table 4", fields(paid, "operation", "state", "transactionResult", "merchantReference"));
        assertEquals("15.50 CHF", fields(transaction, "totalAmountIncludingTax", "currency"));
        // app.toDart records messages pushed to the Dart side, and the result must also have been
        // pushed as an onVelretroAtiEvent carrying the total.
        assertTrue(app.toDart.toString(), app.toDart.stream().anyMatch(s -> s.startsWith("x3000_cc_plugin onVelretroAtiEvent") && s.contains("15.50")));

        // A bare amount is in minor units: 1250 becomes "12.50".
        value("VelretroAtiAuthorizeTransaction", "{\"currency\": \"EUR\", \"amount\": 1250}");
        @SuppressWarnings("unchecked")
        Map<String, Object> bare = (Map<String, Object>) json("VelretroAtiResult", null).get("transaction");
        assertEquals("12.50 EUR", fields(bare, "totalAmountIncludingTax", "currency"));
    }

    @Test
    public void velretroCancelsAndReprintsTheLastTransactionAndReadsThePinpad() {
        value("VelretroAtiInit", "{}");
        value("VelretroAtiAuthorizeTransaction", "{\"currency\": \"EUR\", \"amount\": 1250}");
        // The parsed number's boxed type is not fixed, so it is read through Number.
        long sequence = ((Number) json("VelretroAtiResult", null).get("sequenceCount")).longValue();
        value("VelretroAtiCancelLastTransactionOperation", null);
        Map<String, Object> cancelled = json("VelretroAtiResult", null);
        // The cancel reports the sequence count of the authorisation it cancelled.
        assertEquals("SUCCESSFUL " + sequence, fields(cancelled, "state", "cancelledSequenceCount"));
        value("VelretroAtiReprintReceipt", null);
        // The reprint is of the last operation, the cancel, so its receipt names the cancelled
        // sequence.
        assertTrue(json("VelretroAtiResult", null).get("receipts").toString().contains("Cancelled seq " + sequence));
        // The property sets the terminal id that the pinpad information reports, and the finally
        // clears it even if the call fails.
        System.setProperty("velretro.pinpad.terminalId", "21000042");
        try {
            value("VelretroAtiGetPinpadInformation", null);
        } finally {
            System.clearProperty("velretro.pinpad.terminalId");
        }
        assertEquals("getPinpadInformation 21000042", fields(json("VelretroAtiResult", null), "operation", "terminalId"));
        assertEquals("SUCCESSFUL", json("VelretroAtiBringToForeground", null).get("state"));
        assertEquals("SUCCESSFUL", json("VelretroAtiUnbind", null).get("state"));
    }

    // Worldline classic and WPI 2.3: the same payment app, the result on request code 100

    /** Purchase, reversal of it, refund and the last transaction through one Worldline client. */
    private void worldlineJobs(String prefix, String response) {
        // Type "0" buys 1250 EUR. Type "1" reverses by the purchase's paymentSolutionReference,
        // and a second reversal of the same reference fails. Type "2" refunds 500, and type "4"
        // returns the last transaction, which must be that refund, matched by its reference.
        String tx = prefix + "CCTransaction";
        value(tx, "{\"type\": \"0\", \"amount\": \"1250\", \"currency\": \"EUR\", \"sessionID\": \"s1\"}");
        Map<String, Object> paid = json(response, null);
        assertEquals("WPI_RESULT_SUCCESS 1250 EUR true", fields(paid, "result", "authorizedAmount", "currency", "isAvailable"));
        String reference = (String) paid.get("paymentSolutionReference");
        value(tx, "{\"type\": \"1\", \"amount\": \"0\", \"reference\": \"" + reference + "\", \"sessionID\": \"s2\"}");
        assertEquals("WPI_RESULT_SUCCESS 1250", fields(json(response, null), "result", "authorizedAmount"));
        value(tx, "{\"type\": \"1\", \"amount\": \"0\", \"reference\": \"" + reference + "\", \"sessionID\": \"s3\"}");
        assertEquals("WPI_RESULT_FAILURE", json(response, null).get("result"));
        value(tx, "{\"type\": \"2\", \"amount\": \"500\", \"currency\": \"EUR\", \"sessionID\": \"s4\"}");
        String refund = (String) json(response, null).get("paymentSolutionReference");
        value(tx, "{\"type\": \"4\", \"amount\": \"0\", \"sessionID\": \"s5\"}");
        assertEquals("WPI_RESULT_SUCCESS 500 " + refund, fields(json(response, null), "result", "authorizedAmount", "paymentSolutionReference"));
    }

    @Test
    public void worldlinePurchaseReversalRefundAndLastTransaction() {
        // WorldlineInitCC answers with its own method name.
        assertEquals("WorldlineInitCC", value("WorldlineInitCC", null));
        worldlineJobs("Worldline", "WorldLineResponse");
    }

    @Test
    public void worldlineCancelledAtTheTerminalIsAnErrorResponse() {
        value("WorldlineInitCC", null);
        // Makes the terminal end the transaction as cancelled; stop clears it afterwards.
        System.setProperty("worldline.cancel", "true");
        value("WorldlineCCTransaction", "{\"type\": \"0\", \"amount\": \"1250\", \"currency\": \"EUR\", \"sessionID\": \"s1\"}");
        assertEquals("true true Transaction cancelled", fields(json("WorldLineResponse", null), "isAvailable", "isError", "errorMessage"));
    }

    @Test
    public void wpi23PurchaseReversalRefundAndLastTransactionOverTheInformationService() {
        // Asking for the response before WorldlineWpi23InitCC gives the code NOT_INITIALIZED.
        assertEquals("NOT_INITIALIZED", call("WorldlineWpi23Response", null).code);
        assertEquals("WorldlineWpi23InitCC OK", value("WorldlineWpi23InitCC", null));
        worldlineJobs("WorldlineWpi23", "WorldlineWpi23Response");
    }

    @Test
    public void worldlineTransactionWithNoPaymentAppIsAnErrorResponse() {
        // Removes the intent filter of the transaction activity, so nothing resolves the
        // transaction intent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).clearIntentFilterForActivity(new ComponentName(
                standin.worldline.PaymentSolution.packageName(), standin.worldline.TransactionActivity.class.getName()));
        // Robolectric then makes starting an unresolvable activity throw, which both clients must
        // turn into an error response.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        value("WorldlineWpi23InitCC", null);
        value("WorldlineWpi23CCTransaction", "{\"type\": \"0\", \"amount\": \"1250\", \"currency\": \"EUR\", \"sessionID\": \"s1\"}");
        // The WPI 2.3 client reports an error condition, while the classic client below reports an
        // error message.
        assertEquals("true WPI_INFO_NO_PAYMENT_SOLUTION", fields(json("WorldlineWpi23Response", null), "isError", "errorCondition"));
        value("WorldlineInitCC", null);
        value("WorldlineCCTransaction", "{\"type\": \"2\", \"amount\": \"500\", \"currency\": \"EUR\", \"sessionID\": \"s2\"}");
        assertEquals("true No payment solution", fields(json("WorldLineResponse", null), "isError", "errorMessage"));
    }

    @Test
    public void wpi23LastTransactionTimesOutWhenTheInformationServiceDoesNotAnswer() {
        value("WorldlineWpi23InitCC", null);
        // The information service stays silent, so the last-transaction request waits for an
        // answer.
        System.setProperty("worldline.info.mute", "true");
        value("WorldlineWpi23CCTransaction", "{\"type\": \"4\", \"amount\": \"0\", \"sessionID\": \"s1\"}");
        // While it waits, the response is not yet available.
        assertEquals(false, json("WorldlineWpi23Response", null).get("isAvailable"));
        // Advancing the main looper's clock by 15 seconds fires the timeout, so it must be no
        // longer than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("true WPI_INFO_TIMEOUT", fields(json("WorldlineWpi23Response", null), "isError", "errorCondition"));
    }

    // S-POS

    private Map<String, Object> spay(String jsonArgs) {
        // SPayCCTransaction answers with an id, or with text starting with "FAIL" when it could
        // not start. The result only arrives after the looper is idled.
        String id = (String) value("SPayCCTransaction", jsonArgs);
        assertFalse(id, id.startsWith("FAIL"));
        app.idle();
        return json("SPayResult", null);
    }

    @Test
    public void sposPaymentReversalAndRefundAreAnsweredAndPushed() {
        assertEquals(false, value("SPayIsConnected", null));
        // Connecting is started by SPayInitCC, and SPayIsConnected already answers true straight
        // after.
        assertEquals("OK - CONNECT_STARTED", value("SPayInitCC", "{\"appId\": \"till-1\"}"));
        assertEquals(true, value("SPayIsConnected", null));
        Map<String, Object> paid = spay("{\"type\": \"0\", \"amount\": \"1250\", \"tip\": \"100\", \"reference\": \"table 4\"}");
        assertEquals("ACCEPTED 1250 100 table 4", fields(paid, "status", "amount", "tipAmount", "merchantReference"));
        assertTrue(app.toDart.toString(), app.toDart.stream().anyMatch(s -> s.startsWith("x3000_cc_plugin onSPayResult") && s.contains("table 4")));
        String data = (String) value("SPayGetLastTransactionData", null);
        // The last transaction data equals the transactionData of the payment, and it is what a
        // reversal needs.
        assertEquals(paid.get("transactionData"), data);

        String reversal = "{\"type\": \"1\", \"originalTransactionData\": \"" + data + "\"}";
        assertEquals("ACCEPTED 1250 100", fields(spay(reversal), "status", "amount", "tipAmount"));
        // Reversing the same payment a second time fails.
        assertEquals("FAILED", spay(reversal).get("status"));
        assertEquals("ACCEPTED 500 return 7", fields(spay("{\"type\": \"2\", \"amount\": \"500\", \"reference\": \"return 7\"}"),
                "status", "amount", "merchantReference"));
    }

    @Test
    public void sposRecoveryReprintReconciliationAndDisconnect() {
        value("SPayInitCC", "{\"appId\": \"till-1\"}");
        Map<String, Object> paid = spay("{\"type\": \"0\", \"amount\": \"1250\", \"reference\": \"table 4\"}");
        // Recovery returns "STARTED", and after idling it hands back the same transactionData as
        // the payment.
        assertEquals("STARTED", value("SPayRecoverTransaction", null));
        app.idle();
        assertEquals(paid.get("transactionData"), json("SPayResult", null).get("transactionData"));
        assertEquals("STARTED", value("SPayReprintReceipt", null));
        app.idle();
        Map<String, Object> reprint = json("SPayResult", null);
        assertEquals("REPRINT " + paid.get("merchantReceipt"), fields(reprint, "requestType", "merchantReceipt"));
        assertEquals("STARTED", value("SPayReconciliation", null));
        app.idle();
        // The reconciliation counts one transaction of 1250, the single payment made in this test.
        assertEquals("RECONCILIATION count=1;total=1250", fields(json("SPayResult", null), "requestType", "reconciliationData"));
        assertEquals("OK", value("SPayDisconnect", null));
        assertEquals(false, value("SPayIsConnected", null));
        // After SPayDisconnect a new transaction answers with "FAIL" text rather than an id.
        assertTrue(((String) value("SPayCCTransaction", "{\"type\": \"0\", \"amount\": \"100\"}")).startsWith("FAIL"));
    }
}
