/*
 * Stores the card and transaction details given to the constructor, plus five text fields that
 * start empty.
 */
package com.x3000.cc_plugin.x3000_cc_plugin;

/**
 * The class declares no getters or setters, so within its own code all twelve fields keep their
 * constructor values or their defaults.
 */
public class TrxResponseValues {
    private String authCode = "";
    private String receiptSignature = "";
    private String referalText = "";
    private String journalLevel = "";
    private String tip = "";
    private String cardType;
    private String cardName;
    private String cardNumber;
    private String cardExpiry;
    private String referenzNummer;
    private String trxDate;
    private long trxTime;

    /**
     * The seven arguments map in order to the card and transaction fields. authCode,
     * receiptSignature, referalText, journalLevel and tip have no parameter here.
     */
    public TrxResponseValues(String cardType, String cardName, String cardNumber, String cardExpiry, String referenzNummer, String trxDate, long trxTime ) {
        this.cardType = cardType;
        this.cardName = cardName;
        this.cardNumber = cardNumber;
        this.cardExpiry = cardExpiry;
        this.referenzNummer = referenzNummer;
        this.trxDate = trxDate;
        this.trxTime = trxTime;
    }
}
