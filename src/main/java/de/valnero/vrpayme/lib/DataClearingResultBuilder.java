package de.valnero.vrpayme.lib;

import app.payment.ExternalOperation;
import app.payment.SchemeValidator;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import timber.log.Timber;

/**
 * Builder to specify the result of a data clearing operation performed in the app.
 */
public final class DataClearingResultBuilder extends ExternalOperation {

    public static final String LOG_TAG = "VRPayMeTag";

    public String responseId;
    public String receipt;
    public String[] clearedIdentifiers;

    @Deprecated
    public DataClearingResultBuilder(@NonNull DataClearingResultStatus status) {
        super(status);
    }

    public DataClearingResultBuilder(@NonNull DataClearingResultStatus status, @Nullable String callbackScheme) {
        super(status, callbackScheme);
    }

    /**
     * Sets the 'clearedIdentifiers' value.
     *
     * @param clearedIdentifiers The payment IDs for which the data has been cleared.
     * @return Result builder with 'clearedIdentifiers' set.
     */
    @NonNull
    public DataClearingResultBuilder clearedIdentifiers(@NonNull String[] clearedIdentifiers) {
        // The array is cloned, so later changes to the caller's array do not change the result. A
        // null argument throws NullPointerException here.
        this.clearedIdentifiers = clearedIdentifiers.clone();
        return this;
    }

    /**
     * Sets the 'receipt' value.
     *
     * @param receipt Send this receipt to delete payments connected with the cleared app
     *                entities.
     * @return Result builder with 'receipt' set.
     */
    @NonNull
    public DataClearingResultBuilder dataClearingReceipt(@Nullable String receipt) {
        this.receipt = receipt;
        return this;
    }

    /**
     * Sets the 'id' value specified in the request.
     *
     * @param id Merchant system ID for further processing of the result.
     * @return Result builder with 'id' set.
     */
    @NonNull
    public DataClearingResultBuilder id(@Nullable String id) {
        this.responseId = id;
        return this;
    }

    @Deprecated
    @Override
    public void configureResultIntent(@NonNull Intent result) {
        result.putExtra("DATA_CLEARING_RESPONSE_RECEIPT", receipt);
        // Stored as a String[] extra. A null array is put as a null extra.
        result.putExtra("DATA_CLEARING_RESPONSE_DATA_CLEARED_IDENTIFIERS", clearedIdentifiers);

        // Set the merchant's ID.
        result.putExtra("RESPONSE_ID", responseId);
        Timber.tag(LOG_TAG).d("%s %s", "RESPONSE_ID", responseId);
        Timber.tag(LOG_TAG).d("%s %s", "DATA_CLEARING_RESPONSE_RECEIPT", receipt);
        // The array is passed as a single %s argument, so the log line shows the array reference,
        // not its elements.
        Timber.tag(LOG_TAG).d("%s %s", "DATA_CLEARING_RESPONSE_DATA_CLEARED_IDENTIFIERS", clearedIdentifiers);
    }

    @NonNull
    @Override
    public Uri buildCallbackUri(@NonNull Uri callbackUri, int resultStatusCode) {
        Uri.Builder builder = callbackUri.buildUpon();
        builder.appendPath(OperationType.DATA_CLEARING.getType())
               .appendQueryParameter("status", Integer.toString(resultStatusCode));

        // The receipt is omitted when it is null or blank.
        if (!SchemeValidator.isBlank(receipt)) {
            builder.appendQueryParameter("receipt", receipt);
        }

        // Identifiers are joined with commas, e.g. {"a1", "b2"} becomes "a1,b2". An identifier
        // that itself contains a comma cannot be split back apart. A null or empty array adds no
        // parameter.
        if (clearedIdentifiers != null && clearedIdentifiers.length > 0) {
            builder.appendQueryParameter("clearedIdentifiers",
                    TextUtils.join(",", clearedIdentifiers));
        }

        // A null or blank id is left out of the callback.
        if (!SchemeValidator.isBlank(responseId)) {
            builder.appendQueryParameter("id", responseId);
        }

        return builder.build();
    }

}
