package de.valnero.vrpayme.lib;

import payment.RequestSettings;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Request builder for payment operation.
 */
public final class PaymentRequestBuilder extends BaseRequestBuilder {

    /**
     * Amounts are in cents, e.g. 2000 for 20€. The default of 0 makes validate() fail until
     * amount() is set.
     */
    public int amount;
    public float tax;
    public int tip;
    public String cashier;
    public String email;
    public String userReference;
    public String id;

    /**
     * String fields default to "" rather than null, so every query parameter is present even when
     * its setter is never called.
     */
    public PaymentRequestBuilder(RequestSettings requestSettings) {
        super(requestSettings);

        // Default values
        this.amount = 0;
        this.tax = 0.0f;
        this.tip = 0;
        this.cashier = "";
        this.email = "";
        this.userReference = "";
        this.id = "";
    }

    /**
     * Validates the payment parameters. Checks whether the amount is greater than zero and the
     * tax is not lower than zero or greater than 99.99%.
     *
     * @throws RequestBuilderException if the checks for amount and tax fail
     */
    @Override
    public void validate() throws RequestBuilderException {
        // Base checks run first, so their exception is thrown before the amount and tax checks.
        super.validate();
        if (amount <= 0) {
            throw new RequestBuilderException(RequestBuilderException.ReasonType.INVALID_AMOUNT,
                    "Illegal value specified for amount!");
        }
        // The explicit NaN test is needed because NaN fails both range comparisons and would pass
        // without it. Bounds are inclusive and match OperationWrapper.isValidTax, e.g. 7.7 passes
        // and 100 fails. The tip is not checked here, but isValidPayment rejects a negative tip
        // when the request is parsed.
        if (Double.isNaN(tax) || tax < 0 || tax > 99.99) {
            throw new RequestBuilderException(RequestBuilderException.ReasonType.INVALID_TAX,
                    "Illegal value specified for tax!");
        }
    }

    /**
     * Sets the 'amount' value.
     *
     * @param amount The amount which has to be transferred as a final payment in cents (e.g. 2000
     *               for 20€).
     * @return Request builder with 'amount' set.
     */
    @NonNull
    public PaymentRequestBuilder amount(int amount) {
        this.amount = amount;
        return this;
    }

    /**
     * Sets the 'cashier' value.
     *
     * @param cashier Cashier for internal use, shown in statistics.
     * @return Request builder with 'cashier' set.
     */
    @NonNull
    public PaymentRequestBuilder cashier(@Nullable String cashier) {
        this.cashier = cashier;
        return this;
    }

    /**
     * Sets the 'email' value.
     *
     * @param email Internal-use e-mail address serves to send the payment receipt bill.
     * @return Request builder with 'email' set.
     */
    @NonNull
    public PaymentRequestBuilder email(@Nullable String email) {
        this.email = email;
        return this;
    }

    /**
     * Sets the 'id' value.
     *
     * @param id Merchant system ID for further processing of the result.
     * @return Request builder with 'id' set.
     */
    @NonNull
    public PaymentRequestBuilder id(@Nullable String id) {
        this.id = id;
        return this;
    }

    /**
     * Sets the 'tax' value.
     *
     * @param tax Optional for internal use for analysis: tax with percentage (e.g. 7.70).
     * @return Request builder with 'tax' set.
     */
    @NonNull
    public PaymentRequestBuilder tax(float tax) {
        this.tax = tax;
        return this;
    }

    /**
     * Sets the 'tip' value.
     *
     * @param tip Tip amount for internal use for analysis in cents (e.g. 200 for 2€).
     * @return Request builder with 'tip' set.
     */
    @NonNull
    public PaymentRequestBuilder tip(int tip) {
        this.tip = tip;
        return this;
    }

    /**
     * Sets the 'userReference' value.
     *
     * @param userReference Field for user ID for internal use, shown in statistics.
     * @return Request builder with 'userReference' set.
     */
    @NonNull
    public PaymentRequestBuilder userReference(@Nullable String userReference) {
        this.userReference = userReference;
        return this;
    }

    @Nullable
    @Deprecated
    @Override
    public String getAction(@NonNull DeepLinkType deepLinkType) {
        switch (deepLinkType) {
            case COMPONENT:
                // Must equal the action that OperationWrapper.isValidPayment and isValidRefund
                // compare on the legacy path.
                return "de.valnero.vrpayme.action.PAYMENT";
            case APP_SCHEME:
                return Intent.ACTION_VIEW;
            default:
                throw new RuntimeException();
        }
    }

    @Deprecated
    @Override
    public void putExtras(@NonNull Intent intent) {
        intent.putExtra("PAYMENT_AMOUNT", amount);
        // Tax is a float extra and the amounts are int extras. parseExtras reads them with
        // getFloat and getInt, so these types must stay unchanged.
        intent.putExtra("PAYMENT_TAX", tax);
        intent.putExtra("PAYMENT_TIP_AMOUNT", tip);
        intent.putExtra("PAYMENT_CASHIER", cashier);
        intent.putExtra("PAYMENT_EMAIL", email);
        intent.putExtra("PAYMENT_REFERENCE", userReference);
        intent.putExtra("ID", id);
    }

    @NonNull
    @Override
    public Uri buildRequestUri(@NonNull String apiKey, @NonNull String callbackScheme) {
        // Numbers are sent as text, e.g. amount 2000 becomes "2000" and tax 7.7f becomes "7.7".
        // parseUri parses them back with 0 as the fallback.
        return new Uri.Builder()
                .scheme("vrpayme")
                .authority("2.9.0")
                .appendPath(OperationType.PAYMENT.getType())
                .appendQueryParameter("apiKey", apiKey)
                .appendQueryParameter("callbackScheme", callbackScheme)
                .appendQueryParameter("amount", Integer.toString(amount))
                .appendQueryParameter("tax", Float.toString(tax))
                .appendQueryParameter("cashier", cashier == null ? "" : cashier)
                .appendQueryParameter("tip", Integer.toString(tip))
                .appendQueryParameter("email", email == null ? "" : email)
                .appendQueryParameter("userReference", userReference == null ? "" : userReference)
                .appendQueryParameter("id", id == null ? "" : id)
                .build();
    }

    /**
     * @return the request code for payment operations.
     */
    @Deprecated
    @Override
    public int getRequestCode() {
        // Must stay equal to the PAYMENT case in OperationWrapper.parseLegacyIntent.
        return 36293;
    }

}
