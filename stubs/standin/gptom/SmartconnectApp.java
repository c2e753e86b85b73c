// Stand-in for the GP TOM payment app on the device: its bound smartconnect service
// (ISmartconnectService), as the device set-up binds it for the components the plugin binds (live,
// debug and mock package). It keeps the transactions it was asked for and answers from the
// request's own values:
// - transactionRequestV2: a sale (type 1) or refund (3) of the request's amount and tip, a void (2)
//   of the original transaction it holds (originTransactionID, cancel mode 2), a settlement (4) of
//   the open sales and refunds; refused (declined, or not taken at all) when the request has no
//   transaction id, reuses the id of a transaction it holds, has no positive amount, or voids a
//   transaction it does not hold or already voided; the result goes to onTransactionV2Result;
// - stateRequest / TransactionInquire: the state and the details of a transaction it holds or
//   registered, "NOT_FOUND" for any other id;
// - transactionRegisterV2: registers a new transaction id of its own (resultCode 0), refused for a
//   request that is not a JSON object.
// Settings: system properties gptom.merchantId, gptom.terminalId, gptom.currency (read per
// request); the installed version name (gptom.version) is set by the device set-up.
package standin.gptom;

import android.os.RemoteException;

import cn.nexgo.smartconnect.ISmartconnectService;
import cn.nexgo.smartconnect.listener.IInquireResultListener;
import cn.nexgo.smartconnect.listener.IStateResultListener;
import cn.nexgo.smartconnect.listener.ITransactionRegisterListener;
import cn.nexgo.smartconnect.listener.ITransactionResultListener;
import cn.nexgo.smartconnect.model.InquireResultEntity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class SmartconnectApp extends ISmartconnectService.Stub {
    public static final int SALE = 1, VOID = 2, REFUND = 3, SETTLEMENT = 4;
    /** The card presented at the stand-in terminal. */
    private static final String PAN = "************0119", ISSUER = "VISA";

    private final Map<String, JsonObject> transactions = new LinkedHashMap<>();
    private int trace;
    private int batch = 1;

    private static String setting(String key, String fallback) {
        return System.getProperty("gptom." + key, fallback);
    }

    @Override
    public synchronized void transactionRequestV2(String request, ITransactionResultListener listener) throws RemoteException {
        JsonObject req = parse(request);
        String id = text(req, "transactionID");
        if (id.isEmpty()) {
            listener.onTransactionV2Result(refusal(id, "Transaction id is missing"));
            return;
        }
        JsonObject held = transactions.get(id);
        if (held != null && !"REGISTERED".equals(text(held, "state"))) {
            listener.onTransactionV2Result(refusal(id, "Transaction id " + id + " is already used"));
            return;
        }
        int type = req.has("transactionType") ? req.get("transactionType").getAsInt() : 0;
        long amount = number(req, "amount");
        long tip = number(req, "tipAmount");
        JsonObject tx = new JsonObject();
        tx.addProperty("transactionId", id);
        tx.addProperty("transactionType", type);
        String declined = null;
        switch (type) {
            case SALE:
            case REFUND:
                if (amount <= 0 || tip < 0) declined = "Wrong amount";
                tx.addProperty("amount", amount);
                tx.addProperty("tipAmount", tip);
                break;
            case VOID:
                String origin = text(req, "originTransactionID");
                JsonObject original = transactions.get(origin);
                if (number(req, "cancelMode") != 2 || original == null || number(original, "transactionType") == VOID
                        || !"APPROVED".equals(text(original, "result"))) {
                    declined = "Original transaction " + origin + " not found";
                } else if ("VOIDED".equals(text(original, "state"))) {
                    declined = "Original transaction " + origin + " already voided";
                } else {
                    original.addProperty("state", "VOIDED");
                    tx.addProperty("amount", number(original, "amount"));
                    tx.addProperty("tipAmount", number(original, "tipAmount"));
                }
                tx.addProperty("originTransactionId", origin);
                break;
            case SETTLEMENT:
                long total = 0;
                for (JsonObject t : transactions.values()) {
                    if (!"COMPLETED".equals(text(t, "state")) || number(t, "batchNumber") != batch) continue;
                    long sum = number(t, "amount") + number(t, "tipAmount");
                    if (number(t, "transactionType") == SALE) total += sum;
                    if (number(t, "transactionType") == REFUND) total -= sum;
                }
                tx.addProperty("amount", total);
                break;
            default:
                declined = "Unsupported transaction type " + type;
        }
        tx.addProperty("result", declined == null ? "APPROVED" : "DECLINED");
        tx.addProperty("state", declined == null ? "COMPLETED" : "DECLINED");
        tx.addProperty("responseMessage", declined == null ? "Approved" : declined);
        tx.addProperty("traceNumber", String.format(Locale.ROOT, "%06d", ++trace));
        tx.addProperty("batchNumber", batch);
        if (declined == null && type != SETTLEMENT) {
            tx.addProperty("approvedCode", String.format(Locale.ROOT, "%06d", (id.hashCode() & 0x7fffffff) % 1000000));
            tx.addProperty("referenceNumber", UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase(Locale.ROOT));
        }
        Date now = new Date();
        tx.addProperty("date", new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(now));
        tx.addProperty("time", new SimpleDateFormat("HHmmss", Locale.ROOT).format(now));
        if (declined == null && type == SETTLEMENT) batch++;
        transactions.put(id, tx);
        listener.onTransactionV2Result(tx.toString());
    }

    @Override
    public synchronized void TransactionInquire(String transactionID, IInquireResultListener listener) throws RemoteException {
        JsonObject tx = transactions.get(transactionID);
        JsonObject detail = new JsonObject();
        detail.addProperty("trasanctionID", transactionID);
        if (tx == null) {
            detail.addProperty("result", "NOT_FOUND");
            detail.addProperty("responseMessage", "Unknown transaction " + transactionID);
        } else {
            detail.addProperty("result", text(tx, "result"));
            detail.addProperty("responseMessage", text(tx, "responseMessage"));
            if (tx.has("transactionType")) {
                detail.addProperty("transacitonType", number(tx, "transactionType"));
                detail.addProperty("externalTransactionID", "GPT" + text(tx, "traceNumber") + text(tx, "batchNumber"));
                detail.addProperty("merchantID", setting("merchantId", "100000001"));
                detail.addProperty("terminalID", setting("terminalId", "T0000001"));
                detail.addProperty("amount", number(tx, "amount"));
                detail.addProperty("tipAmount", number(tx, "tipAmount"));
                detail.addProperty("cashbackAmount", 0);
                detail.addProperty("currencyCode", setting("currency", "EUR"));
                for (String key : new String[] {"approvedCode", "referenceNumber", "traceNumber", "date", "time"}) {
                    if (tx.has(key)) detail.addProperty(key, text(tx, key));
                }
                detail.addProperty("batchNumber", text(tx, "batchNumber"));
                detail.addProperty("sequenceNumber", text(tx, "traceNumber"));
                detail.addProperty("receiptNumber", text(tx, "traceNumber"));
                detail.addProperty("invoiceNumber", transactionID);
                if (number(tx, "transactionType") != SETTLEMENT) {
                    detail.addProperty("cardNumber", PAN);
                    detail.addProperty("cardIssuer", ISSUER);
                    detail.addProperty("cardDataEntry", "CONTACTLESS");
                    detail.addProperty("pinOk", false);
                }
            }
        }
        listener.onInquireResult(new Gson().fromJson(detail, InquireResultEntity.class));
    }

    @Override
    public synchronized void stateRequest(String transactionID, IStateResultListener listener) throws RemoteException {
        JsonObject tx = transactions.get(transactionID);
        JsonObject state = new JsonObject();
        state.addProperty("transactionId", transactionID);
        state.addProperty("state", tx == null ? "NOT_FOUND" : text(tx, "state"));
        if (tx != null && tx.has("result")) state.addProperty("result", text(tx, "result"));
        listener.onStateResult(state.toString());
    }

    @Override
    public synchronized void transactionRegisterV2(String registerEntity, ITransactionRegisterListener listener) throws RemoteException {
        JsonObject answer = new JsonObject();
        if (parse(registerEntity) == null) {
            answer.addProperty("resultCode", 1);
            answer.addProperty("responseMessage", "Registration request is not a JSON object");
        } else {
            String id = UUID.randomUUID().toString();
            JsonObject registered = new JsonObject();
            registered.addProperty("state", "REGISTERED");
            transactions.put(id, registered);
            answer.addProperty("resultCode", 0);
            answer.addProperty("transactionId", id);
            answer.addProperty("responseMessage", "Registered");
        }
        listener.onRegisterV2Result(answer.toString());
    }

    private static String refusal(String id, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("transactionId", id);
        answer.addProperty("result", "DECLINED");
        answer.addProperty("responseMessage", message);
        return answer.toString();
    }

    private static JsonObject parse(String json) {
        try {
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String text(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
    }

    private static long number(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? 0 : o.get(key).getAsLong();
    }
}
