// Stand-in for the Flutter embedding's ActivityPluginBinding: the activity and its
// activity-result listeners.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.List;

public class ActivityPluginBinding {
    private final Activity activity;
    private final List<PluginRegistry.ActivityResultListener> listeners = new ArrayList<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        listeners.add(listener);
    }

    public void removeActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        listeners.remove(listener);
    }

    /** Hands an activity result to every listener; true when one of them consumed it. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean consumed = false;
        for (PluginRegistry.ActivityResultListener l : new ArrayList<>(listeners)) {
            consumed = l.onActivityResult(requestCode, resultCode, data) || consumed;
        }
        return consumed;
    }
}
