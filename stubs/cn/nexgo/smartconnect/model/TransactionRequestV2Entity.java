// Stand-in for the GP TOM app's smartconnect model entity TransactionRequestV2Entity (outside
// code): a transaction request, sent to transactionRequestV2 as the JSON of its fields (absent
// values are left out).
package cn.nexgo.smartconnect.model;

public class TransactionRequestV2Entity {
    private String transactionID;
    private Integer transactionType;
    private Long amount;
    private Long tipAmount;
    private Boolean tipCollect;
    private Boolean printByPaymentApp;
    private Integer cancelMode;
    private String originTransactionID;
    private ReceiptType preferableReceiptType;
    private TransactionRequestRedirectInfoEntity redirectInfo;
    private ClientInfoEntity clientInfo;

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public void setTransactionType(Integer transactionType) {
        this.transactionType = transactionType;
    }

    public void setAmount(Long amount) {
        this.amount = amount;
    }

    public void setTipAmount(Long tipAmount) {
        this.tipAmount = tipAmount;
    }

    public void setTipCollect(Boolean tipCollect) {
        this.tipCollect = tipCollect;
    }

    public void setPrintByPaymentApp(Boolean printByPaymentApp) {
        this.printByPaymentApp = printByPaymentApp;
    }

    public void setCancelMode(Integer cancelMode) {
        this.cancelMode = cancelMode;
    }

    public void setOriginTransactionID(String originTransactionID) {
        this.originTransactionID = originTransactionID;
    }

    public void setPreferableReceiptType(ReceiptType preferableReceiptType) {
        this.preferableReceiptType = preferableReceiptType;
    }

    public void setRedirectInfo(TransactionRequestRedirectInfoEntity redirectInfo) {
        this.redirectInfo = redirectInfo;
    }

    public void setClientInfo(ClientInfoEntity clientInfo) {
        this.clientInfo = clientInfo;
    }
}
