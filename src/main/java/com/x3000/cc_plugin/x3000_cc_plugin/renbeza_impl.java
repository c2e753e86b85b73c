package com.x3000.cc_plugin.x3000_cc_plugin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Locale;

import io.renbeza.client.Action;
import io.renbeza.client.Capabilities;
import io.renbeza.client.Client;
import io.renbeza.client.Failure;
import io.renbeza.client.Manager;
import io.renbeza.client.Request;
import io.renbeza.client.domain.AcquirerTerminal;
import io.renbeza.client.domain.Amount;
import io.renbeza.client.domain.CardData;
import io.renbeza.client.domain.Transaction;
import io.renbeza.client.domain.TransactionType;
import io.renbeza.client.meta.model.Store;
import io.renbeza.client.transaction.PaymentTransaction;
import io.renbeza.client.transaction.RefundTransaction;

/**
 * Softpos payment through the Renbeza client SDK: payment, refund, reversal and lookup are
 * submitted to the Renbeza app, which answers on the connection's own thread. Each request gets a
 * new RenbeZaResult that its answer fills (the transaction and its receipt, or the error fields);
 * getResult gives the latest as JSON. The id of the last payment, refund or reversal request is
 * kept in SharedPreferences as soon as the app gives it, so that it can be looked up later.
 */
public class renbeza_impl {

    private static final String TAG = "renbeza_impl";
    private static final String PREFS_NAME = "renbeza_impl";
    private static final String KEY_LAST_REQUEST_ID = "lastRequestId";

    /** The Renbeza client SDK this plugin is built with. */
    private static final String SDK_NAME = "3.1.0";
    private static final int SDK_VERSION = 31;

    private final Activity activity;
    private Client client;
    private String merchantId;
    private String credentials;
    private volatile RenbeZaResult result = new RenbeZaResult();

    public renbeza_impl(Activity activity) {
        this.activity = activity;
    }

    /**
     * Connects a new client, named to the Renbeza app by the integrator's id and the label. The
     * merchant id and credentials are kept as given: the Renbeza app asks for no login of its
     * clients.
     */
    public void createClient(String merchantId, String credentials, String integratorId, String label) {
        this.merchantId = merchantId;
        this.credentials = credentials;
        client = new Client(new Capabilities.Descriptor(integratorId, label, SDK_NAME, SDK_VERSION));
        if (!client.getClientManager().connect(activity)) {
            Log.e(TAG, "Renbeza app cannot be bound");
        }
    }

    public void payment(String operation, long amount, String currency, String reference, String sessionId,
                        String ccType, boolean confirmOperation) {
        Log.d(TAG, "payment " + operation + ": " + amount + " " + currency + ", reference=" + reference + ", sessionId=" + sessionId);
        Payment payment = new Payment(Amount.of(amount, currency), reference);
        keep(payment.result, client.getClientManager().submit(payment), true);
    }

    public void refund(String operation, long amount, String currency, String reference, String sessionId,
                       String ccType, boolean confirmOperation) {
        Log.d(TAG, "refund " + operation + ": " + amount + " " + currency + ", reference=" + reference + ", sessionId=" + sessionId);
        Refund refund = new Refund(Amount.of(amount, currency), reference);
        keep(refund.result, client.getClientManager().submit(refund), true);
    }

    /** Reverses the transaction of that id (the referenceNumber of its result). */
    public void reversal(String transactionId) {
        Answer answer = new Answer(null);
        keep(answer.result, client.getClientManager().reverse(transactionId, answer), true);
    }

    /** Looks up the transaction of the request of that id, e.g. the stored last request id. */
    public void getTransaction(String requestId) {
        Answer answer = new Answer(null);
        keep(answer.result, client.getClientManager().lookup(requestId, answer), false);
    }

    public String getResult() {
        RenbeZaResult current = result;
        synchronized (current) {
            return new Gson().toJson(current);
        }
    }

    public String getStoredLastRequestId() {
        return readStoredLastRequestId(activity);
    }

    public void clearStoredLastRequestId() {
        clearStoredLastRequestIdStatic(activity);
    }

    public static String readStoredLastRequestId(Context context) {
        return prefs(context).getString(KEY_LAST_REQUEST_ID, null);
    }

