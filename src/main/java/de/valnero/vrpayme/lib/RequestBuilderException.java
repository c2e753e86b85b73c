package de.valnero.vrpayme.lib;

/**
 * Thrown when a request fails its checks before it is sent; the reason type tells which check.
 */
public final class RequestBuilderException extends Exception {

    public enum ReasonType {
        INVALID_API_KEY,
        INVALID_CALLBACK_SCHEME,
        INVALID_AMOUNT,
        INVALID_TAX,
        MISSING_IDENTIFIER
    }

    public final ReasonType reasonType;

    public RequestBuilderException(ReasonType reasonType, String message) {
        super(message);
        this.reasonType = reasonType;
    }
}
