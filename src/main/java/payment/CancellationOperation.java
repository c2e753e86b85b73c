package payment;

/**
 * A cancellation request as the payment app received it: the amount in cents to cancel of the
 * payment with the given identifier.
 */
public final class CancellationOperation {
    public final String apiKey;
    public final int amount;
    public final String identifier;
    public final String callbackScheme;
    public final String id;

    public CancellationOperation(String apiKey, int amount, String identifier, String callbackScheme, String id) {
        this.apiKey = apiKey;
        this.amount = amount;
        this.identifier = identifier;
        this.callbackScheme = callbackScheme;
        this.id = id;
    }
}
