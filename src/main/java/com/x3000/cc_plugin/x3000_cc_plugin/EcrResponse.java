/*
 * Carries the outcome of one exchange with a payment terminal as a mutable holder that calling
 * code fills through setters and later reads through getters. Fields start from fixed defaults, so
 * an object that was never filled reports a failed, UNKNOWN-type result with mostly empty text.
 * The class performs no checks, parsing or conversion: amounts, dates and codes stay exactly as
 * the strings passed in, and nothing ties one field to another. Instances share no state, so each
 * response needs its own object, and setters may be called in any order.
 */
package com.x3000.cc_plugin.x3000_cc_plugin;

import at.evronix.pos.ecr.TransactionType;

import java.text.SimpleDateFormat;

public class EcrResponse {
    private SimpleDateFormat sdfReceiptTime = new SimpleDateFormat("HH:mm:ss");
    private SimpleDateFormat sdfReceiptDate = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Starts false, so a response stays marked as failed until a caller explicitly calls
     * setOk(true). Reading isOk() alone therefore cannot tell a rejected transaction from one that
     * was never filled.
     */
    private boolean isOk = false;
    /**
     * Most String fields default to the empty string, so their getters return "" rather than null
     * on an unfilled object. A setter given null replaces that default, and the getter then
     * returns null.
     */
    private String TransactionId = "";
    private String responseCode = "";
    private String responseText = "";
    private String TransactionDate = "";
    private String AuthCode  = "";
    private String expiry = "";
    private String cardNumber = "";
    /**
     * Defaults to TransactionType.UNKNOWN, so code reading an unfilled response gets that constant
     * instead of null.
     */
    private TransactionType transactionType = TransactionType.UNKNOWN;
    private String acquirer = "";
    private String vu = "";
    private String operator = "";
    private String serialNo = "";
    private String stan = "";
    private String serviceCode ="";
    private String merchantName = "";
    private String terminal = "";
    private String hardwareTerminal = "";
    private String brand ="";
    /**
     * Unlike most text fields, amount, totalAmountDebit and tipAmount have no initializer and
     * start as null, so callers must check for null before formatting or parsing them. They are
     * kept as strings with no number format enforced here.
     */
    private String amount;
    private String totalAmountDebit;
    private String tipAmount;
    private String applicationIdentifier = "";
    private String actionCode = "";
    /**
     * Defaults to true, so a response for which the caller never reports the cardholder
     * verification keeps asking for a signature.
     */
    private boolean useSignature = true;
    private String currency = "";
    private String reference = "";
    /**
     * clientId and countryCode also start as null rather than empty, so they follow the same null
     * check as the amounts.
     */
    private String clientId;
    private String countryCode;
    private String CVM = "";
    private boolean contactless = false;
    /**
     * Defaults to "EN" rather than empty, so a language is present unless a caller explicitly
     * overwrites it, including with null.
     */
    private String language = "EN";
    private String merchantReceipt = "";
    private String customerReceipt = "";
    /**
     * Starts null and stays null unless a caller sets it, so its absence can be detected by a null
     * check.
     */
    private String foreignAmount;
    /**
     * Starts null, unlike the other text fields; an unfilled response yields a null array, not an
     * empty one.
     */
    private String[] merchantHeader;
    private String swVersion = "";
    private boolean isZVTResponse = false;
    /**
     * Both counters start at zero and are plain ints set wholesale by the caller; nothing in this
     * class increments, sums or validates them.
     */
    private int totalCountCredit = 0;
    private int totalCountDebit = 0;
    private String host = "";
    private String networkMedia = "";

    private String terminalIpAddress = "";
    private String terminalSubnetMask = "";
    private String terminalGateway = "";
    private String packageVersion = "";
    private String sdkVersion = "";
    private String firmwareVersion = "";
    private String macAddress = "";
    private String connectionStatus = "";
    private String cardToken = "";

    /**
     * Starts false and is only changed through its setter; nothing in this class reads it to alter
     * other fields.
     */
    private boolean diagnosisReturnsDifferentTID = false;

    private String reconciliationData = "";

    public boolean isOk(){
        return isOk;
    }

    public void setOk(boolean ok) {
        isOk = ok;
    }

    public String getTransactionId() {
        return TransactionId;
    }

