/*
 * Forwards the accessibility service's lifecycle callbacks and events to the BrowserMonitor
 * singleton, which the constructor initializes first. Only calls made between startWatching and
 * stopWatching reach the monitor.
 */
package com.lantavia.websecurity.accessibility;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;

import com.bd.android.shared.accessibility.BdAccessibilityService;

/**
 * Joins the app's accessibility service to the {@link BrowserMonitor} while watching.
 */
public class AccessibilityListener implements BdAccessibilityService.Listener {

    public AccessibilityListener(Context context) {
        // This must run before any callback arrives, because each callback calls
        // BrowserMonitor.getInstance().
        BrowserMonitor.initialize(context);
    }

    public void startWatching() {
        BdAccessibilityService.registerListener(this);
    }

    public void stopWatching() {
        BdAccessibilityService.unregisterListener(this);
    }

    @Override
    public void onServiceCreated(BdAccessibilityService service) {
        BrowserMonitor.getInstance().onAccessibilityServiceCreate(service);
    }

    @Override
    public void onServiceDestroyed() {
        BrowserMonitor.getInstance().onAccessibilityServiceDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        BrowserMonitor.getInstance().onAccessibilityEvent(event);
    }
}
