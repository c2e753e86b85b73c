/*
 * Holds one transaction response: twelve values passed positionally to the constructor, including
 * a Receipt with client and merchant texts, plus four status fields that the constructor leaves at
 * their defaults. isAvailable starts false, isError false, errorMessage empty, and response null
 * until their setters run. Every constructor value also has a getter and a setter, so the object
 * stays mutable after construction.
 */
package com.x3000.cc_plugin.x3000_cc_plugin;

class RootResponse {
    private String actionCode;
    private String applicationIdentifier;
    private int authorizedAmount;
    private String brandName;
    private String currency;
    private String customerLanguage;
    private String errorCondition;
    private String paymentSolutionReference;
    private Receipt receipt;
    private String remark;
    private String result;
    private String timestamp;
    /**
     * Only setAvailable changes this flag.
     */
    private boolean isAvailable=false;
    private boolean isError = false;
    private String errorMessage = "";
    /**
     * This field has no initializer, so getResponse returns null until setResponse is called.
     */
    private String response;

    /**
     * The arguments are positional and ten of the twelve are Strings, so swapping two of them
     * still compiles. Keep call sites in the order actionCode, applicationIdentifier,
     * authorizedAmount, brandName, currency, customerLanguage, errorCondition,
     * paymentSolutionReference, receipt, remark, result, timestamp.
     */
    public RootResponse(String actionCode,
                        String applicationIdentifier,
                        int authorizedAmount,
                        String brandName,
                        String currency,
                        String customerLanguage,
                        String errorCondition,
                        String paymentSolutionReference,
                        Receipt receipt,
                        String remark,
                        String result,
                        String timestamp) {
        this.actionCode = actionCode;
        this.applicationIdentifier = applicationIdentifier;
        this.authorizedAmount = authorizedAmount;
        this.brandName = brandName;
        this.currency = currency;
        this.customerLanguage = customerLanguage;
        this.errorCondition = errorCondition;
        this.paymentSolutionReference = paymentSolutionReference;
        // Stores the caller's Receipt reference itself rather than a copy, so later changes made
        // through that Receipt's setters show up here too.
        this.receipt = receipt;
        this.remark = remark;
        this.result = result;
        this.timestamp = timestamp;
    }

    // Getters
    public String getActionCode() {
        return actionCode;
    }
    public String getApplicationIdentifier() {
        return applicationIdentifier;
    }
    public int getAuthorizedAmount() {
        return authorizedAmount;
    }
    public String getBrandName() {
        return brandName;
    }
    public String getCurrency() {
        return currency;
    }
    public String getCustomerLanguage() {
        return customerLanguage;
    }
    public String getErrorCondition() {
        return errorCondition;
    }
    public String getPaymentSolutionReference() {
        return paymentSolutionReference;
    }
    public Receipt getReceipt() {
        return receipt;
    }
    public String getRemark() {
        return remark;
    }
    public String getResult() {
        return result;
    }
    public String getTimestamp() {
        return timestamp;
    }
    /**
     * Reports false unless setAvailable(true) has run, because the constructor never assigns this
     * flag.
     */
    public boolean isAvailable() {
        return isAvailable;
    }

    // Setters
    public void setActionCode(String actionCode) {
        this.actionCode = actionCode;
    }
    public void setApplicationIdentifier(String applicationIdentifier) {
        this.applicationIdentifier = applicationIdentifier;
    }
    public void setAuthorizedAmount(int authorizedAmount) {
        this.authorizedAmount = authorizedAmount;
    }
    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }
    public void setCurrency(String currency) {
        this.currency = currency;
    }
    public void setCustomerLanguage(String customerLanguage) {
        this.customerLanguage = customerLanguage;
    }
    public void setErrorCondition(String errorCondition) {
        this.errorCondition = errorCondition;
    }
    public void setPaymentSolutionReference(String paymentSolutionReference) {
        this.paymentSolutionReference = paymentSolutionReference;
    }
    public void setReceipt(Receipt receipt) {
        this.receipt = receipt;
    }
    public void setRemark(String remark) {
        this.remark = remark;
    }
    public void setResult(String result) {
        this.result = result;
    }
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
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

    /**
     * May return null; see the response field.
     */
    public String getResponse() {
        return response;
    }
}
