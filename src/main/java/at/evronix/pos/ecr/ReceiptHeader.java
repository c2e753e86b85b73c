package at.evronix.pos.ecr;

/**
 * Whose copy a transaction receipt is: the merchant's (sales) or the customer's.
 */
public enum ReceiptHeader {
    SALES,
    CUSTOMER
}
