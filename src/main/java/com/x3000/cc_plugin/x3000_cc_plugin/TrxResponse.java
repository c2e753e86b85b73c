/*
 * Holds the fields of one transaction result as a mutable bean, each set and read independently
 * with no validation or derived values. Every String field starts as the empty string and trxTime
 * starts at 0, so an unfilled instance returns no nulls until a caller passes null to a setter.
 */
package com.x3000.cc_plugin.x3000_cc_plugin;

public class TrxResponse {
    private String transactionId = "";
    private String cardType = "";
    private String cardName = "";
    private String cardNumber = "";
    private String cardExpiry = "";
    private String referenzNummer = "";
    private String trxDate = "";
    /**
     * Kept as a long, unlike the String trxDate, so date and time are held in different forms; it
     * reads 0 until a caller sets it.
     */
    private long trxTime = 0;
    private String authCode = "";
    private String receiptSignature = "";

    private String referalText = "";
    private String journalLevel = "";
    private String tip = "";

    /**
     * The response text and code are free strings; nothing here checks that a code and its text
     * belong together or that either is non-empty.
     */
    private String responseText = "";
    private String responseCode  = "";
    private String receipt  = "";
    private String reference = "";

    public String getResponseText() {
        return responseText;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getReceipt() {
        return receipt;
    }

    /**
     * Accepts null, which replaces the empty default so getResponseText then returns null.
     */
    public void setResponseText(String responseText) {
        this.responseText = responseText;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardExpiry() {
        return cardExpiry;
    }

    public void setCardExpiry(String cardExpiry) {
        this.cardExpiry = cardExpiry;
    }

    public String getReferenzNummer() {
        return referenzNummer;
    }

    public void setReferenzNummer(String referenzNummer) {
        this.referenzNummer = referenzNummer;
    }

    public String getTrxDate() {
        return trxDate;
    }

    public void setTrxDate(String trxDate) {
        this.trxDate = trxDate;
    }

    public long getTrxTime() {
        return trxTime;
    }

    /**
     * Stores the value as given; this class imposes no unit, so readers must use whatever unit the
     * writer chose.
     */
    public void setTrxTime(long trxTime) {
        this.trxTime = trxTime;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getReceiptSignature() {
        return receiptSignature;
    }

    public void setReceiptSignature(String receiptSignature) {
        this.receiptSignature = receiptSignature;
    }

    public String getReferalText() {
        return referalText;
    }

    public void setReferalText(String referalText) {
        this.referalText = referalText;
    }

    public String getJournalLevel() {
        return journalLevel;
    }

    public void setJournalLevel(String journalLevel) {
        this.journalLevel = journalLevel;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        // Like every setter here, it overwrites the previous value without keeping history, so the
        // last call before reading wins.
        this.tip = tip;
    }


}
