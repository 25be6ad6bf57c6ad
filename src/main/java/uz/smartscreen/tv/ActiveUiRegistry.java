/*
 * Holds weak references to the currently registered activity and its root view, so other code can
 * look them up without keeping them alive. register replaces both references, unregister clears
 * both only when the caller is still the registered activity, and every access is synchronized on
 * the class.
 */
package uz.smartscreen.tv;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;

final class ActiveUiRegistry {

    private static WeakReference<Activity> activityRef = new WeakReference<>(null);
    private static WeakReference<View> rootViewRef = new WeakReference<>(null);

    private ActiveUiRegistry() {
    }

    static synchronized void register(Activity activity, View rootView) {
        activityRef = new WeakReference<>(activity);
        rootViewRef = new WeakReference<>(rootView);
    }

    static synchronized void unregister(Activity activity) {
        Activity current = activityRef.get();
        // The identity check stops an activity that unregisters late from clearing another
        // activity that registered after it.
        if (current == activity) {
            activityRef = new WeakReference<>(null);
            rootViewRef = new WeakReference<>(null);
        }
    }

    static synchronized Activity getActivity() {
        return activityRef.get();
    }

    static synchronized View getRootView() {
        return rootViewRef.get();
    }

    static synchronized boolean isActivity(Class<?> target) {
        Activity current = activityRef.get();
        return current != null && current.getClass() == target;
    }
}
