/*
 * Carries the outcome of a payment or refund back to the caller, either as extras on a result
 * intent or as query parameters on the callback URI. Chainable setters fill the public fields and
 * return this. validateStatus adds amount, tax and card type rules to the parent's check. The
 * refund flag is fixed at construction and only decides which operation path buildCallbackUri
 * appends.
 */
package de.valnero.vrpayme.lib;

import app.payment.ExternalOperation;
import app.payment.IntentConstants;
import app.payment.SchemeValidator;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import timber.log.Timber;

public final class PaymentResultBuilder extends ExternalOperation {
    public static final String LOG_TAG = "VRPayMeTag";
    /**
     * Integer amount; validateStatus requires it to be above zero.
     */
    public int amount;
    public String identifier;
    public String maskedPan;
    public String cardType;
    public String cardBrand;
    public float tax;
    public String customerReceipt;
    public String userReference;
    public String responseId;
    /**
     * When true, buildCallbackUri appends the REFUND path segment instead of PAYMENT.
     */
    public boolean refund;

    @Deprecated
    public PaymentResultBuilder(PaymentResultStatus status) {
        super(status);
    }

    @Override
    public void validateStatus() throws IllegalStateException {
        super.validateStatus();
        // Fails when the amount is zero or negative, the tax is negative, or a non-empty card type
        // is not in ALLOWED_CARD_TYPES; a null or empty card type passes. For example, amount 500
        // with tax 0.0 and no card type passes, while amount 0 fails.
        if (this.amount <= 0 || this.tax < 0.0f || (!TextUtils.isEmpty(this.cardType) && !IntentConstants.ALLOWED_CARD_TYPES.contains(this.cardType))) {
            throw new IllegalStateException("Illegal values, please check the documentation!");
        }
    }

    public PaymentResultBuilder amount(int amount) {
        this.amount = amount;
        return this;
    }

    public PaymentResultBuilder cardBrand(String cardBrand) {
        this.cardBrand = cardBrand;
        return this;
    }

    public PaymentResultBuilder cardType(String cardType) {
        this.cardType = cardType;
        return this;
    }

    public PaymentResultBuilder customerReceipt(String customerReceipt) {
        this.customerReceipt = customerReceipt;
        return this;
    }

    public PaymentResultBuilder id(String responseId) {
        this.responseId = responseId;
        return this;
    }

    public PaymentResultBuilder identifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public PaymentResultBuilder maskedPan(String maskedPan) {
        this.maskedPan = maskedPan;
        return this;
    }

    public PaymentResultBuilder tax(float tax) {
        this.tax = tax;
        return this;
    }

    public PaymentResultBuilder userReference(String userReference) {
        this.userReference = userReference;
        return this;
    }

    public PaymentResultBuilder(PaymentResultStatus status, String callbackScheme, boolean refund) {
        super(status, callbackScheme);
        this.refund = refund;
    }

    @Override
    @Deprecated
    public void configureResultIntent(Intent result) {
        // Every field is written, null values included, whatever was set through the builder.
        result.putExtra("PAYMENT_RESPONSE_AMOUNT", this.amount);
        result.putExtra("PAYMENT_RESPONSE_IDENTIFIER", this.identifier);
        result.putExtra("PAYMENT_RESPONSE_MASKEDPAN", this.maskedPan);
        result.putExtra("PAYMENT_RESPONSE_CARDTYPE", this.cardType);
        result.putExtra("PAYMENT_RESPONSE_CARDBRAND", this.cardBrand);
        result.putExtra("PAYMENT_RESPONSE_TAX", this.tax);
        result.putExtra("PAYMENT_RESPONSE_CUSTOMERRECEIPT", this.customerReceipt);
        result.putExtra("PAYMENT_RESPONSE_USER_REFERENCE", this.userReference);
        result.putExtra("RESPONSE_ID", this.responseId);
        // Each value is also logged at debug level under LOG_TAG, including the masked PAN and the
        // customer receipt.
        Timber.tag(LOG_TAG).d("%s %s", "RESPONSE_ID", this.responseId);
        Timber.tag(LOG_TAG).d("%s %s", "PAYMENT_RESPONSE_AMOUNT", this.amount);
        Timber.tag(LOG_TAG).d("%s %s", "PAYMENT_RESPONSE_IDENTIFIER", this.identifier);
        Timber.tag(LOG_TAG).d("%s %s", "PAYMENT_RESPONSE_MASKEDPAN", this.maskedPan);
        Timber.tag(LOG_TAG).d("%s %s", "PAYMENT_RESPONSE_CARDTYPE", this.cardType);
        Timber.tag(LOG_TAG).d("%s %s", "PAYMENT_RESPONSE_CARDBRAND", this.cardBrand);
        Timber.tag(LOG_TAG).d("%s %s", "PAYMENT_RESPONSE_TAX", this.tax);
        Timber.tag(LOG_TAG).d("%s %s", "PAYMENT_RESPONSE_CUSTOMERRECEIPT", this.customerReceipt);
        Timber.tag(LOG_TAG).d("%s %s", "PAYMENT_RESPONSE_USER_REFERENCE", this.userReference);
    }

    @Override
    public Uri buildCallbackUri(Uri callbackUri, int paymentStatus) {
        // buildUpon keeps the caller's scheme, authority, path and existing query, so the
        // operation segment and the new parameters are appended after them.
        Uri.Builder builder = callbackUri.buildUpon();
        if (this.refund) {
            builder.appendPath(OperationType.REFUND.getType());
        } else {
            builder.appendPath(OperationType.PAYMENT.getType());
        }
        // Status, amount and tax are always sent, and the other fields only when non-empty, so the
        // receiver must treat a missing field as unset. A payment with status 0, amount 1250 and
        // tax 19.0, and nothing else set, gets the query status=0&amount=1250&tax=19.0.
        builder.appendQueryParameter("status", Integer.toString(paymentStatus)).appendQueryParameter("amount", Integer.toString(this.amount));
        if (!SchemeValidator.isNullOrEmpty(this.identifier)) {
            builder.appendQueryParameter("identifier", this.identifier);
        }
        if (!SchemeValidator.isNullOrEmpty(this.maskedPan)) {
            builder.appendQueryParameter("maskedPan", this.maskedPan);
        }
        if (!SchemeValidator.isNullOrEmpty(this.cardType)) {
            builder.appendQueryParameter("cardType", this.cardType);
        }
        if (!SchemeValidator.isNullOrEmpty(this.cardBrand)) {
            builder.appendQueryParameter("cardBrand", this.cardBrand);
        }
        // Float.toString renders the tax, so a tax of 7 is sent as "7.0".
        builder.appendQueryParameter("tax", Float.toString(this.tax));
        if (!SchemeValidator.isNullOrEmpty(this.customerReceipt)) {
            builder.appendQueryParameter("customerReceipt", this.customerReceipt);
        }
        if (!SchemeValidator.isNullOrEmpty(this.userReference)) {
            builder.appendQueryParameter("userReference", this.userReference);
        }
        if (!SchemeValidator.isNullOrEmpty(this.responseId)) {
            builder.appendQueryParameter("id", this.responseId);
        }
        return builder.build();
    }
}
