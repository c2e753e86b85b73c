package io.renbeza.client.domain;

import io.renbeza.client.ClientCompatibility;

/**
 * How far the terminal supports loyalty payments; null when not known.
 */
public final class LoyaltyPolicy extends Policy {

    private final ClientCompatibility supported;

    public LoyaltyPolicy(boolean derived, PaymentProcessor processor, ClientCompatibility supported) {
        super(derived, processor);
        this.supported = supported;
    }

    public ClientCompatibility getSupported() {
        return supported;
    }
}
