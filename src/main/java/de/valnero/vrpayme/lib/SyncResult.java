package de.valnero.vrpayme.lib;

/**
 * The result of a sync: its own status and the result of the operation it replays, held in the
 * field of that operation's kind (the others are null; all are null for a general sync).
 */
public final class SyncResult {
    public final SyncResultStatus status;
    public final PaymentResult paymentResult;
    public final CancellationResult cancellationResult;
    public final DataClearingResult dataClearingResult;

    public SyncResult(SyncResultStatus status, PaymentResult paymentResult,
                      CancellationResult cancellationResult, DataClearingResult dataClearingResult) {
        this.status = status;
        this.paymentResult = paymentResult;
        this.cancellationResult = cancellationResult;
        this.dataClearingResult = dataClearingResult;
    }
}
