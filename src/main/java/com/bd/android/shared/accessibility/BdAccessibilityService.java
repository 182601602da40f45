/*
 * Forwards the lifecycle and events of this accessibility service to statically registered
 * listeners, and keeps a static reference to the running instance so that late listeners can be
 * given it. A separate static check reads the secure settings to see whether the user has enabled
 * this service.
 */
package com.bd.android.shared.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's accessibility service. It hands its creation, its destruction and each event to the
 * registered listeners.
 */
public class BdAccessibilityService extends AccessibilityService {

    public interface Listener {
        void onServiceCreated(BdAccessibilityService service);

        void onServiceDestroyed();

        void onAccessibilityEvent(AccessibilityEvent event);
    }

    /**
     * Copy-on-write, so listeners may register or unregister from inside a callback without
     * breaking the loops over this list.
     */
    private static final List<Listener> sListeners = new CopyOnWriteArrayList<>();
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while the service is alive.
     */
    private static BdAccessibilityService sRunningService;

    /**
     * A listener registered while the service runs is told of it at once.
     */
    public static void registerListener(Listener listener) {
        // Duplicates are ignored, so a listener is never told twice of the same creation.
        if (!sListeners.contains(listener)) {
            sListeners.add(listener);
            if (sRunningService != null) {
                listener.onServiceCreated(sRunningService);
            }
        }
    }

    public static void unregisterListener(Listener listener) {
        sListeners.remove(listener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sRunningService = this;
        for (Listener listener : sListeners) {
            listener.onServiceCreated(this);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared before listeners are told, so a listener that registers again during
        // onServiceDestroyed is not handed the dying service.
        sRunningService = null;
        for (Listener listener : sListeners) {
            listener.onServiceDestroyed();
        }
        // The superclass teardown runs only after every listener has been told.
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        for (Listener listener : sListeners) {
            listener.onAccessibilityEvent(event);
        }
    }

    /**
     * Interruptions are not forwarded to listeners.
     */
    @Override
    public void onInterrupt() {
    }

    /**
     * @return true when accessibility is on and this service is among the enabled ones
     */
    public static boolean isAccessibilitySettingsOn(Context context) {
        // A missing setting reads as 0, which means accessibility is off.
        if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 1) {
            return false;
        }
        String enabledServices = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // The setting is null when no service has ever been enabled.
        if (enabledServices == null) {
            return false;
        }
        ComponentName service = new ComponentName(context, BdAccessibilityService.class);
        // The setting is a colon-separated list of flattened component names; unflattenFromString
        // gives null for a malformed entry, and null never equals the component.
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(enabledServices);
        for (String name : splitter) {
            if (service.equals(ComponentName.unflattenFromString(name))) {
                return true;
            }
        }
        return false;
    }
}