    /**
     * The field name differs from the parameter only in case, so no this. qualifier is needed;
     * renaming the parameter to TransactionId would make the line assign the parameter to itself
     * and leave the field unchanged.
     */
    public void setTransactionId(String transactionId) {
        TransactionId = transactionId;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseText() {
        return responseText;
    }

    public void setResponseText(String responseText) {
        this.responseText = responseText;
    }

    public String getTransactionDate() {
        return TransactionDate;
    }

    /**
     * Same case-only difference as setTransactionId: the unqualified name here is the field, the
     * parameter is lowercase.
     */
    public void setTransactionDate(String transactionDate) {
        TransactionDate = transactionDate;
    }

    public String getAuthCode() {
        return AuthCode;
    }

    /**
     * Relies on the same case-only difference between the AuthCode field and the authCode
     * parameter.
     */
    public void setAuthCode(String authCode) {
        AuthCode = authCode;
    }

    public String getExpiry() {
        return expiry;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public String getAcquirer() {
        return acquirer;
    }

    public void setAcquirer(String acquirer) {
        this.acquirer = acquirer;
    }

    public String getVu() {
        return vu;
    }

    public void setVu(String vu) {
        this.vu = vu;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getStan() {
        return stan;
    }

    public void setStan(String stan) {
        this.stan = stan;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getForeignAmount() {
        return foreignAmount;
    }

    public void setForeignAmount(String foreignAmount) {
        this.foreignAmount = foreignAmount;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getTerminal() {
        return terminal;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public String getHardwareTerminal() {
        return hardwareTerminal;
    }

    public void setHardwareTerminal(String hardwareTerminal) {
        this.hardwareTerminal = hardwareTerminal;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getTotalAmountDebit() {
        return totalAmountDebit;
    }

    public void setTotalAmountDebit(String totalAmountDebit) {
        this.totalAmountDebit = totalAmountDebit;
    }

    public String getTipAmount() {
        return tipAmount;
    }

    public void setTipAmount(String tipAmount) {
        this.tipAmount = tipAmount;
    }

    public String getApplicationIdentifier() {
        return applicationIdentifier;
    }

    public void setApplicationIdentifier(String applicationIdentifier) {
        this.applicationIdentifier = applicationIdentifier;
    }

    public String getActionCode() {
        return actionCode;
    }

    public void setActionCode(String actionCode) {
        this.actionCode = actionCode;
    }

    public boolean isUseSignature() {
        return useSignature;
    }

    public void setUseSignature(boolean useSignature) {
        this.useSignature = useSignature;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCVM() {
        return CVM;
    }

    /**
     * Field and parameter share the exact name CVM, so the this. qualifier is what makes this
     * store into the field.
     */
    public void setCVM(String CVM) {
        this.CVM = CVM;
    }

    public boolean isContactless() {
        return contactless;
    }

    public void setContactless(boolean contactless) {
        this.contactless = contactless;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getMerchantReceipt() {
        return merchantReceipt;
    }

    public void setMerchantReceipt(String merchantReceipt) {
        this.merchantReceipt = merchantReceipt;
    }

    public String getCustomerReceipt() {
        return customerReceipt;
    }

    public void setCustomerReceipt(String customerReceipt) {
        this.customerReceipt = customerReceipt;
    }

    public String getSwVersion() {
        return swVersion;
    }

    public void setSwVersion(String swVersion) {
        this.swVersion = swVersion;
    }

    public boolean isZVTResponse() {
        return isZVTResponse;
    }

    /**
     * The parameter name differs from the isZVTResponse field, so the assignment reaches the field
     * without this.; the getter keeps the is prefix to match.
     */
    public void setZVTResponse(boolean ZVTResponse) {
        isZVTResponse = ZVTResponse;
    }

    public int getTotalCountCredit() {
        return totalCountCredit;
    }

    public void setTotalCountCredit(int totalCountCredit) {
        this.totalCountCredit = totalCountCredit;
    }

    public int getTotalCountDebit() {
        return totalCountDebit;
    }

    public void setTotalCountDebit(int totalCountDebit) {
        this.totalCountDebit = totalCountDebit;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getNetworkMedia() {
        return networkMedia;
    }

    public void setNetworkMedia(String networkMedia) {
        this.networkMedia = networkMedia;
    }

    public String getTerminalIpAddress() {
        return terminalIpAddress;
    }

    public void setTerminalIpAddress(String terminalIpAddress) {
        this.terminalIpAddress = terminalIpAddress;
    }

    public String getTerminalSubnetMask() {
        return terminalSubnetMask;
    }

    public void setTerminalSubnetMask(String terminalSubnetMask) {
        this.terminalSubnetMask = terminalSubnetMask;
    }

    public String getTerminalGateway() {
        return terminalGateway;
    }

    public void setTerminalGateway(String terminalGateway) {
        this.terminalGateway = terminalGateway;
    }

    public String getPackageVersion() {
        return packageVersion;
    }

    public void setPackageVersion(String packageVersion) {
        this.packageVersion = packageVersion;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(String connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public String getCardToken() {
        return cardToken;
    }

    public void setCardToken(String cardToken) {
        this.cardToken = cardToken;
    }

    public boolean isDiagnosisReturnsDifferentTID() {
        return diagnosisReturnsDifferentTID;
    }

    public void setDiagnosisReturnsDifferentTID(boolean diagnosisReturnsDifferentTID) {
        this.diagnosisReturnsDifferentTID = diagnosisReturnsDifferentTID;
    }

    public String[] getMerchantHeader() {
        return merchantHeader;
    }

    /**
     * Stores the caller's array reference as given, with no copy, so later changes to that array
     * show through getMerchantHeader and changes made through the getter's result reach the
     * caller's array too.
     */
    public void setMerchantHeader(String[] merchantHeader) {
        this.merchantHeader = merchantHeader;
    }

    public String getReconciliationData() {
        return reconciliationData;
    }

    /**
     * Stores whatever string is given, including null, which would replace the empty default that
     * other readers may rely on.
     */
    public void setReconciliationData(String reconciliationData) {
        this.reconciliationData = reconciliationData;
    }
}
