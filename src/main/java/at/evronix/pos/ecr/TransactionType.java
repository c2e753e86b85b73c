/*
 * Enumerates the kinds of terminal operation, ending with UNKNOWN; the enum has no fields or
 * methods, so constants differ only by name and ordinal.
 */
package at.evronix.pos.ecr;

/**
 * List of transaction types supported by the ECR
 */
public enum TransactionType {
    DIAGNOSIS,
    CLOSE_BATCH,
    BATCH_TOTALS,
    OPEN_COMMUNICATION,
    CLOSE_COMMUNICATION,
    LOGON,
    LOGOFF,
    OPEN_SYSTEM_MENU,
    RECEIPT_COPY,
    STATUS,
    RESTART_APPLICATION,
    CONNECTION_STATUS,
    RECONCILIATION,
    PURCHASE,
    PURCHASE_WITH_TIP,
    PURCHASE_WITH_CASHBACK,
    MOTO,
    CANCEL,
    REFUND,
    PREAUTH,
    CAPTURE,
    PREAUTH_CANCEL,
    GRATUITY,
    ABORT,
    PURCHASE_WITH_AGE_CHECK,
    AUTH_AGE_CHECK,
    UNKNOWN
}
