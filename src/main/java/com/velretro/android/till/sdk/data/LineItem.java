package com.velretro.android.till.sdk.data;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.velretro.android.till.sdk.data.Utils.requireNonNull;

/**
 * A line of a transaction: what is paid for, how many, its total including tax and discount, and
 * the taxes applied.
 */
public final class LineItem {

    private final String id;
    private final String sku;
    private final String name;
    private final BigDecimal quantity;
    private final LineItemType type;
    private final BigDecimal totalAmountIncludingTax;
    private final BigDecimal discountIncludingTax;
    private final List<Tax> taxes;

    private LineItem(Builder builder) {
        this.id = builder.id;
        this.sku = builder.sku;
        this.name = builder.name;
        this.quantity = builder.quantity;
        this.type = builder.type;
        this.totalAmountIncludingTax = builder.totalAmountIncludingTax;
        this.discountIncludingTax = builder.discountIncludingTax;
        this.taxes = Collections.unmodifiableList(new ArrayList<Tax>(builder.taxes));
    }

    /**
     * Returns the id of the line, unique within its transaction.
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the stock keeping unit, or null.
     */
    public String getSku() {
        return sku;
    }

    /**
     * Returns the name of the line, or null.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the quantity (1 unless set).
     */
    public BigDecimal getQuantity() {
        return quantity;
    }

    /**
     * Returns the kind of the line (PRODUCT unless set).
     */
    public LineItemType getType() {
        return type;
    }

    /**
     * Returns the amount charged for the line, taxes included and the discount taken off.
     */
    public BigDecimal getTotalAmountIncludingTax() {
        return totalAmountIncludingTax;
    }

    /**
     * Returns the price of one unit before the discount: the total plus the discount, divided by
     * the quantity, at the total's scale.
     */
    public BigDecimal getUnitPriceIncludingTax() {
        return totalAmountIncludingTax.add(discountIncludingTax)
                .divide(quantity, totalAmountIncludingTax.scale(), RoundingMode.HALF_UP);
    }

    /**
     * Returns the taxes applied to the line.
     */
    public List<Tax> getTaxes() {
        return taxes;
    }

    /**
     * Builds one line item.
     */
    public static final class Builder {
        private final String id;
        private final BigDecimal totalAmountIncludingTax;
        private String sku;
        private String name;
        private BigDecimal quantity = BigDecimal.ONE;
        private LineItemType type = LineItemType.PRODUCT;
        private BigDecimal discountIncludingTax = BigDecimal.ZERO;
        private final List<Tax> taxes = new ArrayList<Tax>();

        /**
         * Constructor.
         *
         * @param id                      The id of the line
         * @param totalAmountIncludingTax The amount charged for the line, taxes included
         */
        public Builder(String id, BigDecimal totalAmountIncludingTax) {
            this.id = requireNonNull(id, "id");
            this.totalAmountIncludingTax = requireNonNull(totalAmountIncludingTax, "totalAmountIncludingTax");
        }

        public Builder setSku(String sku) {
            this.sku = sku;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setQuantity(BigDecimal quantity) {
            this.quantity = requireNonNull(quantity, "quantity");
            return this;
        }

        public Builder setType(LineItemType type) {
            this.type = requireNonNull(type, "type");
            return this;
        }

        public Builder setDiscountIncludingTax(BigDecimal discountIncludingTax) {
            this.discountIncludingTax = requireNonNull(discountIncludingTax, "discountIncludingTax");
            return this;
        }

        /**
         * Adds a tax by its name and rate in percent.
         */
        public Builder addTax(String title, BigDecimal rate) {
            taxes.add(new Tax(title, rate));
            return this;
        }

        /**
         * Builds the line item; a quantity that is not positive is refused.
         */
        public LineItem build() {
            if (quantity.signum() <= 0) {
                throw new IllegalArgumentException("quantity must be positive: " + quantity.toPlainString());
            }
            return new LineItem(this);
        }
    }

    /**
     * Builds the list of line items of a transaction that has a single line.
     */
    public static final class ListBuilder {
        private final Builder current;

        /**
         * Constructor: the line of the given id and total.
         */
        public ListBuilder(String id, BigDecimal totalAmountIncludingTax) {
            current = new Builder(id, totalAmountIncludingTax);
        }

        /**
         * Returns the builder of the line, to set its other values.
         */
        public Builder getCurrent() {
            return current;
        }

        public List<LineItem> build() {
            List<LineItem> out = new ArrayList<LineItem>();
            out.add(current.build());
            return out;
        }
    }

}
