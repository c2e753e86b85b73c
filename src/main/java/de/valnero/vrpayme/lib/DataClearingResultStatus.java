package de.valnero.vrpayme.lib;

/**
 * Outcome of a data clearing. The result carries the constant's position as its status code, so
 * new constants go at the end.
 */
public enum DataClearingResultStatus {
    SUCCESS,
    FAILURE,
    PROCESS_RUNNING,
    NOT_READY,
    NO_CONNECTION,
    APP_VERSION_TOO_LOW,
    LIB_VERSION_TOO_LOW
}
