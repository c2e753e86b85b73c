package com.velretro.android.till.sdk.data;

import java.math.BigDecimal;
import java.util.List;

import static com.velretro.android.till.sdk.data.Utils.requireNonNull;

/**
 * Holds the outcome of an authorization: the authorization, the terminal and card data, the
 * receipts and the transaction it answers.
 */
public final class TransactionResponse {

    /**
     * How the card was read.
     */
    public enum PaymentEntryMethod {
        CHIP,
        CONTACTLESS,
        MAGNETIC_STRIPE
    }

    private final State state;
    private final ResultCode resultCode;
    private final String authorizationCode;
    private final String authorizationResponseCode;
    private final String transactionResult;
    private final String terminalId;
    private final Integer sequenceCount;
    private final String transactionTime;
    private final String reserveReference;
    private final String acquirerId;
    private final String cardNumber;
    private final String cardIssuingCountry;
    private final String cardAppLabel;
    private final String cardAppId;
    private final BigDecimal amountTip;
    private final String panToken;
    private final String merchantReference;
    private final PaymentEntryMethod paymentEntryMethod;
    private final Integer transactionSyncNumber;
    private final List<Receipt> receipts;
    private final Transaction transaction;

    /**
     * Constructor.
     */
    public TransactionResponse(State state,
                               ResultCode resultCode,
                               String authorizationCode,
                               String authorizationResponseCode,
                               String transactionResult,
                               String terminalId,
                               Integer sequenceCount,
                               String transactionTime,
                               String reserveReference,
                               String acquirerId,
                               String cardNumber,
                               String cardIssuingCountry,
                               String cardAppLabel,
                               String cardAppId,
                               BigDecimal amountTip,
                               String panToken,
                               String merchantReference,
                               PaymentEntryMethod paymentEntryMethod,
                               Integer transactionSyncNumber,
                               List<Receipt> receipts,
                               Transaction transaction) {
        this.state = requireNonNull(state, "state");
        this.resultCode = requireNonNull(resultCode, "resultCode");
        this.authorizationCode = authorizationCode;
        this.authorizationResponseCode = authorizationResponseCode;
        this.transactionResult = transactionResult;
        this.terminalId = terminalId;
        this.sequenceCount = sequenceCount;
        this.transactionTime = transactionTime;
        this.reserveReference = reserveReference;
        this.acquirerId = acquirerId;
        this.cardNumber = cardNumber;
        this.cardIssuingCountry = cardIssuingCountry;
        this.cardAppLabel = cardAppLabel;
        this.cardAppId = cardAppId;
        this.amountTip = amountTip;
        this.panToken = panToken;
        this.merchantReference = merchantReference;
        this.paymentEntryMethod = paymentEntryMethod;
        this.transactionSyncNumber = transactionSyncNumber;
        this.receipts = requireNonNull(receipts, "receipts");
        this.transaction = transaction;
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
     * Returns the authorization code issued for the transaction, or null when refused.
     */
    public String getAuthorizationCode() {
        return authorizationCode;
    }

    /**
     * Returns the response code of the authorization.
     */
    public String getAuthorizationResponseCode() {
        return authorizationResponseCode;
    }

    /**
     * Returns the result of the transaction as text.
     */
    public String getTransactionResult() {
        return transactionResult;
    }

    /**
     * Returns the id of the terminal.
     */
    public String getTerminalId() {
        return terminalId;
    }

    /**
     * Returns the terminal's sequence count of the operation.
     */
    public Integer getSequenceCount() {
        return sequenceCount;
    }

    /**
     * Returns the time of the transaction (ISO 8601).
     */
    public String getTransactionTime() {
        return transactionTime;
    }

    /**
     * Returns the reservation reference, when the amount was reserved.
     */
    public String getReserveReference() {
        return reserveReference;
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
     * Returns the country that issued the card.
     */
    public String getCardIssuingCountry() {
        return cardIssuingCountry;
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
     * Returns the tip given with the transaction.
     */
    public BigDecimal getAmountTip() {
        return amountTip;
    }

    /**
     * Returns the PAN token, when one was generated.
     */
    public String getPanToken() {
        return panToken;
    }

    /**
     * Returns the merchant reference of the transaction.
     */
    public String getMerchantReference() {
        return merchantReference;
    }

    /**
     * Returns how the card was read.
     */
    public PaymentEntryMethod getPaymentEntryMethod() {
        return paymentEntryMethod;
    }

    /**
     * Returns the till's sync number of the transaction.
     */
    public Integer getTransactionSyncNumber() {
        return transactionSyncNumber;
    }

    /**
     * Returns the receipts of the operation (empty when there are none).
     */
    public List<Receipt> getReceipts() {
        return receipts;
    }

    /**
     * Returns the transaction this answers.
     */
    public Transaction getTransaction() {
        return transaction;
    }

}
