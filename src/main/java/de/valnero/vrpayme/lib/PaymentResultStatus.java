package de.valnero.vrpayme.lib;

/**
 * Outcome of a payment or refund. The result carries the constant's position as its status code,
 * so new constants go at the end.
 */
public enum PaymentResultStatus {
    SUCCESS,
    FAILURE,
    PROCESS_RUNNING,
    NOT_READY,
    INVALID_INPUT,
    NO_CONNECTION,
    MAIL_NOT_SENT,
    SIGNATURE_TIME_OUT,
    APP_VERSION_TOO_LOW,
    LIB_VERSION_TOO_LOW
}
