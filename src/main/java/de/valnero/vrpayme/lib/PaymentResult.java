package de.valnero.vrpayme.lib;

/**
 * The result of a payment or refund as the payment app reported it. Amount and tax as in the
 * request (cents, percent); card data and receipt as the app read and printed them.
 */
public final class PaymentResult {
    public final PaymentResultStatus status;
    public final int amount;
    public final float tax;
    public final String identifier;
    public final String maskedPan;
    public final String cardType;
    public final String cardBrand;
    public final String customerReceipt;
    public final String userReference;

    public PaymentResult(PaymentResultStatus status, int amount, float tax, String identifier,
                         String maskedPan, String cardType, String cardBrand,
                         String customerReceipt, String userReference) {
        this.status = status;
        this.amount = amount;
        this.tax = tax;
        this.identifier = identifier;
        this.maskedPan = maskedPan;
        this.cardType = cardType;
        this.cardBrand = cardBrand;
        this.customerReceipt = customerReceipt;
        this.userReference = userReference;
    }
}
