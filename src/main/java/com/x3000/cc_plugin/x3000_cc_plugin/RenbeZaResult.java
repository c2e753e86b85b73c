/*
 * Collects the outcome of one request in package-visible fields: the isAvailable, isError and
 * isCanceled flags, an error text and code, request identifiers, and the details of one
 * transaction. Every String field starts empty except receipt, which starts null. Callers read and
 * write the fields directly. setTransaction fills the transaction fields in a single call.
 */
package com.x3000.cc_plugin.x3000_cc_plugin;

class RenbeZaResult {
    boolean isAvailable = false;
    boolean isError = false;
    boolean isCanceled = false;
    String errorText = "";
    long errorCode = 0;
    String lastRequestId = "";
    /**
     * Boxed Boolean, so null means "not reported", which is distinct from true and false.
     */
    Boolean requestSubmitted = null;
    String requestId = "";
    String date = "";
    String amount = "";
    String tipAmount = "";
    String type = "";
    String state = "";
    String batchNumber = "";
    String auditNumber = "";
    String pan = "";
    String referenceNumber = "";
    String terminalId = "";
    String acquirer = "";
    String storeId = "";
    String aid = "";
    String batchType = "";
    String cvm = "";
    String scheme = "";
    String aidScheme = "";
    String origin = "";
    String entity = "";
    String posReferenceId = "";

    String receipt;

    RenbeZaResult() {
        // Empty constructor
    }

    /**
     * Copies twenty values in the order of its parameters, so any null that is passed replaces the
     * empty-string default. aidScheme and receipt are not among the parameters and keep their
     * current values.
     */
    public void setTransaction(String requestId, String date, String amount, String tipAmount, String type, String state, String batchNumber,
                               String auditNumber, String pan, String referenceNumber, String terminalId, String acquirer, String storeId, String aid,
                               String batchType, String cvm, String scheme, String origin, String entity, String posReferenceId) {
        this.requestId = requestId;
        this.date = date;
        this.amount = amount;
        this.tipAmount = tipAmount;
        this.type = type;
        this.state = state;
        this.batchNumber = batchNumber;
        this.auditNumber = auditNumber;
        this.pan = pan;
        this.referenceNumber = referenceNumber;
        this.terminalId = terminalId;
        this.acquirer = acquirer;
        this.storeId = storeId;
        this.aid = aid;
        this.batchType = batchType;
        this.cvm = cvm;
        this.scheme = scheme;
        this.origin = origin;
        this.entity = entity;
        this.posReferenceId = posReferenceId;
    }

}
