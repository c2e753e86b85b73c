package io.renbeza.client.domain;

/**
 * A token for a stored card, issued by a payment service provider.
 */
public final class CardToken {

    private final String token;
    private final PaymentServiceProvider provider;

    public CardToken(String token, PaymentServiceProvider provider) {
        this.token = token;
        this.provider = provider;
    }

    public String getToken() {
        return token;
    }

    public PaymentServiceProvider getProvider() {
        return provider;
    }

    @Override
    public String toString() {
        return provider + ":" + token;
    }
}
