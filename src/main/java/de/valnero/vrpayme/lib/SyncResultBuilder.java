/*
 * Reports the result of a sync back to the caller, either as result intent extras or as callback
 * URI query parameters. Chainable setters fill the public fields. syncType, which is GENERAL
 * unless set, decides which fields buildCallbackUri includes. A payment-type sync sends the full
 * card and receipt details, a data clearing sync sends its receipt and cleared identifiers, a
 * cancellation sends only the synced status, and a general sync sends none of these. Every variant
 * ends with the optional id and the numeric sync type.
 */
package de.valnero.vrpayme.lib;

import app.payment.ExternalOperation;
import app.payment.SchemeValidator;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import timber.log.Timber;

public final class SyncResultBuilder extends ExternalOperation {
    public static final String LOG_TAG = "VRPayMeTag";
    public int amount;
    public String identifier;
    public String maskedPan;
    public String cardType;
    public String cardBrand;
    public float tax;
    public String customerReceipt;
    public String userReference;
    public String dataClearingReceipt;
    /**
     * Holds a copy of the array, made by the setter.
     */
    public String[] clearedIdentifiers;
    public int operationStatus;
    public String responseId;
    /**
     * Both constructors set this to GENERAL, so configureResultIntent and buildCallbackUri see a
     * null type only if the setter is given null.
     */
    public SyncType syncType;

    @Deprecated
    public SyncResultBuilder(SyncResultStatus status) {
        super(status);
        this.syncType = SyncType.GENERAL;
    }

    @Override
    @Deprecated
    public void configureResultIntent(Intent result) {
        // All fields go into the extras whatever the syncType, unlike buildCallbackUri, which
        // filters fields by type.
        result.putExtra("SYNCED_OPERATION_STATUS", this.operationStatus);
        result.putExtra("SYNCED_OPERATION_TYPE", this.syncType.getType());
        result.putExtra("RESPONSE_ID", this.responseId);
        result.putExtra("PAYMENT_RESPONSE_AMOUNT", this.amount);
        result.putExtra("PAYMENT_RESPONSE_IDENTIFIER", this.identifier);
        result.putExtra("PAYMENT_RESPONSE_MASKEDPAN", this.maskedPan);
        result.putExtra("PAYMENT_RESPONSE_CARDTYPE", this.cardType);
        result.putExtra("PAYMENT_RESPONSE_CARDBRAND", this.cardBrand);
        result.putExtra("PAYMENT_RESPONSE_TAX", this.tax);
        result.putExtra("PAYMENT_RESPONSE_CUSTOMERRECEIPT", this.customerReceipt);
        result.putExtra("PAYMENT_RESPONSE_USER_REFERENCE", this.userReference);
        result.putExtra("DATA_CLEARING_RESPONSE_RECEIPT", this.dataClearingReceipt);
        result.putExtra("DATA_CLEARING_RESPONSE_DATA_CLEARED_IDENTIFIERS", this.clearedIdentifiers);
        Timber.tag(LOG_TAG).d("%s %s", "RESPONSE_ID", this.responseId);
        Timber.tag(LOG_TAG).d("%s %s", "SYNCED_OPERATION_STATUS", this.operationStatus);
        Timber.tag(LOG_TAG).d("%s %s", "SYNCED_OPERATION_TYPE", this.syncType.getType());
        Timber.tag(LOG_TAG).d("%s %s", "PAYMENT_RESPONSE_AMOUNT", this.amount);
        Timber.tag(LOG_TAG).d("%s %s", "PAYMENT_RESPONSE_IDENTIFIER", this.identifier);
        Timber.tag(LOG_TAG).d("%s %s", "PAYMENT_RESPONSE_MASKEDPAN", this.maskedPan);
        Timber.tag(LOG_TAG).d("%s %s", "PAYMENT_RESPONSE_CARDTYPE", this.cardType);
        Timber.tag(LOG_TAG).d("%s %s", "PAYMENT_RESPONSE_CARDBRAND", this.cardBrand);
        Timber.tag(LOG_TAG).d("%s %s", "PAYMENT_RESPONSE_TAX", this.tax);
        Timber.tag(LOG_TAG).d("%s %s", "PAYMENT_RESPONSE_CUSTOMERRECEIPT", this.customerReceipt);
        Timber.tag(LOG_TAG).d("%s %s", "PAYMENT_RESPONSE_USER_REFERENCE", this.userReference);
        Timber.tag(LOG_TAG).d("%s %s", "DATA_CLEARING_RESPONSE_RECEIPT", this.dataClearingReceipt);
        Timber.tag(LOG_TAG).d("%s %s", "DATA_CLEARING_RESPONSE_DATA_CLEARED_IDENTIFIERS", this.clearedIdentifiers);
    }

    public SyncResultBuilder amount(int amount) {
        this.amount = amount;
        return this;
    }