    public static void clearStoredLastRequestIdStatic(Context context) {
        prefs(context).edit().remove(KEY_LAST_REQUEST_ID).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Notes whether the request was submitted; a transaction request's id is stored. A request
     * that could not be submitted has already filled the error fields through onFailure.
     */
    private void keep(RenbeZaResult target, Request request, boolean store) {
        synchronized (target) {
            target.requestSubmitted = request != null;
            if (request != null) {
                target.lastRequestId = request.getId();
            }
        }
        if (request != null && store) {
            prefs(activity).edit().putString(KEY_LAST_REQUEST_ID, request.getId()).apply();
        }
    }

    /** The answer of one request, written into its own result, which becomes the current one. */
    private class Answer implements Action<Transaction> {
        final RenbeZaResult result = new RenbeZaResult();
        final String reference;
        volatile String pan = "";

        Answer(String reference) {
            this.reference = reference;
            renbeza_impl.this.result = result;
        }

        @Override
        public void onSuccess(Request request, Transaction transaction) {
            synchronized (result) {
                fill(result, request, transaction, reference, pan);
                result.isAvailable = true;
            }
        }

        @Override
        public void onFailure(Manager<?> manager, Request request, Failure failure) {
            Log.w(TAG, "Renbeza request failed: " + failure);
            synchronized (result) {
                result.isError = true;
                result.errorCode = failure.getCode();
                result.errorText = failure.getFailureMessage() != null ? failure.getFailureMessage() : String.valueOf(failure.getMessage());
                result.origin = failure.getOrigin().name();
                if (request != null) {
                    result.requestId = request.getId();
                    result.state = request.getState().name();
                }
                result.isAvailable = true;
            }
        }
    }

    /** A payment's or refund's answer: its amount, and the card's partial PAN once it is read. */
    private abstract class CardAnswer extends Answer {
        private final Amount amount;

        CardAnswer(Amount amount, String reference) {
            super(reference);
            this.amount = amount;
        }

        public Amount getAmount() {
            return amount;
        }

        public void onCardData(Request request, TransactionType type, CardData cardData) {
            pan = cardData.getPartialPan() != null ? cardData.getPartialPan() : "";
        }
    }

    private class Payment extends CardAnswer implements PaymentTransaction {
        Payment(Amount amount, String reference) {
            super(amount, reference);
        }

        @Override
        public String getPosReferenceNumber() {
            return reference;
        }
    }

    private class Refund extends CardAnswer implements RefundTransaction {
        Refund(Amount amount, String reference) {
            super(amount, reference);
        }
    }

    /**
     * The transaction's fields; terminal, acquirer and batch type come from the acquirer terminal
     * configured for its card application. A transaction without a POS reference keeps the
     * reference the request was given.
     */
    private static void fill(RenbeZaResult r, Request request, Transaction t, String reference, String pan) {
        AcquirerTerminal terminal = null;
        if (t.getAid() != null && request.getCapabilities().getTerminal() != null) {
            for (AcquirerTerminal candidate : request.getCapabilities().getTerminal().getAcquirerTerminals()) {
                if (candidate.getConfiguredApplicationIds().containsKey(t.getAid().getAid())) {
                    terminal = candidate;
                    break;
                }
            }
        }
        Store store = t.getStore();
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(t.getCreated());
        String posReference = t.getPosReferenceNumber() != null ? t.getPosReferenceNumber() : text(reference);
        r.setTransaction(request.getId(), date, String.valueOf(t.getAmount().getMinor()),
                t.getTip() != null ? String.valueOf(t.getTip().getAmount().getMinor()) : "",
                t.getType().name(), request.getState().name(), "", "", pan, t.getId(),
                terminal != null ? terminal.getTerminalId() : "",
                terminal != null ? terminal.getProcessor().getName() : "",
                store != null ? text(store.getAcquirerStoreId()) : "",
                t.getAid() != null ? t.getAid().getAid() : "",
                terminal != null && terminal.getCancellationPolicy().getLatest() != null ? terminal.getCancellationPolicy().getLatest().name() : "",
                "", t.getScheme() != null ? t.getScheme().getName() : "", "",
                store != null ? store.getMerchantId() : "", posReference);
        r.aidScheme = t.getAid() != null && t.getAid().getScheme() != null ? t.getAid().getScheme().getName() : "";
        StringBuilder receipt = new StringBuilder();
        if (store != null) {
            receipt.append(text(store.getName())).append('\n').append(store.getAddress()).append('\n')
                    .append(store.getPostalCode()).append(' ').append(store.getCity()).append('\n');
        }
        receipt.append(t.getType().name()).append('\n').append(date).append('\n')
                .append("AMOUNT ").append(t.getAmount()).append('\n');
        if (t.getTip() != null) receipt.append("TIP ").append(t.getTip().getAmount()).append('\n');
        receipt.append(r.scheme).append(' ').append(pan).append('\n')
                .append("AID ").append(r.aid).append('\n')
                .append("TERMINAL ").append(r.terminalId).append('\n')
                .append("TRANSACTION ").append(t.getId()).append('\n');
        if (!posReference.isEmpty()) receipt.append("REFERENCE ").append(posReference).append('\n');
        r.receipt = receipt.toString();
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
