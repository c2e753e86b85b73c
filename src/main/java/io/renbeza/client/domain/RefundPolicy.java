package io.renbeza.client.domain;

import io.renbeza.client.ClientCompatibility;

/**
 * How far refunds must be linked to the payment they refund; null when not known.
 */
public final class RefundPolicy extends Policy {

    private final ClientCompatibility linked;

    public RefundPolicy(boolean derived, PaymentProcessor processor, ClientCompatibility linked) {
        super(derived, processor);
        this.linked = linked;
    }

    public ClientCompatibility getLinked() {
        return linked;
    }
}