    public SyncResultBuilder cardBrand(String cardBrand) {
        this.cardBrand = cardBrand;
        return this;
    }

    public SyncResultBuilder cardType(String cardType) {
        this.cardType = cardType;
        return this;
    }

    public SyncResultBuilder clearedIdentifiers(String[] clearedIdentifiers) {
        // Cloning keeps later changes to the caller's array out of this builder; a null argument
        // throws NullPointerException.
        this.clearedIdentifiers = clearedIdentifiers.clone();
        return this;
    }

    public SyncResultBuilder customerReceipt(String customerReceipt) {
        this.customerReceipt = customerReceipt;
        return this;
    }

    public SyncResultBuilder dataClearingReceipt(String receipt) {
        this.dataClearingReceipt = receipt;
        return this;
    }

    public SyncResultBuilder id(String responseId) {
        this.responseId = responseId;
        return this;
    }

    public SyncResultBuilder identifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public SyncResultBuilder maskedPan(String maskedPan) {
        this.maskedPan = maskedPan;
        return this;
    }

    public SyncResultBuilder syncType(SyncType syncType) {
        this.syncType = syncType;
        return this;
    }

    public SyncResultBuilder syncedOperationStatus(int status) {
        this.operationStatus = status;
        return this;
    }

    public SyncResultBuilder tax(float tax) {
        this.tax = tax;
        return this;
    }

    public SyncResultBuilder userReference(String userReference) {
        this.userReference = userReference;
        return this;
    }

    public SyncResultBuilder(SyncResultStatus status, String callbackScheme) {
        super(status, callbackScheme);
        this.syncType = SyncType.GENERAL;
    }

    @Override
    public Uri buildCallbackUri(Uri callbackUri, int resultStatusCode) {
        Uri.Builder builder = callbackUri.buildUpon();
        builder.appendPath(OperationType.SYNC.getType()).appendQueryParameter("status", Integer.toString(resultStatusCode));
        // Branches on the constant's declaration position, which matches the getType values: 0 for
        // PAYMENT, 1 for DATA_CLEARING, 2 for CANCELLATION and 3 for GENERAL. Reordering the
        // constants would change which fields are sent. GENERAL matches none of the branches, so a
        // general sync with status 0 and id "r1" yields status=0&id=r1&syncedOperationType=3.
        int ordinal = this.syncType.ordinal();
        if (ordinal != 0) {
            if (ordinal == 1) {
                builder.appendQueryParameter("syncedOperationStatus", Integer.toString(this.operationStatus));
                if (!SchemeValidator.isNullOrEmpty(this.dataClearingReceipt)) {
                    builder.appendQueryParameter("receipt", this.dataClearingReceipt);
                }
                String[] identifiers = this.clearedIdentifiers;
                if (identifiers != null && identifiers.length > 0) {
                    // Identifiers are joined with commas into one parameter, so ["a","b"] becomes
                    // clearedIdentifiers=a,b; a null or empty array leaves the parameter out.
                    builder.appendQueryParameter("clearedIdentifiers", TextUtils.join(",", identifiers));
                }
            } else if (ordinal == 2) {
                builder.appendQueryParameter("syncedOperationStatus", Integer.toString(this.operationStatus));
            }
        } else {
            // The PAYMENT branch mirrors PaymentResultBuilder's callback, adds the synced status,
            // and always sends amount and tax.
            builder.appendQueryParameter("syncedOperationStatus", Integer.toString(this.operationStatus)).appendQueryParameter("amount", Integer.toString(this.amount));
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
            builder.appendQueryParameter("tax", Float.toString(this.tax));
            if (!SchemeValidator.isNullOrEmpty(this.customerReceipt)) {
                builder.appendQueryParameter("customerReceipt", this.customerReceipt);
            }
            if (!SchemeValidator.isNullOrEmpty(this.userReference)) {
                builder.appendQueryParameter("userReference", this.userReference);
            }
        }
        // Added after the type-specific part, whatever the sync type.
        if (!SchemeValidator.isNullOrEmpty(this.responseId)) {
            builder.appendQueryParameter("id", this.responseId);
        }
        // The numeric type goes last, not the constant's name, so a DATA_CLEARING sync ends with
        // syncedOperationType=1.
        builder.appendQueryParameter("syncedOperationType", String.valueOf(this.syncType.getType()));
        return builder.build();
    }

    public enum SyncType {
        PAYMENT(0),
        DATA_CLEARING(1),
        CANCELLATION(2),
        GENERAL(3);

        private final int type;

        SyncType(int type) {
            this.type = type;
        }

        public int getType() {
            return this.type;
        }

        public static SyncType[] all() {
            // Returns a new array on each call, in declaration order.
            return new SyncType[]{PAYMENT, DATA_CLEARING, CANCELLATION, GENERAL};
        }
    }
}
