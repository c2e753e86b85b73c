package de.valnero.vrpayme.lib;

/**
 * Outcome of a sync. The result carries the constant's position as its status code, so new
 * constants go at the end.
 */
public enum SyncResultStatus {
    SYNC_OPERATION_SUCCEEDED,
    SYNC_OPERATION_FAILED,
    PROCESS_RUNNING,
    NOT_READY,
    NO_CONNECTION,
    APP_VERSION_TOO_LOW,
    LIB_VERSION_TOO_LOW
}
