package io.renbeza.client.domain;

import io.renbeza.client.ClientCompatibility;

/**
 * How far the terminal supports dynamic currency conversion; null when not known.
 */
public final class DccPolicy extends Policy {

    private final ClientCompatibility supported;

    public DccPolicy(boolean derived, PaymentProcessor processor, ClientCompatibility supported) {
        super(derived, processor);
        this.supported = supported;
    }

    public ClientCompatibility getSupported() {
        return supported;
    }
}
