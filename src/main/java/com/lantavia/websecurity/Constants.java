/*
 * Holds a static map from browser package name to that browser's history and bookmarks content
 * URIs, filled once in a static initializer when the class loads.
 */
package com.lantavia.websecurity;

import android.net.Uri;

import java.util.HashMap;

class Constants {

    /**
     * History and bookmark providers of the browsers that are watched without accessibility.
     */
    static final HashMap<String, Uri[]> hashMapBrowsers = new HashMap<>();

    static {
        hashMapBrowsers.put("com.android.browser", new Uri[]{
                Uri.parse("content://browser/history"), Uri.parse("content://browser/bookmarks")});
        hashMapBrowsers.put("com.android.chrome", new Uri[]{
                Uri.parse("content://com.android.chrome.browser/history"),
                Uri.parse("content://com.android.chrome.browser/bookmarks")});
        hashMapBrowsers.put("com.sec.android.app.sbrowser", new Uri[]{
                Uri.parse("content://com.sec.android.app.sbrowser.browser/history"),
                Uri.parse("content://com.sec.android.app.sbrowser.browser/bookmarks")});
        hashMapBrowsers.put("com.htc.sense.browser", new Uri[]{
                Uri.parse("content://com.htc.sense.browser/history"),
                Uri.parse("content://com.htc.sense.browser/bookmarks")});
    }
}
