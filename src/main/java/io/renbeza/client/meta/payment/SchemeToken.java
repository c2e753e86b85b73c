/*
 * Pairs a token with the card scheme that issued it; both are fixed at construction.
 */
package io.renbeza.client.meta.payment;

import io.renbeza.client.domain.Scheme;

/**
 * A token the card scheme issued for a card.
 */
public final class SchemeToken {

    private final String token;
    private final Scheme scheme;

    public SchemeToken(String token, Scheme scheme) {
        this.token = token;
        this.scheme = scheme;
    }

    public String getToken() {
        return token;
    }

    public Scheme getScheme() {
        return scheme;
    }

    @Override
    public String toString() {
        // Prints as scheme:token. Neither field is checked, so a null field shows as null.
        return scheme + ":" + token;
    }
}
