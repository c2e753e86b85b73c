package io.renbeza.client.domain;

import io.renbeza.client.meta.json.Json;

/**
 * What a terminal allows for one feature. A derived policy was worked out from the acquirer
 * terminals rather than configured; the processor is the one it applies to, if one.
 */
public abstract class Policy {

    private final boolean derived;
    private final PaymentProcessor processor;

    protected Policy(boolean derived, PaymentProcessor processor) {
        this.derived = derived;
        this.processor = processor;
    }

    public boolean getDerived() {
        return derived;
    }

    public PaymentProcessor getProcessor() {
        return processor;
    }

    @Override
    public String toString() {
        return Json.jsonOf(this);
    }
}
