/*
 * Describes Firefox to the Browser base class: its package name, display name, icon resource, and
 * the view ID lists for its progress bar and URL bar. It is public, as is PACKAGE_NAME, so code
 * outside this package can refer to them.
 */
package com.lantavia.websecurity.accessibility;

import com.lantavia.websecurity.R;

public class Firefox extends Browser {
    static final String APP_NAME = "Firefox";
    public static final String PACKAGE_NAME = "org.mozilla.firefox";
    static final int ICON_RESID = R.drawable.firefox_icon;

    /**
     * Each list holds alternatives in Android's package:id/name form, so more than one toolbar
     * layout can match.
     */
    private static final String[] PROGRESS_ID = new String[]{
            PACKAGE_NAME + ":id/progress",
            PACKAGE_NAME + ":id/page_progress"
    };
    private static final String[] URL_ID = new String[]{
            PACKAGE_NAME + ":id/url_bar_title",
            PACKAGE_NAME + ":id/mozac_browser_toolbar_url_view"
    };
    private static final String TAG = Firefox.class.getSimpleName();



    protected String[] getProgressBarId() {
        return PROGRESS_ID;
    }

    protected String[] getUrlBarId() {
        return URL_ID;
    }

    protected String getTag() {
        return TAG;
    }

    public String getPackageName() {
        return PACKAGE_NAME;
    }
}
