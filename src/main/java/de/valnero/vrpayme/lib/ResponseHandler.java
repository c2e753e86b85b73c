/*
 * Turns the Intent the payment app hands back into typed results. Every public parser first goes
 * through status, which rejects another request code, any result other than RESULT_OK and a
 * missing status extra. It then hands the number to code, which picks the enum constant at that
 * position, so a status enum's declaration order gives the app's numbers their meaning. Payment
 * and refund share one reader of the same extras; sync reads a second status and an operation
 * type, and fills only the matching nested result.
 */
package de.valnero.vrpayme.lib;

import app.payment.IntentConstants;

import android.app.Activity;
import android.content.Intent;

/**
 * Reads the result Intent that the payment app returns to onActivityResult, one method per
 * operation. Each checks the request code of its operation, RESULT_OK and the status first.
 */
public final class ResponseHandler {

    private ResponseHandler() {
    }

    public static PaymentResult parsePaymentResult(int requestCode, int resultCode, Intent data) throws ResponseHandlerException {
        // The literal is the only request code this parse accepts, so the payment must have been
        // started with it; any other code throws before the Intent is read.
        return payment(status(PaymentResultStatus.class, 36293, requestCode, resultCode, data), data);
    }

    public static PaymentResult parseRefundResult(int requestCode, int resultCode, Intent data) throws ResponseHandlerException {
        // Refunds have their own request code but answer with the payment extras, so they come
        // back as a PaymentResult.
        return payment(status(PaymentResultStatus.class, 36297, requestCode, resultCode, data), data);
    }

    public static CancellationResult parseCancellationResult(int requestCode, int resultCode, Intent data) throws ResponseHandlerException {
        return new CancellationResult(status(CancellationResultStatus.class, 36294, requestCode, resultCode, data));
    }

    public static DataClearingResult parseDataClearingResult(int requestCode, int resultCode, Intent data) throws ResponseHandlerException {
        // status is evaluated first as an argument, so data is already known to be non-null when
        // the receipt extra is read; a missing receipt gives null.
        return new DataClearingResult(status(DataClearingResultStatus.class, 36295, requestCode, resultCode, data),
                data.getStringExtra("DATA_CLEARING_RESPONSE_RECEIPT"));
    }

    /**
     * The synced operation's result is read by its type (SyncResultBuilder.SyncType), with the
     * synced status in that operation's own status type.
     */
    public static SyncResult parseSyncResult(int requestCode, int resultCode, Intent data) throws ResponseHandlerException {
        SyncResultStatus status = status(SyncResultStatus.class, 36296, requestCode, resultCode, data);
        // A missing synced status reads as -1, which code rejects. A payment, data clearing or
        // cancellation sync without it therefore throws, and for any other type the value is never
        // used.
        int synced = data.getIntExtra("SYNCED_OPERATION_STATUS", -1);
        // 0 is a payment, 1 a data clearing and 2 a cancellation; any other number gives a
        // SyncResult holding only its own status.
        switch (data.getIntExtra("SYNCED_OPERATION_TYPE", SyncResultBuilder.SyncType.GENERAL.getType())) {
            case 0:
                return new SyncResult(status, payment(code(PaymentResultStatus.class, synced), data), null, null);
            case 1:
                return new SyncResult(status, null, null, new DataClearingResult(code(DataClearingResultStatus.class, synced),
                        data.getStringExtra("DATA_CLEARING_RESPONSE_RECEIPT")));
            case 2:
                return new SyncResult(status, null, new CancellationResult(code(CancellationResultStatus.class, synced)), null);
            default:
                return new SyncResult(status, null, null, null);
        }
    }

    /**
     * Missing extras become a 0 amount, a 0f tax and null strings rather than failing the parse.
     */
    private static PaymentResult payment(PaymentResultStatus status, Intent data) {
        return new PaymentResult(status,
                data.getIntExtra("PAYMENT_RESPONSE_AMOUNT", 0),
                data.getFloatExtra("PAYMENT_RESPONSE_TAX", 0f),
                data.getStringExtra("PAYMENT_RESPONSE_IDENTIFIER"),
                data.getStringExtra("PAYMENT_RESPONSE_MASKEDPAN"),
                data.getStringExtra("PAYMENT_RESPONSE_CARDTYPE"),
                data.getStringExtra("PAYMENT_RESPONSE_CARDBRAND"),
                data.getStringExtra("PAYMENT_RESPONSE_CUSTOMERRECEIPT"),
                data.getStringExtra("PAYMENT_RESPONSE_USER_REFERENCE"));
    }

    private static <E extends Enum<E>> E status(Class<E> type, int expectedRequestCode, int requestCode,
                                                int resultCode, Intent data) throws ResponseHandlerException {
        // The request code is checked first, so an answer meant for another request is rejected
        // even when it carries a valid status.
        if (requestCode != expectedRequestCode) {
            throw new ResponseHandlerException("Wrong request code: " + requestCode);
        }
        if (resultCode != Activity.RESULT_OK) {
            throw new ResponseHandlerException("The payment app did not answer OK: " + resultCode);
        }
        // The || stops at a null Intent, so getIntExtra is never reached without data, and a
        // missing status gets its own message.
        if (data == null || !data.hasExtra(IntentConstants.RESPONSE_STATUS)) {
            throw new ResponseHandlerException("The result holds no status!");
        }
        return code(type, data.getIntExtra(IntentConstants.RESPONSE_STATUS, -1));
    }

    private static <E extends Enum<E>> E code(Class<E> type, int code) throws ResponseHandlerException {
        E[] statuses = type.getEnumConstants();
        // getEnumConstants lists constants in declaration order. For PaymentResultStatus, 2 gives
        // PROCESS_RUNNING, while 10 or -1 throw, because its ten constants span 0 to 9.
        if (code < 0 || code >= statuses.length) {
            throw new ResponseHandlerException("Unknown status code: " + code);
        }
        return statuses[code];
    }
}
