package com.velretro.android.till.sdk.data;

import java.math.BigDecimal;

import static com.velretro.android.till.sdk.data.Utils.requireNonNull;

/**
 * A tax applied to a line item.
 */
public final class Tax {

    private final String title;
    private final BigDecimal rate;

    /**
     * Constructor.
     *
     * @param title The name of the tax
     * @param rate  The rate in percent
     */
    public Tax(String title, BigDecimal rate) {
        this.title = requireNonNull(title, "title");
        this.rate = requireNonNull(rate, "rate");
    }

    /**
     * Returns the name of the tax.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Returns the rate in percent.
     */
    public BigDecimal getRate() {
        return rate;
    }

}
