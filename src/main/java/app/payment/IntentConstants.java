package app.payment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Keys and values shared by the payment app's result builders and the till's ResponseHandler.
 */
public final class IntentConstants {

    /** The result's status code: the position of the constant in the operation's status enum. */
    public static final String RESPONSE_STATUS = "RESPONSE_STATUS";

    /** The card types a payment result may report (PaymentResultBuilder.validateStatus). */
    public static final List<String> ALLOWED_CARD_TYPES =
            Collections.unmodifiableList(Arrays.asList("DEBIT", "CREDIT", "PREPAID"));

    private IntentConstants() {
    }
}
