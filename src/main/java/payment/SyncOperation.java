package payment;

/**
 * A sync request (replay of the last operation's result) as the payment app received it.
 */
public final class SyncOperation {
    public final String apiKey;
    public final String callbackScheme;
    public final String id;

    public SyncOperation(String apiKey, String callbackScheme, String id) {
        this.apiKey = apiKey;
        this.callbackScheme = callbackScheme;
        this.id = id;
    }
}
