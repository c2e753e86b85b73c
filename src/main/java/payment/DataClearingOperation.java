package payment;

/**
 * A data clearing request as the payment app received it.
 */
public final class DataClearingOperation {
    public final String apiKey;
    public final String callbackScheme;
    public final String id;

    public DataClearingOperation(String apiKey, String callbackScheme, String id) {
        this.apiKey = apiKey;
        this.callbackScheme = callbackScheme;
        this.id = id;
    }
}
