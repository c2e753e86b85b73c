package io.renbeza.client.meta.g;

import io.renbeza.client.Action;
import io.renbeza.client.Request;
import io.renbeza.client.domain.Amount;

/**
 * Stateless holder for one static helper.
 */
public final class AmountSplitter {

    /**
     * Divides the amount into the given number of parts and passes the result to the callback.
     */
    public static void divideAndInvoke(final int parts, final Amount amount, final Action.Callback callback, final Request requester) {
        // The callback runs once, on the calling thread, with a single per-part amount rather than
        // a list.
        callback.invoke(requester, amount.div(Integer.valueOf(parts)));
    }
}
