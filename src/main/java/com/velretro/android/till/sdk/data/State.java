package com.velretro.android.till.sdk.data;

/**
 * Enumeration which lists the outcomes of an operation of the service.
 */
public enum State {
    /**
     * The operation was carried out.
     */
    SUCCESSFUL,
    /**
     * The operation was refused or could not be carried out.
     */
    FAILED
}
