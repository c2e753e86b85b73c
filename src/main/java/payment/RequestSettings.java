/*
 * Carries one request's API key, deep-link type and callback scheme, and the activity or fragment
 * it is sent from, all fixed at construction. No argument is checked, so any may be null;
 * getContext then takes the activity first and falls back to the fragment.
 */
package payment;

import de.valnero.vrpayme.lib.DeepLinkType;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * The settings of one request: sent from an activity or, when that is null, from a fragment.
 */
public final class RequestSettings implements RequestContext {
    private final String apiKey;
    private final Activity activity;
    private final Fragment fragment;
    private final DeepLinkType deepLinkType;
    private final String callbackScheme;

    public RequestSettings(String apiKey, Activity activity, Fragment fragment, DeepLinkType deepLinkType,
                           String callbackScheme) {
        this.apiKey = apiKey;
        this.activity = activity;
        this.fragment = fragment;
        this.deepLinkType = deepLinkType;
        this.callbackScheme = callbackScheme;
    }

    @Override
    public String getApiKey() {
        return apiKey;
    }

    @Override
    public String getCallbackScheme() {
        return callbackScheme;
    }

    @Override
    public DeepLinkType getDeepLinkType() {
        return deepLinkType;
    }

    @Override
    public Context getContext() {
        if (activity != null) {
            return activity;
        }
        // A fragment not attached to a host returns null from getContext, as does a missing
        // fragment, so callers must handle a null context.
        return fragment != null ? fragment.getContext() : null;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public Fragment getFragment() {
        return fragment;
    }
}
