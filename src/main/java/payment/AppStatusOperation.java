package payment;

/**
 * An app status request as the payment app received it.
 */
public final class AppStatusOperation {
    public final String apiKey;
    public final String callbackScheme;
    public final String id;

    public AppStatusOperation(String apiKey, String callbackScheme, String id) {
        this.apiKey = apiKey;
        this.callbackScheme = callbackScheme;
        this.id = id;
    }
}
