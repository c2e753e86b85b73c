package com.velretro.android.till.sdk.data;

import java.math.BigDecimal;
import java.util.List;

import static com.velretro.android.till.sdk.data.Utils.requireNonNull;

/**
 * Holds the outcome of the cancellation of the last transaction.
 */
public final class CancelationResult {

    private final State state;
    private final ResultCode resultCode;
    private final String terminalId;
    private final Integer sequenceCount;
    private final Integer cancelledSequenceCount;
    private final BigDecimal transactionAmount;
    private final String transactionCurrency;
    private final String acquirerId;
    private final String cardNumber;
    private final Integer cardSeqNumber;
    private final String cardExpDate;
    private final String cardAppLabel;
    private final String cardAppId;
    private final String transactionTime;
    private final List<Receipt> receipts;

    /**
     * Constructor.
     */
    public CancelationResult(State state,
                             ResultCode resultCode,
                             String terminalId,
                             Integer sequenceCount,
                             Integer cancelledSequenceCount,
                             BigDecimal transactionAmount,
                             String transactionCurrency,
                             String acquirerId,
                             String cardNumber,
                             Integer cardSeqNumber,
                             String cardExpDate,
                             String cardAppLabel,
                             String cardAppId,
                             String transactionTime,
                             List<Receipt> receipts) {
        this.state = requireNonNull(state, "state");
        this.resultCode = requireNonNull(resultCode, "resultCode");
        this.terminalId = terminalId;
        this.sequenceCount = sequenceCount;
        this.cancelledSequenceCount = cancelledSequenceCount;
        this.transactionAmount = transactionAmount;
        this.transactionCurrency = transactionCurrency;
        this.acquirerId = acquirerId;
        this.cardNumber = cardNumber;
        this.cardSeqNumber = cardSeqNumber;
        this.cardExpDate = cardExpDate;
        this.cardAppLabel = cardAppLabel;
        this.cardAppId = cardAppId;
        this.transactionTime = transactionTime;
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
     * Returns the terminal's sequence count of the cancellation.
     */
    public Integer getSequenceCount() {
        return sequenceCount;
    }

    /**
     * Returns the sequence count of the transaction cancelled.
     */
    public Integer getCancelledSequenceCount() {
        return cancelledSequenceCount;
    }

    /**
     * Returns the amount of the transaction cancelled.
     */
    public BigDecimal getTransactionAmount() {
        return transactionAmount;
    }

    /**
     * Returns the currency code of the transaction cancelled.
     */
    public String getTransactionCurrency() {
        return transactionCurrency;
    }

    /**
     * Returns the id of the acquirer.
     */
    public String getAcquirerId() {
        return acquirerId;
    }

    /**
     * Returns the masked card number.
     */
    public String getCardNumber() {
        return cardNumber;
    }

    /**
     * Returns the card sequence number.
     */
    public Integer getCardSeqNumber() {
        return cardSeqNumber;
    }

    /**
     * Returns the expiry date of the card (MM/YY).
     */
    public String getCardExpDate() {
        return cardExpDate;
    }

    /**
     * Returns the label of the card application.
     */
    public String getCardAppLabel() {
        return cardAppLabel;
    }

    /**
     * Returns the id of the card application.
     */
    public String getCardAppId() {
        return cardAppId;
    }

    /**
     * Returns the time of the cancellation (ISO 8601).
     */
    public String getTransactionTime() {
        return transactionTime;
    }

    /**
     * Returns the receipts of the operation (empty when there are none).
     */
    public List<Receipt> getReceipts() {
        return receipts;
    }

}
