/*
 * Checks that dividing an amount hands the callback one share, with the remainder dropped,
 * together with the same request it was given.
 */
package io.renbeza.client.meta.g

import io.renbeza.client.Action
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class AmountSplitterTest {

    @Test
    fun splitsTheAmountIntoEqualPartsDroppingTheRemainder() {
        // The request's action does nothing; only the request's identity is checked.
        val request = Request("r-1", object : Action<Any> {
            override fun onSuccess(request: Request, result: Any) {}
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {}
        })
        val answers = mutableListOf<Pair<Request, Amount>>()

        // 1001 in two parts gives 500 each with 1 left over, so the expected share is 500.
        AmountSplitter.divideAndInvoke(2, Amount.of(1001, "EUR"), Action.Callback<Amount> { r, amount -> answers += r to amount }, request)

        assertEquals(1, answers.size)
        assertSame(request, answers[0].first)
        assertEquals(Amount.of(500, "EUR"), answers[0].second)
    }
}
