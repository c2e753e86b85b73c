// Stand-in for the S-POS payment app on the device (live and test package): its activity for the
// switch-mode and payment intents, answering each from the request's extras and what it holds:
// - S_SWITCH_CONNECT / S_SWITCH_DISCONNECT: switches switch mode on for the request's APP_ID / off
//   for the APP_ID that switched it on (or any, before a connect); refused (RESULT_CANCELED, ERROR)
//   otherwise;
// - TRANSACTION (started for result): a CardPayment or PaymentRefund of the request's Amount and
//   TipAmount in its CurrencyISO, with TransactionData of its own and the request's
//   merchantReference; a PaymentReversal of the payment its TransactionData names, for that
//   payment's amount; FAILED for a missing or non-positive amount (payment, refund), a missing
//   currency or TransactionId, or a reversal of a payment it does not hold or already reversed;
// - REPEAT_LAST_MESSAGE (recovery): the result of the last transaction again;
// - RECONCILIATION: closes the open payments and refunds (count and total in ReconciliationData);
// - REPRINT_TICKET: the receipts of the last transaction;
// after a disconnect every request but connect is answered RESULT_CANCELED with ERROR
// S_SWITCH_NOT_CONNECTED. Switch mode is on until a disconnect: the client starts connect and
// disconnect plainly (not for result), and the shared set-up runs only activities started for
// result. Settings: system properties spos.merchant, spos.terminalId. It keeps its
// state per package in SharedPreferences ("spos-" + package).
package standin.spos;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class SposActivity extends Activity {
    public static final String LIVE_PACKAGE = "de.spayment.akzeptanz.android", TEST_PACKAGE = "de.spayment.akzeptanz.android.int";
    private static final String P = "de.spayment.akzeptanz.";
    public static final String[] ACTIONS = {P + "S_SWITCH_CONNECT", P + "S_SWITCH_DISCONNECT", P + "TRANSACTION",
            P + "REPEAT_LAST_MESSAGE", P + "RECONCILIATION", P + "REPRINT_TICKET"};
    /** The card presented at the stand-in terminal. */
    private static final String PAN = "************1234", CIRCUIT = "MasterCard";

    private SharedPreferences state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String pkg = request.getPackage() != null ? request.getPackage()
                : request.getComponent() != null ? request.getComponent().getPackageName() : LIVE_PACKAGE;
        state = getSharedPreferences("spos-" + pkg, MODE_PRIVATE);
        String action = String.valueOf(request.getAction()).substring(P.length());
        String appId = request.getStringExtra("APP_ID");
        String connected = state.getString("appId", null);
        if (action.equals("S_SWITCH_CONNECT") || action.equals("S_SWITCH_DISCONNECT")) {
            boolean connect = action.equals("S_SWITCH_CONNECT");
            if (appId == null || appId.isEmpty() || (!connect && connected != null && !appId.equals(connected))) {
                setResult(RESULT_CANCELED, new Intent().putExtra("ERROR", connect ? "APP_ID_MISSING" : "S_SWITCH_NOT_CONNECTED"));
            } else {
                state.edit().putString("appId", connect ? appId : "").apply();
                setResult(RESULT_OK);
            }
        } else if ("".equals(connected)) {
            setResult(RESULT_CANCELED, new Intent().putExtra("ERROR", "S_SWITCH_NOT_CONNECTED"));
        } else if (action.equals("TRANSACTION")) {
            Intent result = transaction(request);
            state.edit().putString("last", extras(result).toString()).apply();
            setResult(RESULT_OK, result);
        } else if (action.equals("RECONCILIATION")) {
            setResult(RESULT_OK, reconcile());
        } else {
            String last = state.getString("last", null);
            Intent result = last == null ? failed("No transaction yet") : new Intent();
            if (last != null) {
                for (Map.Entry<String, com.google.gson.JsonElement> e : JsonParser.parseString(last).getAsJsonObject().entrySet()) {
                    boolean receipt = e.getKey().matches(".*(Receipt|TransactionResult|ResultState)");
                    if (action.equals("REPEAT_LAST_MESSAGE") || receipt) result.putExtra(e.getKey(), e.getValue().getAsString());
                }
            }
            setResult(RESULT_OK, result);
        }
        finish();
    }

    private Intent transaction(Intent request) {
        String type = String.valueOf(request.getStringExtra(P + "TransactionType"));
        String currency = request.getStringExtra(P + "CurrencyISO");
        long amount = cents(request.getStringExtra(P + "Amount"));
        long tip = cents(request.getStringExtra(P + "TipAmount"));
        String id = request.getStringExtra(P + "TransactionId");
        if (id == null || id.isEmpty() || currency == null || currency.isEmpty() || tip < 0
                || (amount <= 0 && !type.equals("PaymentReversal"))) {
            return failed("Amount, currency or transaction id missing");
        }
        String data = request.getStringExtra(P + "TransactionData");
        if (type.equals("PaymentReversal")) {
            String stored = data == null ? null : state.getString("tx." + data, null);
            JsonObject original = stored == null ? null : JsonParser.parseString(stored).getAsJsonObject();
            if (original == null || !"CardPayment".equals(original.get("type").getAsString()) || original.get("reversed").getAsBoolean()) {
                return failed("No payment to reverse for this TransactionData");
            }
            original.addProperty("reversed", true);
            state.edit().putString("tx." + data, original.toString()).apply();
            amount = original.get("amount").getAsLong();
            tip = original.get("tip").getAsLong();
        } else if (!type.equals("CardPayment") && !type.equals("PaymentRefund")) {
            return failed("Unknown transaction type " + type);
        }
        String own = UUID.randomUUID().toString();
        JsonObject tx = new JsonObject();
        tx.addProperty("type", type);
        tx.addProperty("amount", amount);
        tx.addProperty("tip", tip);
        tx.addProperty("currency", currency);
        tx.addProperty("reversed", false);
        state.edit().putString("tx." + own, tx.toString())
                .putString("open", state.getString("open", "") + own + ",").apply();
        String ref = request.getStringExtra(P + "merchantReference");
        String receipt = String.format(Locale.GERMANY, "%s\n%s %s\nBetrag: %.2f %s%s\nTID %s", type, CIRCUIT, PAN,
                (amount + tip) / 100.0, currency, ref == null ? "" : "\nRef: " + ref, terminalId());
        Intent result = new Intent()
                .putExtra(P + "TransactionResult", "ACCEPTED")
                .putExtra(P + "ResultState", "Success")
                .putExtra(P + "TransactionData", own)
                .putExtra(P + "CardCircuit", CIRCUIT)
                .putExtra(P + "CardPAN", PAN)
                .putExtra(P + "Merchant", System.getProperty("spos.merchant", "4711000001"))
                .putExtra(P + "TerminalID", terminalId())
                .putExtra(P + "Amount", String.format(Locale.ROOT, "%03d", amount))
                .putExtra(P + "TipAmount", String.format(Locale.ROOT, "%03d", tip))
                .putExtra(P + "MerchantReceipt", receipt + "\nHaendlerbeleg")
                .putExtra(P + "CustomerReceipt", receipt + "\nKundenbeleg");
        if (ref != null) result.putExtra(P + "merchantReference", ref);
        return result;
    }

    private Intent reconcile() {
        long count = 0, total = 0;
        for (String id : state.getString("open", "").split(",")) {
            String stored = id.isEmpty() ? null : state.getString("tx." + id, null);
            if (stored == null) continue;
            JsonObject tx = JsonParser.parseString(stored).getAsJsonObject();
            long sum = tx.get("amount").getAsLong() + tx.get("tip").getAsLong();
            String type = tx.get("type").getAsString();
            if (type.equals("CardPayment") && !tx.get("reversed").getAsBoolean()) total += sum;
            if (type.equals("PaymentRefund")) total -= sum;
            if (!type.equals("PaymentReversal")) count++;
        }
        state.edit().putString("open", "").apply();
        String data = String.format(Locale.ROOT, "count=%d;total=%03d", count, total);
        String receipt = "Kassenschnitt\nTID " + terminalId() + "\nAnzahl: " + count
                + String.format(Locale.GERMANY, "\nSumme: %.2f", total / 100.0);
        return new Intent()
                .putExtra(P + "TransactionResult", "ACCEPTED")
                .putExtra(P + "ResultState", "Success")
                .putExtra(P + "TerminalID", terminalId())
                .putExtra(P + "ReconciliationData", data)
                .putExtra(P + "MerchantReceipt", receipt)
                .putExtra(P + "CustomerReceipt", receipt);
    }

    private static String terminalId() {
        return System.getProperty("spos.terminalId", "52000001");
    }

    private static Intent failed(String message) {
        return new Intent()
                .putExtra(P + "TransactionResult", "FAILED")
                .putExtra(P + "ResultState", "Declined")
                .putExtra(P + "ErrorMessage", message);
    }

    private static long cents(String digits) {
        try {
            return digits == null ? 0 : Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static JsonObject extras(Intent intent) {
        JsonObject o = new JsonObject();
        for (String key : intent.getExtras().keySet()) o.addProperty(key, intent.getStringExtra(key));
        return o;
    }
}
