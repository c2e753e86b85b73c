package de.valnero.vrpayme.lib;

/**
 * How a request reaches the payment app: as an explicit component Intent started for result, or
 * as a "vrpayme://" URI opened with a VIEW intent whose answer comes back to the callback scheme.
 */
public enum DeepLinkType {
    COMPONENT,
    APP_SCHEME
}
