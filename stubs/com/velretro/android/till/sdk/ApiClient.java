// Stand-in for the Velretro till SDK's ApiClient (outside code) together with the Velretro pinpad
// app it talks to (package com.velretro.android.pinpad). bind succeeds when the pinpad app is
// installed; each request of a bound client is answered through the ResponseHandler, posted to the
// main thread, from the request's own values and the pinpad's state and settings:
// - authorizeTransaction: an authorization of the Transaction's line items' total in its currency,
//   with its merchant reference; refused when the total is not positive or the currency is not one
//   the pinpad accepts; the authorization code and sequence count are the pinpad's own counter;
// - cancelLastTransactionOperation: cancels the last approved authorization not yet cancelled;
// - reprintReceipt: the receipts of the last operation that printed any;
// - getPinPadInformation: the pinpad's settings;
// - checkApiServiceCompatibility: whether the pinpad's service version has this SDK's major version;
//   when it has not, every other request is answered by serviceApiSdkVersionNotSupportedReply.
// Settings are system properties "velretro.pinpad." + key (keys and defaults in setting(...) calls).
// The pinpad keeps its state per application (a new one for each Robolectric application).
package com.velretro.android.till.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.velretro.android.till.sdk.data.CancelationResult;
import com.velretro.android.till.sdk.data.GetPinpadInformationResponse;
import com.velretro.android.till.sdk.data.Receipt;
import com.velretro.android.till.sdk.data.ReprintReceiptResponse;
import com.velretro.android.till.sdk.data.ResultCode;
import com.velretro.android.till.sdk.data.State;
import com.velretro.android.till.sdk.data.Transaction;
import com.velretro.android.till.sdk.data.TransactionProcessingBehavior;
import com.velretro.android.till.sdk.data.TransactionResponse;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class ApiClient {
    public static final String PINPAD_PACKAGE = "com.velretro.android.pinpad";
    public static final String SDK_VERSION = "1.0";

    private static final Map<Context, Pinpad> PINPADS = new WeakHashMap<>();

    private final ResponseHandler handler;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Pinpad pinpad;

    public ApiClient(ResponseHandler handler) {
        this.handler = handler;
    }

    /** Binds to the pinpad app's service; false when the pinpad app is not installed. */
    public boolean bind(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PINPAD_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        Context app = context.getApplicationContext();
        synchronized (PINPADS) {
            Pinpad found = PINPADS.get(app);
            if (found == null) PINPADS.put(app, found = new Pinpad());
            pinpad = found;
        }
        return true;
    }

    public void unbind(Context context) {
        pinpad = null;
    }

    public void checkApiServiceCompatibility() {
        bound();
        String version = setting("apiServiceVersion", SDK_VERSION);
        boolean compatible = compatible(version);
        main.post(() -> handler.checkApiServiceCompatibilityReply(compatible, version));
    }

    public void authorizeTransaction(Transaction transaction) {
        Pinpad p = served();
        if (p == null) return;
        if (transaction == null) throw new IllegalArgumentException("transaction must not be null");
        TransactionResponse response = p.authorize(transaction);
        main.post(() -> handler.authorizeTransactionReply(response));
    }

    public void cancelLastTransactionOperation() {
        Pinpad p = served();
        if (p == null) return;
        CancelationResult result = p.cancelLast();
        main.post(() -> handler.cancelLastTransactionOperationReply(result));
    }

    public void reprintReceipt() {
        Pinpad p = served();
        if (p == null) return;
        ReprintReceiptResponse response = p.reprint();
        main.post(() -> handler.executeReprintReceipt(response));
    }

    public void getPinPadInformation() {
        Pinpad p = served();
        if (p == null) return;
        GetPinpadInformationResponse response = new GetPinpadInformationResponse(State.SUCCESSFUL,
                new ResultCode(0, "OK"), terminalId(), setting("serialNumber", "VP100-000001"), merchantId(),
                merchantName(), setting("spaceId", "1"));
        main.post(() -> handler.executeGetConfigInfoResponse(response));
    }

    private Pinpad bound() {
        if (pinpad == null) throw new IllegalStateException("ApiClient is not bound");
        return pinpad;
    }

    /** The bound pinpad, or null when its service refuses this SDK version (already answered). */
    private Pinpad served() {
        Pinpad p = bound();
        if (!compatible(setting("apiServiceVersion", SDK_VERSION))) {
            main.post(() -> handler.serviceApiSdkVersionNotSupportedReply(SDK_VERSION));
            return null;
        }
        return p;
    }

    /** The service takes this SDK when their major versions are the same. */
    private static boolean compatible(String serviceVersion) {
        return serviceVersion.trim().split("\\.")[0].equals(SDK_VERSION.split("\\.")[0]);
    }

    static String setting(String key, String def) {
        return System.getProperty("velretro.pinpad." + key, def);
    }

    private static String terminalId() {
        return setting("terminalId", "21000001");
    }

    private static String merchantId() {
        return setting("merchantId", "1000001");
    }

    private static String merchantName() {
        return setting("merchantName", "Test Merchant");
    }

    private static String acquirerId() {
        return setting("acquirerId", "ACQ01");
    }

    private static String cardNumber() {
        return setting("cardNumber", "************0119");
    }

    private static String cardAppLabel() {
        return setting("cardAppLabel", "VISA");
    }

    private static String cardAppId() {
        return setting("cardAppId", "A0000000031010");
    }

    /** The pinpad app's state: its sequence counter and its last results. */
    private static final class Pinpad {
        private int sequenceCount;
        private TransactionResponse lastTrx;
        private TransactionResponse lastApproved;
        private CancelationResult lastRev;
        private List<Receipt> lastReceipts = Collections.emptyList();

        synchronized TransactionResponse authorize(Transaction transaction) {
            int seq = ++sequenceCount;
            String time = now();
            BigDecimal total = transaction.getTotalAmountIncludingTax();
            String currency = transaction.getCurrency().getCurrencyCode();
            List<String> accepted = Arrays.asList(setting("currencies", "CHF,EUR").split(","));
            ResultCode refusal = total.signum() <= 0
                    ? new ResultCode(1, "Amount must be positive: " + total.toPlainString())
                    : !accepted.contains(currency) ? new ResultCode(2, "Currency not accepted: " + currency) : null;
            if (refusal != null) {
                lastTrx = new TransactionResponse(State.FAILED, refusal, null, "05", "DECLINED",
                        terminalId(), seq, time, null, acquirerId(), null, null, null, null, null, null,
                        transaction.getMerchantReference(), null, transaction.getTransactionSyncNumber(),
                        Collections.<Receipt>emptyList(), transaction);
                return lastTrx;
            }
            String authorizationCode = String.format("%06d", seq);
            boolean reserve = transaction.getTransactionProcessingBehavior() == TransactionProcessingBehavior.RESERVE;
            String cardNumber = cardNumber();
            String panToken = Boolean.TRUE.equals(transaction.getGeneratePanToken())
                    ? UUID.nameUUIDFromBytes((cardNumber + merchantId())
                            .getBytes(StandardCharsets.UTF_8)).toString()
                    : null;
            List<Receipt> receipts = receipts(seq, time, reserve ? "RESERVATION" : "PAYMENT", currency, total,
                    "Auth code " + authorizationCode,
                    "Ref " + (transaction.getMerchantReference() == null ? "" : transaction.getMerchantReference()));
            lastTrx = new TransactionResponse(State.SUCCESSFUL, new ResultCode(0, "Approved"), authorizationCode,
                    "00", "APPROVED", terminalId(), seq, time, reserve ? terminalId() + "-" + seq : null,
                    acquirerId(), cardNumber, setting("cardIssuingCountry", "CHE"), cardAppLabel(), cardAppId(),
                    BigDecimal.ZERO.setScale(total.scale()), panToken, transaction.getMerchantReference(),
                    TransactionResponse.PaymentEntryMethod.valueOf(setting("entryMethod", "CONTACTLESS")),
                    transaction.getTransactionSyncNumber(), receipts, transaction);
            lastApproved = lastTrx;
            lastReceipts = receipts;
            return lastTrx;
        }

        synchronized CancelationResult cancelLast() {
            int seq = ++sequenceCount;
            String time = now();
            if (lastApproved == null) {
                return new CancelationResult(State.FAILED, new ResultCode(3, "No transaction to cancel"),
                        terminalId(), seq, null, null, null, acquirerId(), null, null, null, null, null, time,
                        Collections.<Receipt>emptyList());
            }
            Transaction cancelled = lastApproved.getTransaction();
            BigDecimal amount = cancelled.getTotalAmountIncludingTax();
            String currency = cancelled.getCurrency().getCurrencyCode();
            List<Receipt> receipts = receipts(seq, time, "CANCELLATION", currency, amount,
                    "Cancelled seq " + lastApproved.getSequenceCount(),
                    "Auth code " + lastApproved.getAuthorizationCode());
            lastRev = new CancelationResult(State.SUCCESSFUL, new ResultCode(0, "Cancelled"), terminalId(), seq,
                    lastApproved.getSequenceCount(), amount, currency, acquirerId(), lastApproved.getCardNumber(),
                    Integer.valueOf(setting("cardSeqNumber", "1")), setting("cardExpDate", "12/29"),
                    lastApproved.getCardAppLabel(), lastApproved.getCardAppId(), time, receipts);
            lastApproved = null;
            lastReceipts = receipts;
            return lastRev;
        }

        synchronized ReprintReceiptResponse reprint() {
            if (lastReceipts.isEmpty()) {
                return new ReprintReceiptResponse(State.FAILED, new ResultCode(4, "No receipt to reprint"),
                        Collections.<Receipt>emptyList(), lastTrx, lastRev, null);
            }
            return new ReprintReceiptResponse(State.SUCCESSFUL, new ResultCode(0, "OK"), lastReceipts,
                    lastTrx, lastRev, null);
        }

        /** The merchant's and the cardholder's copy of an operation's receipt. */
        private List<Receipt> receipts(int seq, String time, String operation, String currency,
                                       BigDecimal amount, String... lines) {
            StringBuilder text = new StringBuilder()
                    .append(merchantName()).append('\n')
                    .append("Terminal ").append(terminalId()).append("  Seq ").append(seq).append('\n')
                    .append(time).append('\n')
                    .append(operation).append('\n')
                    .append(currency).append(' ').append(amount.toPlainString()).append('\n')
                    .append(cardAppLabel()).append(' ').append(cardNumber()).append('\n');
            for (String line : lines) text.append(line).append('\n');
            List<Receipt> out = new ArrayList<>();
            out.add(new Receipt(text + "MERCHANT COPY", Receipt.ReceiptType.MERCHANT, Receipt.ReceiptFormat.TEXT));
            out.add(new Receipt(text + "CARDHOLDER COPY", Receipt.ReceiptType.CARDHOLDER, Receipt.ReceiptFormat.TEXT));
            return out;
        }

        private static String now() {
            return LocalDateTime.now().withNano(0).toString();
        }
    }
}
