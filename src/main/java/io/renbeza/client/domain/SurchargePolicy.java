package io.renbeza.client.domain;

import io.renbeza.client.ClientCompatibility;

/**
 * How far the terminal supports surcharges (null when not known) and whether the card holder must
 * confirm one.
 */
public final class SurchargePolicy extends Policy {

    private final ClientCompatibility supported;
    private final Boolean cardHolderConfirmation;

    public SurchargePolicy(boolean derived, PaymentProcessor processor, ClientCompatibility supported, Boolean cardHolderConfirmation) {
        super(derived, processor);
        this.supported = supported;
        this.cardHolderConfirmation = cardHolderConfirmation;
    }

    public ClientCompatibility getSupported() {
        return supported;
    }

    public Boolean getCardHolderConfirmation() {
        return cardHolderConfirmation;
    }
}
