package de.valnero.vrpayme.lib;

/**
 * Thrown when the payment app's answer cannot be read as the result of the request.
 */
public final class ResponseHandlerException extends Exception {

    public ResponseHandlerException(String message) {
        super(message);
    }
}
