/*
 * Turns accessibility events from supported browsers into URL checks. onAccessibilityEvent filters
 * events on the calling thread and passes the needed values of each accepted event to a single
 * background thread. There, CheckAccessibilityEventRunnable finds the matching Browser, reads its
 * URL from the active window's node tree and, when the URL is new or due for another check, runs
 * the synchronous check in WebSecurityTasks. mPreviousVerifiedURL keeps the last checked URL with
 * its result and time, so the same address is not checked on every content change. initialize must
 * run before getInstance.
 */
package com.lantavia.websecurity.accessibility;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.NotInitializedException;
import com.bd.android.shared.accessibility.BdAccessibilityService;
import com.lantavia.websecurity.ResultInfo;
import com.lantavia.websecurity.WebSecurity;
import com.lantavia.websecurity.WebSecurityLicense;
import com.lantavia.websecurity.WebSecurityTasks;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class BrowserMonitor {

    private static final String TAG = "BrowserMonitor";

    /**
     * Milliseconds that must pass before an unchanged URL whose stored result is not 1 is checked
     * again. It is measured with elapsedRealtime, so changes to the wall clock do not affect it.
     */
    private static final long DELAY_BETWEEN_THE_SAME_INFECTED_URL = 1000; //1sec


    /**
     * Created by the first initialize call. Later calls keep that instance and its context.
     */
    private static BrowserMonitor mInstance;

    private List<String> mSupportedBrowsers;

    /**
     * Set and cleared by the service lifecycle callbacks. While it is null, getRootNode fails
     * inside its try block and returns null, so events can only pass the window check if their
     * window id is 0.
     */
    private BdAccessibilityService mBdAccessibilityService = null;

    private Context mContext;

    /**
     * Read and written only inside CheckAccessibilityEventRunnable.run, which always executes on
     * the single-thread executor, so its three fields are updated in sequence.
     */
    private PreviousCheckedUrl mPreviousVerifiedURL;

    private
    @Nullable
    Executor mThreadExecutor;

    private BrowserMonitor(@NonNull Context context) {
        // The singleton keeps the application context rather than the possibly shorter-lived
        // context it was given.
        mContext = context.getApplicationContext();
        // With one thread, events are handled in the order they were accepted, and a slow
        // synchronous check delays every event queued behind it.
        mThreadExecutor = Executors.newSingleThreadExecutor();
        mPreviousVerifiedURL = new PreviousCheckedUrl();
        mSupportedBrowsers = AccessibilityUtils.getSupportedBrowsersPackageNames();
    }

    public static void initialize(@NonNull Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        if (mInstance == null) {
            mInstance = new BrowserMonitor(context);
        }
    }

    static boolean isInitialized() {
        return mInstance != null;
    }

    @NonNull
    public static BrowserMonitor getInstance() {
        if (mInstance == null) {
            throw new NotInitializedException("BrowserMonitor not initialized");
        }

        return mInstance;
    }

    void onAccessibilityServiceCreate(@NonNull BdAccessibilityService service) {
        if (service == null) {
            throw new IllegalArgumentException();
        }

        mBdAccessibilityService = service;
    }

    void onAccessibilityServiceDestroy() {
        mBdAccessibilityService = null;
    }

    void onAccessibilityEvent(@Nullable AccessibilityEvent event) {
        if (event == null) {
            return;
        }

        // getInstance is dereferenced without a null check, so AccessibilityUtils.initialize must
        // have run before any event arrives.
        if(!AccessibilityUtils.getInstance().useAccessibility()) {
            return;
        }

        if(event.getPackageName() == null) {
            return;
        }

        String packageName = event.getPackageName().toString();

        // The list comes from AccessibilityUtils, so every package that passes here also has a
        // parser in getBrowser.
        if (!mSupportedBrowsers.contains(packageName)) {
            return;
        }

        if (!WebSecurityLicense.getInstance().isLicenseOK()) {
            return;
        }

        if (!AccessibilityUtils.eventMatchesAnyType(event.getEventType(), AccessibilityEvent.TYPE_VIEW_CLICKED
                | AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
                | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
                ) {

            return;

        }

        // click events are only handled for Firefox
        if (((event.getEventType() & AccessibilityEvent.TYPE_VIEW_CLICKED) == AccessibilityEvent.TYPE_VIEW_CLICKED)
                && ( !(Firefox.PACKAGE_NAME.equals(packageName) ) ) ) {

            return;
        }

        // An IllegalStateException from getSource is sent to the crash reporter and the event is
        // dropped.
        AccessibilityNodeInfo source;
        try {
            source = event.getSource();
        } catch (IllegalStateException e) {
            BDUtils.reportToFirebase(WebSecurity.getCrashReporter(), e);
            return;
        }

        // Only the values needed later are taken from the platform event here: package, class
        // name, source node, window id and type. The event object itself is not used on the other
        // thread.
        mThreadExecutor.execute(new CheckAccessibilityEventRunnable(new WebprotectionAccessibilityEvent(packageName,
                event.getClassName(),
                source,
                event.getWindowId(),
                event.getEventType()
        )));

    }

    /**
     * Null is ignored. An IllegalStateException is logged together with the node's hash code and
     * reported instead of being thrown.
     */
    private void recycleNode(@Nullable AccessibilityNodeInfo nodeInfo) {
        if (nodeInfo == null) {
            return;
        }

        try {
            nodeInfo.recycle();
        } catch (IllegalStateException e) {
            BDUtils.logToFirebase(WebSecurity.getCrashReporter(), "nodeInfoHashCode: " + nodeInfo.hashCode());
            BDUtils.reportToFirebase(WebSecurity.getCrashReporter(), e);
        }
    }

    /**
     * Returns 0 when no root can be found, so in that case an event passes the window check in run
     * only if its own window id is also 0.
     */
    private int getActiveWindowId(@Nullable AccessibilityNodeInfo eventSource) {
        NodeInfo activeWindowInfo = getRootNode(eventSource);

        return (activeWindowInfo != null) ? activeWindowInfo.getWindowId() : 0;
    }

    @Nullable
    private NodeInfo getRootNode(@Nullable AccessibilityNodeInfo eventSource) {
        NodeInfo result;
        try {
            AccessibilityNodeInfo rootInActiveWindow = mBdAccessibilityService.getRootInActiveWindow();
            result = (rootInActiveWindow != null) ? new RootInActiveWindowNodeInfo(rootInActiveWindow) : getRoot(eventSource);
        }catch (Exception e){
            BDUtils.logDebugError(TAG, e.getMessage());
            result = null;
        }
        return result;
    }

    // walks up the parent chain, recycling intermediate nodes but not the event source, and returns the topmost one
    @Nullable
    private NodeInfo getRoot(@Nullable AccessibilityNodeInfo eventSource) {
        NodeInfo result = null;

        AccessibilityNodeInfo current = eventSource;
        AccessibilityNodeInfo topMost = null;

        while (current != null) {
            // The event source is left for the caller to recycle, so only nodes obtained through
            // getParent are recycled here. If the source has no parent, the source itself becomes
            // the wrapped root.
            if (topMost != null && topMost != eventSource) {
                topMost.recycle();
            }
            topMost = current;
            current = current.getParent();
        }

        if (topMost != null) {
            result = new RecyclableNodeInfo(topMost);
        }

        return result;
    }

    /**
     * Wraps a root node so that Browser can search it by view id. Subclasses decide what recycle
     * does. The search returns an empty list instead of throwing on an IllegalStateException.
     */
    abstract class NodeInfo {
        AccessibilityNodeInfo mAccessibilityNodeInfo;

        NodeInfo(@NonNull AccessibilityNodeInfo nodeInfo) {
            mAccessibilityNodeInfo = nodeInfo;
        }

        abstract void recycle();

        int getWindowId() {
            return mAccessibilityNodeInfo.getWindowId();
        }

        @NonNull
        List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(@NonNull String viewId) {
            try {
                return mAccessibilityNodeInfo.findAccessibilityNodeInfosByViewId(viewId);
            } catch (IllegalStateException e) {
                return Collections.emptyList();
            }
        }
    }

    class RootInActiveWindowNodeInfo extends NodeInfo {

        RootInActiveWindowNodeInfo(@NonNull AccessibilityNodeInfo nodeInfo) {
            super(nodeInfo);
        }

        @Override
        public void recycle() {

        }

    }

    class RecyclableNodeInfo extends NodeInfo {
        RecyclableNodeInfo(@NonNull AccessibilityNodeInfo nodeInfo) {
            super(nodeInfo);
        }

        @Override
        public void recycle() {

        }
    }

    /**
     * A result of 1 is never checked again while the URL stays the same and no click arrives. Any
     * other value allows another check once the delay has passed.
     */
    private static class PreviousCheckedUrl {
        String url;
        int result;
        long timeStamp;
    }

    private class CheckAccessibilityEventRunnable implements Runnable {

        @NonNull
        WebprotectionAccessibilityEvent event;

        CheckAccessibilityEventRunnable(@NonNull WebprotectionAccessibilityEvent event) {
            this.event = event;
        }

        @Override
        public void run() {
            AccessibilityNodeInfo eventSource = event.getNodeInfo();
            String packageName = event.getPackageName();

            boolean viewClicked = (event.getEventType() & AccessibilityEvent.TYPE_VIEW_CLICKED) == AccessibilityEvent.TYPE_VIEW_CLICKED;
            Browser browser = AccessibilityUtils.getBrowser(packageName);

            if (browser == null) {
                recycleNode(eventSource);
                return;
            }

            int activeWindowId = getActiveWindowId(eventSource);
            if (event.getWindowId() != activeWindowId) {
                recycleNode(eventSource);
                return;
            }

            if (!BDUtils.isInternetOn(mContext) && !viewClicked) {
                recycleNode(eventSource);
                return;
            }

            browser.init(mContext.getPackageManager());
            // init must come before collectData because Chrome.canDetectLoading reads the version
            // code that init stores.
            browser.collectData(getRootNode(eventSource));
            // The source is recycled only after collectData, because getRootNode may have walked
            // up from it.
            recycleNode(eventSource);

            String url = browser.getURL();

            if (checkAgainstPreviousUrl(url, viewClicked)) {
                // about:blank is stored with result 1 and no remote check, so it is not handled
                // again until the URL changes or a click arrives.
                if (url.equalsIgnoreCase(Browser.ABOUT_BLANK)) {
                    mPreviousVerifiedURL.url = url;
                    mPreviousVerifiedURL.result = 1;
                    mPreviousVerifiedURL.timeStamp = SystemClock.elapsedRealtime();
                    return;
                }

                ResultInfo result = new ResultInfo();
                result.browserPackageName = browser.getPackageName();
                result.sUrl = url;

                // Runs synchronously on this background thread and fills result in place. The
                // stored state changes only on HTTP_OK, so after a failed request the stored URL
                // still differs and the next event for this URL is checked again.
                WebSecurityTasks.getInstance().checkOnChangeUrlSync(result, null);
                if (result.resultConnection == HttpURLConnection.HTTP_OK) {
                    mPreviousVerifiedURL.url = url;
                    mPreviousVerifiedURL.timeStamp = SystemClock.elapsedRealtime();
                    mPreviousVerifiedURL.result = 1;
                    // Example: resultUrl [3] stores 3, which allows another check of the same URL
                    // after the delay. [1] stores 1. An empty or null list is filled with a single
                    // 1 and stores 1.
                    if (result.resultUrl != null) {
                        if (!result.resultUrl.isEmpty()) {
                            if (result.resultUrl.get(0) != 1) {
                                mPreviousVerifiedURL.result = result.resultUrl.get(0);
                            }
                        } else {
                            result.resultUrl.add(1);
                        }

                    } else {
                        result.resultUrl = new ArrayList<>();
                        result.resultUrl.add(1);
                    }
                }
            }
        }

        // a URL is checked again if it changed, on a click, or if it was not clean and the delay has passed
        private boolean checkAgainstPreviousUrl(@Nullable String url, boolean viewClicked) {
            return !TextUtils.isEmpty(url) && (
                    viewClicked
                            || !TextUtils.equals(mPreviousVerifiedURL.url, url)
                            || TextUtils.equals(mPreviousVerifiedURL.url, url)
                            && mPreviousVerifiedURL.result != 1
                            && SystemClock.elapsedRealtime() - mPreviousVerifiedURL.timeStamp > DELAY_BETWEEN_THE_SAME_INFECTED_URL
            );
        }
    }
}
