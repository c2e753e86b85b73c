package app.payment;

import android.content.Intent;
import android.net.Uri;

/**
 * Base of the payment app's result builders. The answer to a request started for result is the
 * result Intent (status code, then the operation's extras); the answer to a deep-link request is
 * the request's callback scheme with the operation's path and parameters.
 */
public abstract class ExternalOperation {
    public final Enum<?> status;
    public final String callbackScheme;

    @Deprecated
    protected ExternalOperation(Enum<?> status) {
        this(status, null);
    }

    protected ExternalOperation(Enum<?> status, String callbackScheme) {
        this.status = status;
        this.callbackScheme = callbackScheme;
    }

    @Deprecated
    public abstract void configureResultIntent(Intent result);

    public abstract Uri buildCallbackUri(Uri callbackUri, int resultStatusCode);

    public void validateStatus() throws IllegalStateException {
        if (status == null) {
            throw new IllegalStateException("Status missing, please check the documentation!");
        }
    }

    /**
     * @return the Intent to hand to setResult with RESULT_OK.
     */
    @Deprecated
    public final Intent buildResultIntent() {
        validateStatus();
        Intent result = new Intent();
        result.putExtra(IntentConstants.RESPONSE_STATUS, status.ordinal());
        configureResultIntent(result);
        return result;
    }

    /**
     * @return the URI to open with a VIEW intent to answer the calling app.
     */
    public final Uri buildCallbackUri() {
        validateStatus();
        if (SchemeValidator.isBlank(callbackScheme)) {
            throw new IllegalStateException("Callback scheme missing!");
        }
        return buildCallbackUri(Uri.parse(callbackScheme), status.ordinal());
    }
}
