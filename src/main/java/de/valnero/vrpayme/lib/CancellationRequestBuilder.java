package de.valnero.vrpayme.lib;

import payment.RequestSettings;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Request builder to start cancellation operation.
 */
public final class CancellationRequestBuilder extends BaseRequestBuilder {

    public String identifier;
    /**
     * Amount in cents. The default of 0 makes validate() fail until amount() is set.
     */
    public int amount;
    public String id;


    public CancellationRequestBuilder(RequestSettings requestSettings) {
        super(requestSettings);

        // Default values
        this.identifier = "";
        this.amount = 0;
        this.id = "";
    }

    @Nullable
    @Deprecated
    @Override
    public String getAction(@NonNull DeepLinkType deepLinkType) {
        switch (deepLinkType) {
            case COMPONENT:
                // Must equal the action string that OperationWrapper.isValidCancellation compares
                // on the legacy path.
                return "de.valnero.action.CANCELLATION";
            case APP_SCHEME:
                return Intent.ACTION_VIEW;
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Sets the 'amount' value.
     *
     * @param amount The amount to be cancelled in cents. Must not exceed the total amount of the
     *               payment.
     * @return Request builder with 'amount' set.
     */
    @NonNull
    public CancellationRequestBuilder amount(int amount) {
        this.amount = amount;
        return this;
    }

    /**
     * Sets the 'id' value.
     *
     * @param id Merchant system ID for further processing of the result.
     * @return Request builder with 'id' set.
     */
    @NonNull
    public CancellationRequestBuilder id(@Nullable String id) {
        this.id = id;
        return this;
    }

    /**
     * Sets the 'identifier' value.
     *
     * @param identifier Specific payment ID to cancel the correct payment.
     * @return Request builder with 'identifier' set.
     */
    @NonNull
    public CancellationRequestBuilder identifier(@Nullable String identifier) {
        this.identifier = identifier;
        return this;
    }

    @Deprecated
    @Override
    public void putExtras(@NonNull Intent intent) {
        intent.putExtra("CANCELLATION_IDENTIFIER", identifier);
        // Put as an int extra. OperationWrapper.parseExtras reads it with getInt, so the type must
        // stay int.
        intent.putExtra("CANCELLATION_AMOUNT", amount);
        intent.putExtra("ID", id);
    }

    @NonNull
    @Override
    public Uri buildRequestUri(@NonNull String apiKey, @NonNull String callbackScheme) {
        // The amount is sent as decimal text, e.g. 1250 becomes "1250". On the receiving side,
        // parseUri stores that one value in both amount and cancellationAmount.
        return new Uri.Builder()
                .scheme("vrpayme")
                .authority("2.9.0")
                .appendPath(OperationType.CANCELLATION.getType())
                .appendQueryParameter("apiKey", apiKey)
                .appendQueryParameter("amount", Integer.toString(amount))
                .appendQueryParameter("identifier", identifier)
                .appendQueryParameter("callbackScheme", callbackScheme)
                .appendQueryParameter("id", id == null ? "" : id)
                .build();
    }

    /**
     * Validates the cancellation parameters. Checks whether the identifier is present and the amount
     * is greater than zero.
     *
     * @throws RequestBuilderException              if the identifier is missing or the amount is not greater
     *                                        than zero
     */
    @Override
    public void validate() throws RequestBuilderException {
        // Base checks run first, so their exception is thrown before the amount and identifier
        // checks.
        super.validate();
        // Zero and negative amounts are rejected here, the same rule isValidCancellation applies
        // when parsing.
        if (amount <= 0) {
            throw new RequestBuilderException(RequestBuilderException.ReasonType.INVALID_AMOUNT,
                   "Illegal value specified for amount!");
        }

        // Rejects null as well as "", because either one leaves the payment to cancel unknown.
        if (TextUtils.isEmpty(identifier)) {
            throw new RequestBuilderException(RequestBuilderException.ReasonType.MISSING_IDENTIFIER,
                    "Identifier for cancellation missing!");
        }

    }

    /**
     * @return the request code for cancellation operations.
     */
    @Deprecated
    @Override
    public int getRequestCode() {
        // Must stay equal to the CANCELLATION case in OperationWrapper.parseLegacyIntent.
        return 36294;
    }
}
