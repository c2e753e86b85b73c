// Stand-in for the GP TOM app's smartconnect model entity InquireResultEntity (outside code): the
// details of an inquired transaction handed to onInquireResult; the plugin passes on the JSON of
// its fields.
package cn.nexgo.smartconnect.model;

import java.util.Map;

public class InquireResultEntity {
    private String result;
    private String trasanctionID;
    private String externalTransactionID;
    private Integer transacitonType;
    private String responseMessage;
    private String merchantID;
    private String terminalID;
    private Long amount;
    private Long tipAmount;
    private Long cashbackAmount;
    private String currencyCode;
    private String cardNumber;
    private String cardIssuer;
    private String cardDataEntry;
    private String approvedCode;
    private String referenceNumber;
    private String traceNumber;
    private String invoiceNumber;
    private String date;
    private String time;
    private String emvAid;
    private String emvAppLable;
    private String sequenceNumber;
    private String batchNumber;
    private String receiptNumber;
    private boolean pinOk;
    private String cardProduct;
    private Map<String, String> merchantInfo;

    public String getResult() {
        return result;
    }

    public String getTrasanctionID() {
        return trasanctionID;
    }

    public String getExternalTransactionID() {
        return externalTransactionID;
    }

    public Integer getTransacitonType() {
        return transacitonType;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public String getMerchantID() {
        return merchantID;
    }

    public String getTerminalID() {
        return terminalID;
    }

    public Long getAmount() {
        return amount;
    }

    public Long getTipAmount() {
        return tipAmount;
    }

    public Long getCashbackAmount() {
        return cashbackAmount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardIssuer() {
        return cardIssuer;
    }

    public String getCardDataEntry() {
        return cardDataEntry;
    }

    public String getApprovedCode() {
        return approvedCode;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public String getTraceNumber() {
        return traceNumber;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getEmvAid() {
        return emvAid;
    }

    public String getEmvAppLable() {
        return emvAppLable;
    }

    public String getSequenceNumber() {
        return sequenceNumber;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public String getReceiptNumber() {
        return receiptNumber;
    }

    public boolean isPinOk() {
        return pinOk;
    }

    public String getCardProduct() {
        return cardProduct;
    }

    public Map<String, String> getMerchantInfo() {
        return merchantInfo;
    }
}
