package de.valnero.vrpayme.lib;

/**
 * Whether the payment app can take a request. The result carries the constant's position as its
 * status code, so new constants go at the end.
 */
public enum AppStatusResultStatus {
    READY,
    NOT_READY,
    PROCESS_RUNNING
}
