/*
 * Assembles a refund request for the payment app. It holds the amount, tax, tip, cashier, email,
 * user reference and id, each set through a chainable setter. validate adds amount and tax range
 * checks to the base API key check. The base class then sends either the extras from putExtras or
 * the URI from buildRequestUri.
 */
package de.valnero.vrpayme.lib;

import payment.RequestContext;

import android.content.Intent;
import android.net.Uri;

public final class RefundRequestBuilder extends BaseRequestBuilder {
    /**
     * Defaults are zero and empty strings, so unset text fields still go out as empty parameters
     * and extras.
     */
    public int amount = 0;
    public float tax = 0.0f;
    public int tip = 0;
    public String cashier = "";
    public String email = "";
    public String userReference = "";
    public String id = "";

    public RefundRequestBuilder(RequestContext requestContext) {
        super(requestContext);
    }

    @Override
    public void validate() throws RequestBuilderException {
        super.validate();
        if (this.amount <= 0) {
            throw new RequestBuilderException(RequestBuilderException.ReasonType.INVALID_AMOUNT, "Illegal value specified for amount!");
        }
        // The float is widened to double for the NaN test. Tax must lie between 0 and 99.99
        // inclusive, so 19.0 passes, while 100.0 or -1.0 raises INVALID_TAX.
        if (Double.isNaN(this.tax) || this.tax < 0.0f || this.tax > 99.99d) {
            throw new RequestBuilderException(RequestBuilderException.ReasonType.INVALID_TAX, "Illegal value specified for tax!");
        }
    }

    public RefundRequestBuilder amount(int amount) {
        this.amount = amount;
        return this;
    }

    public RefundRequestBuilder cashier(String cashier) {
        this.cashier = cashier;
        return this;
    }

    public RefundRequestBuilder email(String email) {
        this.email = email;
        return this;
    }

    public RefundRequestBuilder id(String id) {
        this.id = id;
        return this;
    }

    public RefundRequestBuilder tax(float tax) {
        this.tax = tax;
        return this;
    }

    public RefundRequestBuilder tip(int tip) {
        this.tip = tip;
        return this;
    }

    public RefundRequestBuilder userReference(String userReference) {
        this.userReference = userReference;
        return this;
    }

    @Override
    @Deprecated
    public String getAction(DeepLinkType type) {
        // Any deep link type other than these two throws a RuntimeException.
        switch (type) {
            case COMPONENT:
                return "de.valnero.vrpayme.action.PAYMENT";
            case APP_SCHEME:
                return Intent.ACTION_VIEW;
            default:
                throw new RuntimeException();
        }
    }

    @Override
    @Deprecated
    public void putExtras(Intent intent) {
        intent.putExtra("PAYMENT_AMOUNT", this.amount);
        intent.putExtra("PAYMENT_TAX", this.tax);
        intent.putExtra("PAYMENT_TIP_AMOUNT", this.tip);
        intent.putExtra("PAYMENT_CASHIER", this.cashier);
        intent.putExtra("PAYMENT_EMAIL", this.email);
        intent.putExtra("PAYMENT_REFERENCE", this.userReference);
        intent.putExtra("ID", this.id);
    }

    @Override
    @Deprecated
    public int getRequestCode() {
        return 36297;
    }

    @Override
    public Uri buildRequestUri(String apiKey, String callbackScheme) {
        // Every field is appended unconditionally and in this order, under the REFUND path
        // segment. Amount and tip are sent as integers and tax through Float.toString.
        return new Uri.Builder().scheme("vrpayme").authority("2.9.0").appendPath(OperationType.REFUND.getType()).appendQueryParameter("apiKey", apiKey).appendQueryParameter("callbackScheme", callbackScheme).appendQueryParameter("amount", Integer.toString(this.amount)).appendQueryParameter("tax", Float.toString(this.tax)).appendQueryParameter("cashier", this.cashier).appendQueryParameter("tip", Integer.toString(this.tip)).appendQueryParameter("email", this.email).appendQueryParameter("userReference", this.userReference).appendQueryParameter("id", this.id).build();
    }
}
