package de.valnero.vrpayme.lib;

import payment.RequestSettings;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Request builder to start data clearing operation.
 */
public final class DataClearingRequestBuilder extends BaseRequestBuilder {

    /**
     * Defaults to an empty string, so the request always carries an "id" query parameter even when
     * id() is never called.
     */
    public String id;

    public DataClearingRequestBuilder(RequestSettings requestSettings) {
        super(requestSettings);

        this.id = "";
    }

    @Nullable
    @Deprecated
    @Override
    public String getAction(@NonNull DeepLinkType deepLinkType) {
        // COMPONENT returns the action that OperationWrapper.isValidDataClearing compares for
        // legacy intents. APP_SCHEME returns ACTION_VIEW, which parseIntent requires. Any other
        // type throws.
        switch (deepLinkType) {
            case COMPONENT:
                return "de.valnero.action.DATA_CLEARING";
            case APP_SCHEME:
                return Intent.ACTION_VIEW;
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Sets the 'id' value.
     *
     * @param id Merchant system ID for further processing of the result.
     * @return Request builder with 'id' set.
     */
    @NonNull
    public DataClearingRequestBuilder id(@Nullable String id) {
        this.id = id;
        return this;
    }

    @Deprecated
    @Override
    public void putExtras(@NonNull Intent intent) {
        intent.putExtra("ID", id);
    }

    @NonNull
    @Override
    public Uri buildRequestUri(@NonNull String apiKey, @NonNull String callbackScheme) {
        // The authority holds the library version, which parseUri reads back as libVersion.
        return new Uri.Builder()
                .scheme("vrpayme")
                .authority("2.9.0")
                .appendPath(OperationType.DATA_CLEARING.getType())
                .appendQueryParameter("apiKey", apiKey)
                .appendQueryParameter("callbackScheme", callbackScheme)
                .appendQueryParameter("id", id == null ? "" : id)
                .build();
    }

    /**
     * @return the request code for data clearing operations.
     */
    @Deprecated
    @Override
    public int getRequestCode() {
        // Must stay equal to the DATA_CLEARING case in OperationWrapper.parseLegacyIntent.
        return 36295;
    }

}
