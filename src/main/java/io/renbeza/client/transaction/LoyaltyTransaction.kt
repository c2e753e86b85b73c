package io.renbeza.client.transaction

import io.renbeza.client.Action
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.LoyaltyToken

/**
 * A loyalty payment: once the card is read, the Renbeza app hands over the card's loyalty token
 * and waits for the amount to pay, given through the response.
 */
interface LoyaltyTransaction : PaymentTransaction {

    fun onAmount(request: Request, loyaltyToken: LoyaltyToken, response: Action.Callback<Amount>)
}
