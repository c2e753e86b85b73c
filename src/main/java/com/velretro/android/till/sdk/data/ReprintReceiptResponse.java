package com.velretro.android.till.sdk.data;

import java.util.List;

import static com.velretro.android.till.sdk.data.Utils.requireNonNull;

/**
 * Holds the receipts of the last operation and the last results they come from.
 */
public final class ReprintReceiptResponse {

    private final State state;
    private final ResultCode resultCode;
    private final List<Receipt> receipts;
    private final TransactionResponse lastTrx;
    private final CancelationResult lastRev;
    private final TransactionVoidResponse lastCancelRes;

    /**
     * Constructor.
     */
    public ReprintReceiptResponse(State state,
                                  ResultCode resultCode,
                                  List<Receipt> receipts,
                                  TransactionResponse lastTrx,
                                  CancelationResult lastRev,
                                  TransactionVoidResponse lastCancelRes) {
        this.state = requireNonNull(state, "state");
        this.resultCode = requireNonNull(resultCode, "resultCode");
        this.receipts = requireNonNull(receipts, "receipts");
        this.lastTrx = lastTrx;
        this.lastRev = lastRev;
        this.lastCancelRes = lastCancelRes;
    }

    /**
     * Returns the new state of the service.
     */
    public State getState() {
        return state;
    }

    /**
     * Returns the result code of the operation.
     */
    public ResultCode getResultCode() {
        return resultCode;
    }

    /**
     * Returns the receipts of the operation (empty when there are none).
     */
    public List<Receipt> getReceipts() {
        return receipts;
    }

    /**
     * Returns the last authorization, or null.
     */
    public TransactionResponse getLastTrx() {
        return lastTrx;
    }

    /**
     * Returns the last cancellation, or null.
     */
    public CancelationResult getLastRev() {
        return lastRev;
    }

    /**
     * Returns the last void, or null.
     */
    public TransactionVoidResponse getLastCancelRes() {
        return lastCancelRes;
    }

}
