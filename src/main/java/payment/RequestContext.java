package payment;

import de.valnero.vrpayme.lib.DeepLinkType;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * What a request builder reads about its request: the API key, how the request is sent, and the
 * activity or fragment that sends it and receives the answer.
 */
public interface RequestContext {

    String getApiKey();

    /** The scheme the payment app answers a deep-link request to; null for component requests. */
    String getCallbackScheme();

    DeepLinkType getDeepLinkType();

    /** The context to start the request from; null while neither activity nor attached fragment. */
    Context getContext();

    Activity getActivity();

    Fragment getFragment();
}
