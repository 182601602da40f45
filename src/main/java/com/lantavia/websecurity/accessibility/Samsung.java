/*
 * Gives Browser Samsung Internet's package name, display name, icon and the view IDs for its
 * toolbar progress bar and URL bar.
 */
package com.lantavia.websecurity.accessibility;

import com.lantavia.websecurity.R;

class Samsung extends Browser {
    static final String APP_NAME = "Samsung Internet";
    static final String PACKAGE_NAME = "com.sec.android.app.sbrowser";
    static final int ICON_RESID = R.drawable.samsung_internet;

    /**
     * Two alternative IDs under the same package, so a progress view with either name can be
     * matched.
     */
    private static final String[] PROGRESS_ID = new String[]{
            PACKAGE_NAME + ":id/sbrowser_toolbar_progress",
            PACKAGE_NAME + ":id/toolbar_progress"
    };
    /**
     * Pairs a URL bar ID with a location bar edit text ID in the same way, giving two names for
     * finding the address field.
     */
    private static final String[] URL_ID = new String[]{
            PACKAGE_NAME + ":id/sbrowser_url_bar",
            PACKAGE_NAME + ":id/location_bar_edit_text"
    };
    private static final String TAG = Samsung.class.getSimpleName();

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
