package de.valnero.vrpayme.lib;

import app.payment.SchemeValidator;
import payment.RequestSettings;

import android.app.Activity;

/**
 * Starts the request builders of the till: each request goes to the payment app's component and
 * is started for result from the given activity, which receives the answer in onActivityResult.
 */
public final class RequestBuilder {

    private RequestBuilder() {
    }

    public static PaymentRequestBuilder payment(String apiKey, Activity activity) {
        return new PaymentRequestBuilder(settings(apiKey, activity));
    }

    public static RefundRequestBuilder refund(String apiKey, Activity activity) {
        return new RefundRequestBuilder(settings(apiKey, activity));
    }

    public static CancellationRequestBuilder cancellation(String apiKey, Activity activity) {
        return new CancellationRequestBuilder(settings(apiKey, activity));
    }

    public static DataClearingRequestBuilder dataClearing(String apiKey, Activity activity) {
        return new DataClearingRequestBuilder(settings(apiKey, activity));
    }

    public static SyncRequestBuilder sync(String apiKey, Activity activity) {
        return new SyncRequestBuilder(settings(apiKey, activity));
    }

    /**
     * @throws IllegalArgumentException for a blank API key
     */
    private static RequestSettings settings(String apiKey, Activity activity) {
        if (SchemeValidator.isBlank(apiKey)) {
            throw new IllegalArgumentException("The API key must not be blank!");
        }
        return new RequestSettings(apiKey, activity, null, DeepLinkType.COMPONENT, null);
    }
}
