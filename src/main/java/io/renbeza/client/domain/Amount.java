/*
 * Holds an immutable amount as a long count of minor units and a non-null currency. plus and minus
 * go through same, which throws unless both currencies match; equality and hashing use both
 * fields.
 */
package io.renbeza.client.domain;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Objects;

/**
 * An amount of money in the minor unit of its currency (cents for EUR).
 */
public final class Amount {

    private final long minor;
    private final Currency currency;

    public Amount(long minor, Currency currency) {
        this.minor = minor;
        this.currency = Objects.requireNonNull(currency, "currency");
    }

    public static Amount of(long minor, String currencyCode) {
        return new Amount(minor, Currency.getInstance(currencyCode));
    }

    public long getMinor() {
        return minor;
    }

    public Currency getCurrency() {
        return currency;
    }

    public Amount plus(Amount other) {
        // Long addition wraps on overflow without raising an error.
        return new Amount(minor + same(other).minor, currency);
    }

    public Amount minus(Amount other) {
        return new Amount(minor - same(other).minor, currency);
    }

    /** One of the given number of equal parts; a remainder in the minor unit is dropped. */
    public Amount div(int parts) {
        // Integer division truncates toward zero, so 1001 / 3 gives 333; a parts of zero throws
        // ArithmeticException.
        return new Amount(minor / parts, currency);
    }

    private Amount same(Amount other) {
        if (!currency.equals(other.currency)) {
            throw new IllegalArgumentException("Currencies differ: " + this + " and " + other);
        }
        return other;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Amount && ((Amount) o).minor == minor && ((Amount) o).currency.equals(currency);
    }

    @Override
    public int hashCode() {
        return Objects.hash(minor, currency);
    }

    /** For example 10.50 EUR. */
    @Override
    public String toString() {
        // Scales by the currency's fraction digits, clamped at zero because pseudo-currencies
        // report -1: 1050 EUR prints as 10.50 EUR and 1050 JPY as 1050 JPY.
        return BigDecimal.valueOf(minor, Math.max(0, currency.getDefaultFractionDigits())).toPlainString() + " " + currency.getCurrencyCode();
    }
}
