/*
 * Carries one accessibility event's package, class, node, window id and event type in mutable
 * fields.
 */
package com.lantavia.websecurity.accessibility

import android.view.accessibility.AccessibilityNodeInfo

class WebprotectionAccessibilityEvent {
    /**
     * Only className and nodeInfo have defaults, and windowId and eventType follow them, so
     * leaving those two out needs named arguments.
     */
    constructor(packageName: String, className: CharSequence? = null, nodeInfo: AccessibilityNodeInfo? = null, windowId: Int, eventType: Int){
        this.packageName = packageName
        this.className = className
        this.nodeInfo = nodeInfo
        this.windowId = windowId
        this.eventType = eventType

    }
    var packageName: String
    var className: CharSequence? = null
    var nodeInfo: AccessibilityNodeInfo? = null
    var windowId: Int = 0
    var eventType: Int = 0
}
