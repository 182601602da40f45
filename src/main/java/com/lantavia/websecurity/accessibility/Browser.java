/*
 * Reads the address shown in a browser's address bar by searching its accessibility node tree.
 * Subclasses supply view ids for the progress bar, the address bar and optionally a delete button.
 * init reads the installed version code, collectData scans the tree and stores the last URL found,
 * and getURL returns that URL with a scheme added when needed. Calls must go in that order:
 * collectData clears the previous URL, and a subclass may base canDetectLoading on the version
 * code that init stores.
 */
package com.lantavia.websecurity.accessibility;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bd.android.shared.BDUtils;
import com.lantavia.websecurity.Utils;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;

/**
 * Base class for browsers whose URL is read by scanning accessibility nodes
 */
public abstract class Browser {
    /**
     * BrowserMonitor compares against this value to skip the remote check for blank pages.
     */
    static final String ABOUT_BLANK = "about:blank";

    /**
     * Null after resetValues and whenever no address-bar text produced a URL. getURL may rewrite
     * it in place.
     */
    private String lastURL = null;

    /**
     * Updated only when canDetectLoading is false; otherwise it keeps its earlier value, which is
     * false on a new object.
     */
    private boolean isEditing;

    private AccessibilityNodeInfo mCloseButton;
    /**
     * Stays 0 when the package is not installed or init was not called. Subclasses that compare
     * against a version threshold therefore treat that case as the lowest version.
     */
    int appVersionCode;

    @NonNull
    protected String[] getDeleteButtonId() {
        return new String[]{""};
    }

    protected abstract String[] getProgressBarId();

    protected abstract String[] getUrlBarId();

    protected abstract String getTag();

    @NonNull
    public abstract String getPackageName();

    public void init(@NonNull PackageManager packageManager) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            BDUtils.logDebugError(getTag(), getPackageName() + " browser is not installed");
        }

        if (packageInfo != null) {
            appVersionCode = packageInfo.versionCode;
        }
    }

    @CallSuper
    void collectData(@Nullable BrowserMonitor.NodeInfo rootNode) {
        resetValues();

        if (rootNode == null) {
            return;
        }

        boolean progressBarFoundById = false;
        for (String id : getProgressBarId()) {
            if (safeFindElementById(rootNode, id)) {
                BDUtils.logDebugDebug(getTag(), "Progress Bar Found");
                progressBarFoundById = true;
                break;
            }
        }
        if (!progressBarFoundById) {
            BDUtils.logDebugError(getTag(), "Progress Bar Not Found");
        }

        if (!canDetectLoading()) {
            BDUtils.logDebugDebug(getTag(), "Cannot detect loading of pages, scanning for delete button");
            boolean deleteBtnFound = false;
            for (String id : getDeleteButtonId()) {
                if (safeFindElementById(rootNode, id)) {
                    BDUtils.logDebugDebug(getTag(), "Delete button found, user editing url");
                    isEditing = true;
                    deleteBtnFound = true;
                    break;
                }
            }

            if (!deleteBtnFound) {
                BDUtils.logDebugDebug(getTag(), "Delete button not found");
                isEditing = false;
            }

            // the URL bar content is not final while the user is typing in it
            if (isEditing) {
                return;
            }
        }

        boolean urlBarFound = false;
        for (String id : getUrlBarId()) {
            // Ids are tried in order. The first id whose nodes carry any text is used, and later
            // ids are never looked at, even if no text from that id matched.
            Set<String> urlSet = safeTransformElementsById(rootNode, id);

            if (urlSet.isEmpty()) {
                continue;
            }

            // The set is a TreeSet, so texts are visited in sorted order and the last one that
            // yields a URL overwrites earlier ones. For a bar showing "example.com/a", the pattern
            // finds "example.com/a". Text that contains no web URL but equals "about:blank" in any
            // letter case becomes the lowercase constant. Any other text leaves lastURL unchanged.
            for (String url : urlSet) {
                Matcher urlMatcher = Patterns.WEB_URL.matcher(url);
                if (urlMatcher.find()) {
                    lastURL = urlMatcher.group();
                    BDUtils.logDebugDebug(getTag(), "find url = " + lastURL);
                } else
                    if (url.equalsIgnoreCase(ABOUT_BLANK)) {
                    lastURL = ABOUT_BLANK;
                    BDUtils.logDebugDebug(getTag(), "find url = " + lastURL);
                }
            }

            urlBarFound = true;
            break;
        }
        if (!urlBarFound) {
            BDUtils.logDebugDebug(getTag(), "URL bar not found.");
        }
    }

    private boolean safeFindElementById(@NonNull BrowserMonitor.NodeInfo root, @NonNull String viewIdResName) {
        // A null list and an empty list both count as not found. NodeInfo already turns an
        // IllegalStateException from the search into an empty list.
        List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByViewId(viewIdResName);

        if (nodes == null) {
            return false;
        }

        return !nodes.isEmpty();
    }

    @NonNull
    private Set<String> safeTransformElementsById(@NonNull BrowserMonitor.NodeInfo root, @NonNull String viewIdResName) {
        List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByViewId(viewIdResName);

        if (nodes == null) {
            return Collections.emptySet();
        }

        // The set drops duplicate texts when several nodes share the id, and null or empty texts
        // are skipped, so an empty set means nothing usable was found.
        Set<String> result = new TreeSet<>();

        for (AccessibilityNodeInfo node : nodes) {
            CharSequence text = node.getText();
            if (!TextUtils.isEmpty(text)) {
                result.add(text.toString());
            }
        }

        return result;
    }

    @Nullable
    String getURL() {
        if (TextUtils.isEmpty(lastURL)) {
            return lastURL;
        }

        if(!(lastURL.equalsIgnoreCase(ABOUT_BLANK)) && !(Utils.isValidUrl(lastURL))) lastURL = "http://" + lastURL;
        return lastURL;
    }

    private void resetValues() {
        lastURL = null;
    }

    /**
     * When a subclass returns false, collectData first searches for the delete button and leaves
     * the URL null while the button is present.
     */
    protected boolean canDetectLoading() {
        return true;
    }
}
