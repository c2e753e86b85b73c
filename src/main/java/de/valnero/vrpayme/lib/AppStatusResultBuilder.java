package de.valnero.vrpayme.lib;

import app.payment.ExternalOperation;
import app.payment.SchemeValidator;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import timber.log.Timber;

/**
 * Builder to specify the result of an operation performed in the app.
 */
public class AppStatusResultBuilder extends ExternalOperation {

    public static final String LOG_TAG = "VRPayMeTag";

    /**
     * Echoes the merchant id from the request. It stays null until id() is called.
     */
    public String responseId;

    @Deprecated
    public AppStatusResultBuilder(@NonNull AppStatusResultStatus status) {
        super(status);
    }

    public AppStatusResultBuilder(@NonNull AppStatusResultStatus status, @Nullable String callbackScheme) {
        super(status, callbackScheme);
    }

    /**
     * Sets the 'id' value specified in the request.
     *
     * @param id Merchant system ID for further processing of the result.
     * @return Result builder with 'id' set.
     */
    @NonNull
    public AppStatusResultBuilder id(@Nullable String id) {
        this.responseId = id;
        return this;
    }

    @Deprecated
    @Override
    public void configureResultIntent(@NonNull Intent result) {
        // Set the merchant's ID.
        result.putExtra("RESPONSE_ID", responseId);
        Timber.tag(LOG_TAG).d("%s %s", "RESPONSE_ID", responseId);
    }

    @NonNull
    @Override
    public Uri buildCallbackUri(@NonNull Uri callbackUri, int resultStatusCode) {
        // buildUpon keeps the caller's scheme, authority, path and query. The operation type is
        // added as one more path segment, followed by the numeric status, e.g. "...?status=0".
        Uri.Builder builder = callbackUri.buildUpon();
        builder.appendPath(OperationType.APP_STATUS.getType())
               .appendQueryParameter("status", Integer.toString(resultStatusCode));

        // A null or blank id is left out of the callback instead of being sent as an empty
        // parameter.
        if (!SchemeValidator.isBlank(responseId)) {
            builder.appendQueryParameter("id", responseId);
        }

        return builder.build();
    }

}
