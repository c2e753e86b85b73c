package de.valnero.vrpayme.lib;

/**
 * Outcome of a cancellation. The result carries the constant's position as its status code, so
 * new constants go at the end.
 */
public enum CancellationResultStatus {
    SUCCESS,
    FAILURE,
    PROCESS_RUNNING,
    NOT_READY,
    INVALID_INPUT,
    NO_CONNECTION,
    APP_VERSION_TOO_LOW,
    LIB_VERSION_TOO_LOW
}
