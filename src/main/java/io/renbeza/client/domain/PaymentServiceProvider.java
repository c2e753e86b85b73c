/*
 * Holds a payment service provider's id and name; it prints as its name, or as its id when the
 * name is null.
 */
package io.renbeza.client.domain;

/**
 * A payment service provider, by its id and name.
 */
public final class PaymentServiceProvider {

    private final String id;
    private final String name;

    public PaymentServiceProvider(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name == null ? id : name;
    }
}
