package io.renbeza.client.transaction

/**
 * Whether the card is stored (tokenised) with the payment: only when the card holder agrees, or
 * always.
 */
enum class StoreCard {
    ASK_CARD_HOLDER,
    ALWAYS
}
