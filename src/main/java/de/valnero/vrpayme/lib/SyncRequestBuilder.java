/*
 * Builds a sync request that carries only an optional id, alongside the API key and callback
 * scheme that the base class supplies.
 */
package de.valnero.vrpayme.lib;

import payment.RequestContext;

import android.content.Intent;
import android.net.Uri;

public final class SyncRequestBuilder extends BaseRequestBuilder {
    public String id;

    public SyncRequestBuilder(RequestContext requestContext) {
        super(requestContext);
        // Starts empty, so the id extra and query parameter are null only if the setter is given
        // null.
        this.id = "";
    }

    @Override
    @Deprecated
    public String getAction(DeepLinkType type) {
        switch (type) {
            case COMPONENT:
                return "de.valnero.action.SYNC";
            case APP_SCHEME:
                return Intent.ACTION_VIEW;
            default:
                throw new RuntimeException();
        }
    }

    public SyncRequestBuilder id(String id) {
        this.id = id;
        return this;
    }

    @Override
    @Deprecated
    public void putExtras(Intent intent) {
        intent.putExtra("ID", this.id);
    }

    @Override
    @Deprecated
    public int getRequestCode() {
        return 36296;
    }

    @Override
    public Uri buildRequestUri(String apiKey, String callbackScheme) {
        // Unlike the refund request, this appends only apiKey, callbackScheme and id, under the
        // SYNC path segment.
        return new Uri.Builder().scheme("vrpayme").authority("2.9.0").appendPath(OperationType.SYNC.getType()).appendQueryParameter("apiKey", apiKey).appendQueryParameter("callbackScheme", callbackScheme).appendQueryParameter("id", this.id).build();
    }
}
