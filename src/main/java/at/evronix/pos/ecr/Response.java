/*
 * Collects the result of one ECR command as plain fields: success flag, codes, identifiers, card
 * data, receipts, amounts and bonus points. Most setters are protected, so only subclasses and
 * classes of this package can fill a response, while callers read through the public getters. A
 * few setters are public. The merchant receipt header is static, so it is the one piece of state
 * shared by every instance.
 */
package at.evronix.pos.ecr;

import java.util.Date;

/**
 * Result of an ECR command, common to the protocol clients (ZVT and TECS). The protocol responses
 * fill it while they parse the terminal's answer; callers read it through the getters.
 */
public class Response {

    /** Lines a merchant receipt starts with; set once for all responses. */
    private static String[] merchantHeader = new String[0];

    /**
     * Starts false, so a response that is never marked reports failure.
     */
    private boolean ok = false;
    private boolean signature = false;
    private boolean contactless = false;
    /**
     * False until set, so a response counts as non-ZVT unless a parser marks it.
     */
    private boolean zvtResponse = false;
    /**
     * UNKNOWN until a parser sets the type, so the getter does not return null by default.
     */
    private TransactionType transactionType = TransactionType.UNKNOWN;
    /**
     * String fields start empty instead of null, so getters can be compared or concatenated
     * without null checks unless a setter stores null.
     */
    private String responseCode = "";
    private String responseText = "";
    private String transactionId = "";
    private String reference = "";
    private String receiptNo = "";
    private String stan = "";
    private String authCode = "";
    private String terminal = "";
    private String pan = "";
    private String expiry = "";
    private String brand = "";
    private String cvm = "";
    private String applicationIdentifier = "";
    private String currency = "";
    /**
     * Defaults to "EN", which I18n.setLanguage also treats as English.
     */
    private String language = "EN";
    private String swVersion = "";
    private String customerReceipt = "";
    private String merchantReceipt = "";
    private String administrativeReceipt = "";
    /**
     * The one object field without a default: null until setTransactionDate is called.
     */
    private Date transactionDate;
    /**
     * Amounts start at zero. Nothing here tells an amount that was never set from a real zero.
     */
    private double amount = 0;
    private double tipAmount = 0;
    private double cashbackAmount = 0;
    private double bonusPointsEquivalentAmount = 0;
    /**
     * A count of points, unlike the amounts above it.
     */
    private int remainingBonusPoints = 0;

    public static void setMerchantHeader(String[] header) {
        // Stores a copy, so later changes to the caller's array do not reach the shared header.
        // null becomes an empty header, so getMerchantHeader never has null to return.
        merchantHeader = header == null ? new String[0] : header.clone();
    }

    protected static String[] getMerchantHeader() {
        // Hands out a new copy on each call, so no caller can alter the header every response
        // shares.
        return merchantHeader.clone();
    }

    public boolean isOk() {
        return ok;
    }

    protected void setOk(boolean ok) {
        this.ok = ok;
    }

    public boolean isSignature() {
        return signature;
    }

    /**
     * Public, unlike most setters, so code outside the package can set the signature flag.
     */
    public void setSignature(boolean signature) {
        this.signature = signature;
    }

    public boolean isContactless() {
        return contactless;
    }

    protected void setContactless(boolean contactless) {
        this.contactless = contactless;
    }

    public boolean isZVTResponse() {
        return zvtResponse;
    }

    protected void setZVTResponse(boolean zvtResponse) {
        this.zvtResponse = zvtResponse;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    protected void setTransactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public String getResponseCode() {
        return responseCode;
    }

    protected void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseText() {
        return responseText;
    }

    protected void setResponseText(String responseText) {
        this.responseText = responseText;
    }

    public String getTransactionId() {
        return transactionId;
    }

    protected void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getReference() {
        return reference;
    }

    protected void setReference(String reference) {
        this.reference = reference;
    }

    public String getReceiptNo() {
        return receiptNo;
    }

    protected void setReceiptNo(String receiptNo) {
        this.receiptNo = receiptNo;
    }

    public String getStan() {
        return stan;
    }

    protected void setStan(String stan) {
        this.stan = stan;
    }

    public String getAuthCode() {
        return authCode;
    }

    protected void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getTerminal() {
        return terminal;
    }

    /** The terminal id; the same value as {@link #getTerminal()}. */
    public String getTerminalID() {
        return terminal;
    }

    /**
     * Public. This one field backs both getTerminal and getTerminalID.
     */
    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public String getPAN() {
        return pan;
    }

    /** The card number as the terminal reports it (masked or tokenised); the same as the PAN. */
    public String getCardNumber() {
        return pan;
    }

    /**
     * The same field backs getPAN and getCardNumber, so this setter changes what both return.
     */
    protected void setPAN(String pan) {
        this.pan = pan;
    }

    public String getExpiry() {
        return expiry;
    }

    protected void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public String getBrand() {
        return brand;
    }

    protected void setBrand(String brand) {
        this.brand = brand;
    }

    public String getCVM() {
        return cvm;
    }

    protected void setCVM(String cvm) {
        this.cvm = cvm;
    }

    public String getApplicationIdentifier() {
        return applicationIdentifier;
    }

    protected void setApplicationIdentifier(String applicationIdentifier) {
        this.applicationIdentifier = applicationIdentifier;
    }

    public String getCurrency() {
        return currency;
    }

    protected void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Public, and stores any string as given, without the reduction to DE or EN that
     * I18n.setLanguage applies.
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    public String getSwVersion() {
        return swVersion;
    }

    protected void setSwVersion(String swVersion) {
        this.swVersion = swVersion;
    }

    public String getCustomerReceipt() {
        return customerReceipt;
    }

    protected void setCustomerReceipt(String customerReceipt) {
        this.customerReceipt = customerReceipt;
    }

    public String getMerchantReceipt() {
        return merchantReceipt;
    }

    protected void setMerchantReceipt(String merchantReceipt) {
        this.merchantReceipt = merchantReceipt;
    }

    public String getAdministrativeReceipt() {
        return administrativeReceipt;
    }

    protected void setAdministrativeReceipt(String administrativeReceipt) {
        this.administrativeReceipt = administrativeReceipt;
    }

    public Date getTransactionDate() {
        return transactionDate;
    }

    protected void setTransactionDate(Date transactionDate) {
        this.transactionDate = transactionDate;
    }

    public double getAmount() {
        return amount;
    }

    /**
     * Public like setTipAmount, unlike the cashback and bonus amount setters.
     */
    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getTipAmount() {
        return tipAmount;
    }

    public void setTipAmount(double tipAmount) {
        this.tipAmount = tipAmount;
    }

    public double getCashbackAmount() {
        return cashbackAmount;
    }

    protected void setCashbackAmount(double cashbackAmount) {
        this.cashbackAmount = cashbackAmount;
    }

    public double getBonusPointsEquivalentAmount() {
        return bonusPointsEquivalentAmount;
    }

    /**
     * Kept apart from amount: nothing here adds it to or subtracts it from the other amounts.
     */
    protected void setBonusPointsEquivalentAmount(double bonusPointsEquivalentAmount) {
        this.bonusPointsEquivalentAmount = bonusPointsEquivalentAmount;
    }

    public int getRemainingBonusPoints() {
        return remainingBonusPoints;
    }

    protected void setRemainingBonusPoints(int remainingBonusPoints) {
        this.remainingBonusPoints = remainingBonusPoints;
    }
}
