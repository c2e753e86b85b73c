// Stand-in for the VR pay me payment app on the device (see the class comment).
package de.valnero.vrpayme.terminal;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import app.payment.ExternalOperation;
import de.valnero.vrpayme.lib.AppStatusResultBuilder;
import de.valnero.vrpayme.lib.AppStatusResultStatus;
import de.valnero.vrpayme.lib.CancellationResultBuilder;
import de.valnero.vrpayme.lib.CancellationResultStatus;
import de.valnero.vrpayme.lib.DataClearingResultBuilder;
import de.valnero.vrpayme.lib.DataClearingResultStatus;
import de.valnero.vrpayme.lib.OperationType;
import de.valnero.vrpayme.lib.OperationWrapper;
import de.valnero.vrpayme.lib.PaymentResultBuilder;
import de.valnero.vrpayme.lib.PaymentResultStatus;
import de.valnero.vrpayme.lib.SyncResultBuilder;
import de.valnero.vrpayme.lib.SyncResultStatus;
import payment.CancellationOperation;
import payment.DataClearingOperation;
import payment.PaymentOperation;
import payment.SyncOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the VR pay me payment app on the device: the activity its library's component
 * requests are started for. It parses each request with the library's OperationWrapper and answers
 * with the library's result builders, from the request's own values: a payment or refund gets a
 * new identifier; a cancellation of an open payment it issued (up to its amount) succeeds, of any
 * other fails; a data clearing closes the open payments and answers their identifiers; a sync
 * replays the last operation. A request that does not parse is answered RESULT_CANCELED.
 */
public class MainActivity extends Activity {
    /** The card presented at the stand-in terminal. */
    private static final String PAN = "************4711", CARD_TYPE = "DEBIT", CARD_BRAND = "GIROCARD";

    private SharedPreferences book;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        book = getSharedPreferences("vrpayme-terminal", MODE_PRIVATE);
        OperationWrapper request = OperationWrapper.parseIntent(getIntent());
        if (request == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, answer(request).buildResultIntent());
        }
        finish();
    }

    private ExternalOperation answer(OperationWrapper request) {
        switch (request.getOperationType()) {
            case PAYMENT:
            case REFUND:
                return pay(request.getPaymentOperation(), request.getOperationType() == OperationType.REFUND);
            case CANCELLATION:
                return cancel(request.getCancellationOperation());
            case DATA_CLEARING:
                return clear(request.getDataClearingOperation());
            case SYNC:
                return sync(request.getSyncOperation());
            default:
                return new AppStatusResultBuilder(AppStatusResultStatus.READY).id(request.getAppStatusOperation().id);
        }
    }

    private ExternalOperation pay(PaymentOperation op, boolean refund) {
        int amount = Math.abs(op.amount);
        String identifier = UUID.randomUUID().toString();
        String receipt = String.format(Locale.GERMANY, "%s\nBetrag: %.2f EUR\nMwSt: %.2f %%\n%s %s\nID: %s\nRef: %s",
                refund ? "Gutschrift" : "Zahlung", amount / 100.0, op.tax, CARD_BRAND, PAN, identifier, op.userReference);
        SharedPreferences.Editor edit = book.edit();
        if (!refund) {
            edit.putInt("open." + identifier, amount);
        }
        edit.putString("last", "PAYMENT").putInt("last.status", PaymentResultStatus.SUCCESS.ordinal())
                .putInt("last.amount", amount).putFloat("last.tax", op.tax).putString("last.identifier", identifier)
                .putString("last.reference", op.userReference).putString("last.receipt", receipt).apply();
        return new PaymentResultBuilder(PaymentResultStatus.SUCCESS, op.callbackScheme, refund).amount(amount).tax(op.tax)
                .identifier(identifier).maskedPan(PAN).cardType(CARD_TYPE).cardBrand(CARD_BRAND)
                .customerReceipt(receipt).userReference(op.userReference).id(op.id);
    }

    private ExternalOperation cancel(CancellationOperation op) {
        String key = "open." + op.identifier;
        CancellationResultStatus status = op.amount <= book.getInt(key, 0)
                ? CancellationResultStatus.SUCCESS : CancellationResultStatus.FAILURE;
        SharedPreferences.Editor edit = book.edit();
        if (status == CancellationResultStatus.SUCCESS) {
            edit.remove(key);
        }
        edit.putString("last", "CANCELLATION").putInt("last.status", status.ordinal()).apply();
        return new CancellationResultBuilder(status, op.callbackScheme).id(op.id);
    }

    private ExternalOperation clear(DataClearingOperation op) {
        List<String> cleared = new ArrayList<>();
        int total = 0;
        SharedPreferences.Editor edit = book.edit();
        for (Map.Entry<String, ?> entry : book.getAll().entrySet()) {
            if (entry.getKey().startsWith("open.")) {
                cleared.add(entry.getKey().substring(5));
                total += (Integer) entry.getValue();
                edit.remove(entry.getKey());
            }
        }
        String receipt = String.format(Locale.GERMANY, "Kassenschnitt\nZahlungen: %d\nSumme: %.2f EUR\n%s",
                cleared.size(), total / 100.0, TextUtils.join("\n", cleared));
        edit.putString("last", "DATA_CLEARING").putInt("last.status", DataClearingResultStatus.SUCCESS.ordinal())
                .putString("last.receipt", receipt).putString("last.cleared", TextUtils.join(",", cleared)).apply();
        return new DataClearingResultBuilder(DataClearingResultStatus.SUCCESS, op.callbackScheme)
                .clearedIdentifiers(cleared.toArray(new String[0])).dataClearingReceipt(receipt).id(op.id);
    }

    private ExternalOperation sync(SyncOperation op) {
        String last = book.getString("last", "GENERAL");
        String receipt = book.getString("last.receipt", null);
        String cleared = book.getString("last.cleared", "");
        return new SyncResultBuilder(SyncResultStatus.SYNC_OPERATION_SUCCEEDED, op.callbackScheme).id(op.id)
                .syncType(SyncResultBuilder.SyncType.valueOf(last)).syncedOperationStatus(book.getInt("last.status", 0))
                .amount(book.getInt("last.amount", 0)).tax(book.getFloat("last.tax", 0f))
                .identifier(book.getString("last.identifier", null)).userReference(book.getString("last.reference", null))
                .maskedPan(PAN).cardType(CARD_TYPE).cardBrand(CARD_BRAND)
                .customerReceipt("PAYMENT".equals(last) ? receipt : null)
                .dataClearingReceipt("DATA_CLEARING".equals(last) ? receipt : null)
                .clearedIdentifiers(cleared.isEmpty() ? new String[0] : cleared.split(","));
    }
}
