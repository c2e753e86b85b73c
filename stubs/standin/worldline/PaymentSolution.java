// Stand-in for the Worldline payment solution app on the device (the WPI payment app): its book of
// payments and its answers to WPI requests, shared by its transaction activity (TransactionActivity)
// and its information service (InformationService). Each request is answered from its own values:
// - WPI_SVC_PAYMENT: the requested amount in the requested currency, with a payment solution
//   reference of its own; refused without a positive amount or a currency;
// - WPI_SVC_CANCEL_PAYMENT: reverses a payment it holds (by its payment solution reference) that is
//   neither reversed nor refunded; refused for any other reference;
// - WPI_SVC_REFUND: the requested amount; with a payment solution reference, only of a payment it
//   holds, in its currency and up to what is left of it;
// - WPI_SVC_LAST_TRANSACTION: its response to the last payment, reversal or refund it made;
// - a WPI version outside its supported versions (setting worldline.versions), a request that is not
//   JSON or an unknown service type are refused.
// The receipt is laid out as the request asks: formatted (receiptFormat FORMATTED, WPI 2.3) or plain.
// The book lives in its SharedPreferences ("worldline-terminal").
package standin.worldline;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public final class PaymentSolution {
    public static final String ACTION_TRANSACTION = "com.talnora.payment.action.PROCESS_TRANSACTION";
    public static final String ACTION_INFORMATION = "com.talnora.payment.action.PROCESS_INFORMATION";
    public static final String META_VERSIONS = "com.talnora.payment.metadata.WPI_SUPPORTED_VERSIONS";
    public static final String SERVICE_TYPE = "WPI_SERVICE_TYPE", REQUEST = "WPI_REQUEST", RESPONSE = "WPI_RESPONSE",
            VERSION = "WPI_VERSION", SESSION_ID = "WPI_SESSION_ID";
    /** The card presented at the stand-in terminal. */
    private static final String PAN = "************4242", BRAND = "VISA", AID = "A0000000031010";

    private final SharedPreferences book;

    public PaymentSolution(Context context) {
        book = context.getSharedPreferences("worldline-terminal", Context.MODE_PRIVATE);
    }

    public static String packageName() {
        return System.getProperty("worldline.package", "com.talnora.payment");
    }

    public static String versions() {
        return System.getProperty("worldline.versions", "2.0, 2.1, 2.2, 2.3");
    }

    /** Whether the app speaks this WPI version (setting worldline.versions). */
    public static boolean supports(String version) {
        return version != null && Arrays.asList(versions().trim().split("\\s*,\\s*")).contains(version);
    }

    /** The response to the last payment, reversal or refund made, or null before any. */
    public String lastResponse() {
        return book.getString("last", null);
    }

    /** Answers one request with its WPI response JSON; a payment, reversal or refund is booked. */
    public String answer(String serviceType, String requestJson, String version) {
        if (!supports(version)) {
            return failure("WPI_ERR_COND_UNSUPPORTED_VERSION", "WPI version " + version + " not supported");
        }
        if ("WPI_SVC_LAST_TRANSACTION".equals(serviceType)) {
            String last = lastResponse();
            return last != null ? last : failure("WPI_ERR_COND_NO_TRANSACTION", "No transaction yet");
        }
        JsonObject request;
        try {
            request = JsonParser.parseString(requestJson).getAsJsonObject();
        } catch (RuntimeException e) {
            return failure("WPI_ERR_COND_INVALID_REQUEST", "Request is not JSON");
        }
        long amount = number(request, "requestedAmount");
        String currency = text(request, "currency");
        String ref = text(request, "paymentSolutionReference");
        JsonObject original = ref.isEmpty() ? null : payment(ref);
        String refused;
        switch (serviceType == null ? "" : serviceType) {
            case "WPI_SVC_PAYMENT":
                refused = amount <= 0 || currency.isEmpty() ? "Amount or currency missing" : null;
                break;
            case "WPI_SVC_CANCEL_PAYMENT":
                refused = original == null || original.get("reversed").getAsBoolean() || number(original, "refunded") > 0
                        ? "Payment " + ref + " cannot be reversed" : null;
                if (refused == null) {
                    amount = number(original, "amount");
                    currency = text(original, "currency");
                }
                break;
            case "WPI_SVC_REFUND":
                refused = amount <= 0 || currency.isEmpty() ? "Amount or currency missing" : null;
                if (refused == null && !ref.isEmpty() && (original == null || original.get("reversed").getAsBoolean()
                        || !currency.equals(text(original, "currency"))
                        || amount > number(original, "amount") - number(original, "refunded"))) {
                    refused = "Payment " + ref + " cannot be refunded by " + amount + " " + currency;
                }
                break;
            default:
                return failure("WPI_ERR_COND_UNSUPPORTED_SERVICE", "Service type " + serviceType + " not supported");
        }
        if (refused != null) return failure("WPI_ERR_COND_INVALID_REQUEST", refused);

        SharedPreferences.Editor edit = book.edit();
        if ("WPI_SVC_CANCEL_PAYMENT".equals(serviceType)) {
            original.addProperty("reversed", true);
            edit.putString("payment." + ref, original.toString());
        } else if ("WPI_SVC_REFUND".equals(serviceType) && original != null) {
            original.addProperty("refunded", number(original, "refunded") + amount);
            edit.putString("payment." + ref, original.toString());
        }
        String own = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase(Locale.ROOT);
        if ("WPI_SVC_PAYMENT".equals(serviceType)) {
            JsonObject payment = new JsonObject();
            payment.addProperty("amount", amount);
            payment.addProperty("currency", currency);
            payment.addProperty("refunded", 0);
            payment.addProperty("reversed", false);
            edit.putString("payment." + own, payment.toString());
        }
        JsonObject response = new JsonObject();
        response.addProperty("result", "WPI_RESULT_SUCCESS");
        response.addProperty("actionCode", "000");
        response.addProperty("authorizedAmount", amount);
        response.addProperty("currency", currency);
        response.addProperty("brandName", BRAND);
        response.addProperty("applicationIdentifier", AID);
        response.addProperty("applicationLabel", BRAND);
        response.addProperty("customerLanguage", "de");
        response.addProperty("paymentSolutionReference", own);
        response.addProperty("reference", text(request, "reference"));
        response.addProperty("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT).format(new Date()));
        String title = "WPI_SVC_PAYMENT".equals(serviceType) ? "Zahlung"
                : "WPI_SVC_REFUND".equals(serviceType) ? "Gutschrift" : "Storno";
        String text = String.format(Locale.GERMANY, "%s\n%s %s\nBetrag: %.2f %s\nRef: %s", title, BRAND, PAN,
                amount / 100.0, currency, own);
        JsonObject receipt = new JsonObject();
        receipt.addProperty("client", text);
        receipt.addProperty("merchant", text + "\nHaendlerbeleg");
        JsonArray formats = request.has("receiptFormat") ? request.getAsJsonArray("receiptFormat") : new JsonArray();
        if (formats.toString().contains("\"FORMATTED\"")) {
            JsonObject container = new JsonObject();
            container.add("formatted", receipt);
            response.add("receipt", container);
        } else {
            response.add("receipt", receipt);
        }
        edit.putString("last", response.toString()).apply();
        return response.toString();
    }

    private JsonObject payment(String ref) {
        String stored = book.getString("payment." + ref, null);
        return stored == null ? null : JsonParser.parseString(stored).getAsJsonObject();
    }

    private static String failure(String condition, String remark) {
        JsonObject response = new JsonObject();
        response.addProperty("result", "WPI_RESULT_FAILURE");
        response.addProperty("errorCondition", condition);
        response.addProperty("remark", remark);
        return response.toString();
    }

    private static String text(JsonObject o, String key) {
        return !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
    }

    private static long number(JsonObject o, String key) {
        return !o.has(key) || o.get(key).isJsonNull() ? 0 : o.get(key).getAsLong();
    }
}
