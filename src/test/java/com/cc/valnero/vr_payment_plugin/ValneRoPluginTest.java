/*
 * Drives the vr_payment_plugin channel through App under Robolectric and checks the JSON of each
 * transaction result. Each test starts a fresh App and stops it afterwards. The order is
 * initValneRo with an API key, then startTransaction, whose string answer is OK or an error name,
 * then getTransactionResult for the outcome. Type 0 is a payment, 1 a cancellation, 2 a refund, 4
 * a sync and 8 a data clearing. Amounts are integer cents, as 1250 printed as 12,50 EUR.
 */
package com.cc.valnero.vr_payment_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.pelnedor.mobilekassev2.App;
import com.pelnedor.mobilekassev2.Json;

import de.valnero.vrpayme.lib.PaymentResultBuilder;
import de.valnero.vrpayme.lib.PaymentResultStatus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValneRoPluginTest {
    private static final String CHANNEL = "vr_payment_plugin";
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
     * Every call must succeed on the channel, and the answer's text is the failure message. A null
     * json sends null arguments.
     */
    private Object call(String method, String json) {
        App.Answer answer = app.call(CHANNEL, method, json == null ? null : Json.parse(json));
        assertTrue(answer.toString(), answer.isSuccess());
        return answer.value;
    }

    /**
     * app.idle() runs right after startTransaction, so the getTransactionResult call that follows
     * reads what this transaction produced.
     */
    private String start(String json) {
        Object answer = call("startTransaction", json);
        app.idle();
        return (String) answer;
    }

    private JSONObject transactionResult() throws Exception {
        return new JSONObject((String) call("getTransactionResult", null));
    }

    /**
     * Pays with tax 19 and returns the identifier that the cancellation and clearing tests refer
     * to.
     */
    private String pay(int amount) throws Exception {
        assertEquals("OK", start("{\"type\": \"0\", \"amount\": " + amount + ", \"tax\": 19}"));
        return transactionResult().getString("identifier");
    }

    @Test
    public void platformVersion() {
        assertEquals("Android 15", call("getPlatformVersion", null));
    }

    @Test
    public void paymentIsAnsweredWithTheTransactionResult() throws Exception {
        // initValneRo answers with its own name.
        assertEquals("initValneRo", call("initValneRo", "{\"apiKey\": \"till-key\"}"));
        assertEquals("OK", start("{\"type\": \"0\", \"amount\": 1250, \"tip\": 100, \"tax\": 7.7,"
                + " \"reference\": \"table 4\"}"));
        JSONObject result = transactionResult();
        assertEquals(1250, result.getInt("amount"));
        assertEquals(7.7, result.getDouble("tax"), 0.001);
        assertEquals("SUCCESS", result.getString("status"));
        assertEquals("table 4", result.getString("userReference"));
        assertEquals("DEBIT", result.getString("cardType"));
        assertFalse(result.getString("maskedPan").isEmpty());
        assertFalse(result.getString("cardBrand").isEmpty());
        String identifier = result.getString("identifier");
        // 1250 cents show on the receipt as 12,50 EUR, and the receipt names the transaction
        // identifier.
        assertTrue(result.getString("customerReceipt").contains("12,50 EUR"));
        assertTrue(result.getString("customerReceipt").contains(identifier));
        assertTrue(result.getBoolean("available"));
        assertFalse(result.getBoolean("errorFlag"));
    }

    @Test
    public void refundIsAnsweredWithItsAmount() throws Exception {
        call("initValneRo", "{\"apiKey\": \"till-key\"}");
        assertEquals("OK", start("{\"type\": \"2\", \"amount\": 500}"));
        JSONObject result = transactionResult();
        assertEquals(500, result.getInt("amount"));
        assertEquals("SUCCESS", result.getString("status"));
        assertTrue(result.getString("customerReceipt").contains("Gutschrift"));
    }

    @Test
    public void cancellationOfAPaymentSucceedsOnceAndThenFails() throws Exception {
        call("initValneRo", "{\"apiKey\": \"till-key\"}");
        String identifier = pay(800);
        // A cancellation points at the payment through its identifier in reference.
        String cancel = "{\"type\": \"1\", \"amount\": 800, \"reference\": \"" + identifier + "\"}";
        assertEquals("OK", start(cancel));
        JSONObject result = transactionResult();
        assertEquals("Storno erfolgreich", result.getString("errorMessage"));
        assertFalse(result.getBoolean("errorFlag"));

        // Sending the same cancellation again must fail, so a payment is cancelled only once.
        assertEquals("OK", start(cancel));
        result = transactionResult();
        assertTrue(result.getBoolean("errorFlag"));
        assertEquals("Storno fehlgeschlagen", result.getString("errorMessage"));
    }

    @Test
    public void dataClearingAnswersTheReceiptOfTheClearedPayments() throws Exception {
        call("initValneRo", "{\"apiKey\": \"till-key\"}");
        String first = pay(300);
        String second = pay(400);
        assertEquals("OK", start("{\"type\": \"8\"}"));
        JSONObject result = transactionResult();
        assertEquals("SUCCESS", result.getString("status"));
        assertEquals("Dataclearing erfolgreich", result.getString("errorMessage"));
        String receipt = result.getString("customerReceipt");
        // Clearing after payments of 300 and 400 lists both identifiers and the sum of 700 as 7,00
        // EUR.
        assertTrue(receipt, receipt.contains(first) && receipt.contains(second) && receipt.contains("7,00 EUR"));
    }

    @Test
    public void syncIsDisabled() {
        call("initValneRo", "{\"apiKey\": \"till-key\"}");
        assertEquals("SYNC_DISABLED", start("{\"type\": \"4\"}"));
    }

    @Test
    public void requestErrorsAreAnsweredByName() {
        call("initValneRo", "{\"apiKey\": \"till-key\"}");
        // Amount 0, and a cancellation without a reference, are refused as requests.
        assertEquals("REQUEST-FAILED", start("{\"type\": \"0\", \"amount\": 0}"));
        assertEquals("REQUEST-FAILED", start("{\"type\": \"1\", \"amount\": 100}"));
        // Each initValneRo replaces the key. YOUR_API_KEY gives REQUEST-FAILED, while a blank key
        // gives INVALID-API-KEY for payment and clearing alike.
        call("initValneRo", "{\"apiKey\": \"YOUR_API_KEY\"}");
        assertEquals("REQUEST-FAILED", start("{\"type\": \"0\", \"amount\": 100}"));
        call("initValneRo", "{\"apiKey\": \" \"}");
        assertEquals("INVALID-API-KEY", start("{\"type\": \"0\", \"amount\": 100}"));
        assertEquals("INVALID-API-KEY", start("{\"type\": \"8\"}"));

        call("initValneRo", "{\"apiKey\": \"till-key\"}");
        // With the payment app's package removed, payment and refund both answer
        // APP-NOT-INSTALLED.
        shadowOf(app.activity.getPackageManager()).removePackage("de.valnero.vrpayme");
        assertEquals("APP-NOT-INSTALLED", start("{\"type\": \"0\", \"amount\": 100}"));
        assertEquals("APP-NOT-INSTALLED", start("{\"type\": \"2\", \"amount\": 100}"));
    }

    @Test
    public void resultWithoutTaxReadsTaxZeroAndSerializes() throws Exception {
        // A JSON without tax reads the tax as 0 and writes it back out.
        JSONObject json = PaymentResponseResult.Companion.empty().fromJson(new JSONObject("{\"amount\": 1250}")).toJson();
        assertEquals(1250, json.getInt("amount"));
        assertEquals(0, json.getDouble("tax"), 0);
    }

    @Test
    public void vrPayMeResultBeforeInitIsDropped() throws Exception {
        // A result with request code 36293 that arrives before initValneRo is taken by the plugins
        // (onActivityResult answers true), but it is not kept, so no result is available
        // afterwards.
        assertTrue(app.activity.getFlutterEngine().getPlugins().onActivityResult(36293, Activity.RESULT_OK,
                new PaymentResultBuilder(PaymentResultStatus.SUCCESS).amount(100).buildResultIntent()));
        call("initValneRo", "{\"apiKey\": \"till-key\"}");
        assertFalse(transactionResult().getBoolean("available"));
    }

    @Test
    public void processRunningIsRecordedAsAFailure() throws Exception {
        // ValneRoImpl is used directly, without the channel, and a PROCESS_RUNNING result is
        // stored as an error.
        ValneRoImpl impl = new ValneRoImpl();
        impl.initValneRo(app.activity, "till-key");
        impl.handleResponse(36293, Activity.RESULT_OK,
                new PaymentResultBuilder(PaymentResultStatus.PROCESS_RUNNING).amount(100).buildResultIntent());
        JSONObject result = new JSONObject(impl.getResponseResult());
        assertTrue(result.getBoolean("errorFlag"));
        assertEquals("Zahlung läuft noch", result.getString("errorMessage"));
    }
}
