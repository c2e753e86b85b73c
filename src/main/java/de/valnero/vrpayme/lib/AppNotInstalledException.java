package de.valnero.vrpayme.lib;

/**
 * Thrown when no activity on the device takes the request, i.e. the payment app is not installed.
 */
public final class AppNotInstalledException extends Exception {

    public AppNotInstalledException() {
        super("The payment app is not installed!");
    }
}
