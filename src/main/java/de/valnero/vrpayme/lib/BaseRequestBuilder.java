/*
 * Builds and sends a request to the payment app, either as an explicit component intent that
 * returns a result or as a URI-based deep link. Subclasses supply the action, request code, extras
 * and request URI. start runs validate first, then reads the deep link type from the shared
 * RequestContext and passes control to startForResult or launchDeepLink. Both paths ask isHandled
 * whether some activity on the device can take the intent, and throw AppNotInstalledException when
 * none can.
 */
package de.valnero.vrpayme.lib;

import payment.RequestContext;
import app.payment.SchemeValidator;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import java.util.List;

public abstract class BaseRequestBuilder {
    /**
     * Shared by every step: it supplies the API key, callback scheme and deep link type, plus the
     * context, activity or fragment used to resolve and start intents.
     */
    public final RequestContext request;

    @Deprecated
    public abstract String getAction(DeepLinkType deepLinkType);

    public abstract Uri buildRequestUri(String apiKey, String callbackScheme);

    @Deprecated
    public abstract int getRequestCode();

    @Deprecated
    public abstract void putExtras(Intent intent);

    public BaseRequestBuilder(RequestContext request) {
        this.request = request;
    }

    /**
     * Rejects a blank key and the literal "YOUR_API_KEY"; subclasses call this through super
     * before running their own checks.
     */
    public void validate() throws RequestBuilderException {
        if (SchemeValidator.isBlank(this.request.getApiKey()) || "YOUR_API_KEY".equals(this.request.getApiKey())) {
            throw new RequestBuilderException(RequestBuilderException.ReasonType.INVALID_API_KEY, "wrong API key");
        }
    }

    public final void launchDeepLink(DeepLinkType deepLinkType) throws RequestBuilderException, AppNotInstalledException {
        // The callback scheme is checked before anything is built, so a null or empty scheme fails
        // with INVALID_CALLBACK_SCHEME and no intent is started.
        String callbackScheme = this.request.getCallbackScheme();
        if (SchemeValidator.isNullOrEmpty(callbackScheme)) {
            throw new RequestBuilderException(RequestBuilderException.ReasonType.INVALID_CALLBACK_SCHEME, "invalid callback scheme");
        }
        Uri uri = buildRequestUri(this.request.getApiKey(), callbackScheme);
        String action = getAction(this.request.getDeepLinkType());
        Intent intent = new Intent(action, uri);
        if (!isHandled(intent, deepLinkType)) {
            throw new AppNotInstalledException();
        }
        this.request.getContext().startActivity(intent);
    }

    @Deprecated
    public final void startForResult(DeepLinkType deepLinkType) throws AppNotInstalledException {
        Intent intent = buildComponentIntent();
        if (!isHandled(intent, deepLinkType)) {
            throw new AppNotInstalledException();
        }
        // An activity, when present, is preferred; the fragment is used only when the activity is
        // null.
        if (this.request.getActivity() == null) {
            this.request.getFragment().startActivityForResult(intent, getRequestCode());
        } else {
            this.request.getActivity().startActivityForResult(intent, getRequestCode());
        }
    }

    public final String getLibVersion() {
        return "2.9.0";
    }

    public void start() throws RequestBuilderException, AppNotInstalledException {
        // Validation runs before dispatch, so a request that fails it never reaches the other app;
        // deep link types other than the two handled ones return without launching anything.
        validate();
        DeepLinkType type = this.request.getDeepLinkType();
        switch (this.request.getDeepLinkType()) {
            case COMPONENT:
                startForResult(type);
                return;
            case APP_SCHEME:
                launchDeepLink(type);
                return;
            default:
                return;
        }
    }

    public final boolean isHandled(Intent intent, DeepLinkType deepLinkType) {
        // The PackageManager comes from the context if set, otherwise from the activity, otherwise
        // from the fragment's required context.
        PackageManager packageManager = (this.request.getContext() != null ? this.request.getContext() : this.request.getActivity() != null ? this.request.getActivity() : this.request.getFragment().requireContext()).getPackageManager();
        // Component intents are checked by querying default activities, scheme intents by
        // resolving a single activity; any other type counts as not handled.
        switch (deepLinkType) {
            case COMPONENT:
                return hasComponentActivity(intent, packageManager);
            case APP_SCHEME:
                return canResolve(intent, packageManager);
            default:
                return false;
        }
    }

    @Deprecated
    public final ComponentName getComponent() {
        return new ComponentName("de.valnero.vrpayme", "de.valnero.vrpayme.terminal.MainActivity");
    }

    @Deprecated
    public final Intent buildComponentIntent() {
        Intent intent = new Intent(getAction(this.request.getDeepLinkType()));
        intent.setComponent(getComponent());
        intent.putExtra("API_KEY", this.request.getApiKey());
        intent.putExtra("REQUEST_CODE", getRequestCode());
        intent.putExtra("LIB_VERSION", getLibVersion());
        // Subclass extras are added last, so a subclass extra with the same key as a base extra
        // replaces it.
        putExtras(intent);
        return intent;
    }

    @Deprecated
    public final boolean hasComponentActivity(Intent intent, PackageManager packageManager) {
        List<ResolveInfo> activities;
        // API 33 added the ResolveInfoFlags overload
        // and deprecated the int one, so older devices still need the int call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activities = packageManager.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY));
        } else {
            activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        }
        // An empty list means no default-category activity matches the explicit component, and
        // isHandled then reports the intent as not handled.
        return !activities.isEmpty();
    }

    public final boolean canResolve(Intent intent, PackageManager packageManager) {
        return intent.resolveActivity(packageManager) != null;
    }
}
