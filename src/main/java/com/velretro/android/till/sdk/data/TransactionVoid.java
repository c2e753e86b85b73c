package com.velretro.android.till.sdk.data;

import static com.velretro.android.till.sdk.data.Utils.requireNonNull;

/**
 * Holds information about a void.
 *
 */
public final class TransactionVoid {

    private final String reserveReference;
    private final String acquirerId;

    /**
     * Constructor.
     *
     * @param reserveReference The id of the reservation
     * @param acquirerId       The id of the aquirer
     */
    public TransactionVoid(String reserveReference, String acquirerId) {
        // Both references go through requireNonNull under their field names, so a void always
        // carries a reservation reference and an acquirer id.
        this.reserveReference = requireNonNull(reserveReference, "reserveReference");
        this.acquirerId = requireNonNull(acquirerId, "acquirerId");
    }

    /**
     * Returns the unique reservation reference.
     */
    public String getReserveReference() {
        return reserveReference;
    }

    /**
     * Returns the acquirer identifier.
     */
    public String getAcquirerId() {
        return acquirerId;
    }

}
