package io.renbeza.client.domain;

/**
 * The tip given in a transaction and the employee it was given to, if named.
 */
public final class Tip {

    private final Amount amount;
    private final String employeeReference;

    public Tip(Amount amount, String employeeReference) {
        this.amount = amount;
        this.employeeReference = employeeReference;
    }

    public Amount getAmount() {
        return amount;
    }

    public String getEmployeeReference() {
        return employeeReference;
    }

    @Override
    public String toString() {
        return employeeReference == null ? amount.toString() : amount + " (" + employeeReference + ")";
    }
}
