package com.velretro.android.till.sdk.data;

import java.math.BigDecimal;
import java.util.List;

import static com.velretro.android.till.sdk.data.Utils.requireNonNull;

/**
 * Holds the outcome of the void of a reservation.
 */
public final class TransactionVoidResponse {

    private final State state;
    private final ResultCode resultCode;
    private final String terminalId;
    private final Integer sequenceCount;
    private final String transactionTime;
    private final String acquirerId;
    private final String transactionRefNumber;
    private final BigDecimal amountAuth;
    private final String amountAuthCurr;
    private final List<Receipt> receipts;

    /**
     * Constructor.
     */
    public TransactionVoidResponse(State state,
                                   ResultCode resultCode,
                                   String terminalId,
                                   Integer sequenceCount,
                                   String transactionTime,
                                   String acquirerId,
                                   String transactionRefNumber,
                                   BigDecimal amountAuth,
                                   String amountAuthCurr,
                                   List<Receipt> receipts) {
        this.state = requireNonNull(state, "state");
        this.resultCode = requireNonNull(resultCode, "resultCode");
        this.terminalId = terminalId;
        this.sequenceCount = sequenceCount;
        this.transactionTime = transactionTime;
        this.acquirerId = acquirerId;
        this.transactionRefNumber = transactionRefNumber;
        this.amountAuth = amountAuth;
        this.amountAuthCurr = amountAuthCurr;
        this.receipts = requireNonNull(receipts, "receipts");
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
     * Returns the id of the terminal.
     */
    public String getTerminalId() {
        return terminalId;
    }

    /**
     * Returns the terminal's sequence count of the void.
     */
    public Integer getSequenceCount() {
        return sequenceCount;
    }

    /**
     * Returns the time of the void (ISO 8601).
     */
    public String getTransactionTime() {
        return transactionTime;
    }

    /**
     * Returns the id of the acquirer.
     */
    public String getAcquirerId() {
        return acquirerId;
    }

    /**
     * Returns the reference number of the transaction voided.
     */
    public String getTransactionRefNumber() {
        return transactionRefNumber;
    }

    /**
     * Returns the authorized amount released.
     */
    public BigDecimal getAmountAuth() {
        return amountAuth;
    }

    /**
     * Returns the currency code of the authorized amount.
     */
    public String getAmountAuthCurr() {
        return amountAuthCurr;
    }

    /**
     * Returns the receipts of the operation (empty when there are none).
     */
    public List<Receipt> getReceipts() {
        return receipts;
    }

}
