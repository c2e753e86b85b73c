package io.renbeza.client.transaction

/**
 * How the card holder is asked for a tip, and the employee a tip goes to, if named.
 */
data class Tipping @JvmOverloads constructor(val variant: Variant, val employeeReference: String? = null) {

    enum class Variant {
        /** The card holder enters the tip. */
        TIP_AMOUNT,
        /** The card holder enters the total, tip included. */
        TOTAL_AMOUNT,
        /** The card holder chooses a percentage. */
        PERCENTAGE
    }
}
