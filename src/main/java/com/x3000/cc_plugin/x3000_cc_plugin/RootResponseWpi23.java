/*
 * Holds one transaction response created with the no-argument constructor. Every String field
 * starts empty, authorizedAmount starts at 0, and the two receipt fields and multiAccountIndex
 * start null. Every field has a getter, but setters exist only for result, errorCondition, the
 * isAvailable and isError flags, errorMessage and response, so those six are the only values that
 * this class's methods can change.
 */
package com.x3000.cc_plugin.x3000_cc_plugin;

class RootResponseWpi23 {
    private String result="";
    private String errorCondition="";
    private String actionCode="";
    private String remark="";
    private String timestamp="";
    private String currency="";
    private int authorizedAmount=0;
    private String customerLanguage="";
    private String brandName="";
    private String brandIdentifer="";
    private String applicationIdentifier="";
    private String applicationLabel="";
    private String paymentSolutionReference="";
    /**
     * A wrapper whose formatted property holds the receipt texts. Reading them takes
     * getReceipt().getFormatted(), and either step can return null.
     */
    private ReceiptContainerWpi23 receipt;
    /**
     * A second ReceiptWpi23 slot, held directly and separate from the one inside receipt. Nothing
     * in this class copies one into the other.
     */
    private ReceiptWpi23 formattedReceipt;
    private String reference="";
    /**
     * Boxed so that null can mean "absent". Assigning getMultiAccountIndex() to an int while it is
     * null throws a NullPointerException.
     */
    private Integer multiAccountIndex;
    private String onlineTokenSource="";
    private String externalTransactionIdentifier="";
    private String externalTransactionIdentifierSource="";
    private boolean isAvailable=false;
    private boolean isError = false;
    private String errorMessage = "";
    /**
     * Unlike RootResponse, response starts here as an empty string rather than null.
     */
    private String response = "";

    public RootResponseWpi23() {
    }

    public String getResult() {
        return result;
    }

    public String getErrorCondition() {
        return errorCondition;
    }

    public String getActionCode() {
        return actionCode;
    }

    public String getRemark() {
        return remark;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getCurrency() {
        return currency;
    }

    public int getAuthorizedAmount() {
        return authorizedAmount;
    }

    public String getCustomerLanguage() {
        return customerLanguage;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getBrandIdentifer() {
        return brandIdentifer;
    }

    public String getApplicationIdentifier() {
        return applicationIdentifier;
    }

    public String getApplicationLabel() {
        return applicationLabel;
    }

    public String getPaymentSolutionReference() {
        return paymentSolutionReference;
    }

    public ReceiptContainerWpi23 getReceipt() {
        return receipt;
    }

    public ReceiptWpi23 getFormattedReceipt() {
        return formattedReceipt;
    }

    public String getReference() {
        return reference;
    }

    public Integer getMultiAccountIndex() {
        return multiAccountIndex;
    }

    public String getOnlineTokenSource() {
        return onlineTokenSource;
    }

    public String getExternalTransactionIdentifier() {
        return externalTransactionIdentifier;
    }

    public String getExternalTransactionIdentifierSource() {
        return externalTransactionIdentifierSource;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public boolean isError() {
        return isError;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getResponse() {
        return response;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setErrorCondition(String errorCondition) {
        this.errorCondition = errorCondition;
    }

    public void setAvailable(boolean available) {
        isAvailable = available;
    }

    public void setError(boolean error) {
        isError = error;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
