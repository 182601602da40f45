/*
 * Gives Browser Opera's package name, icon and the view IDs for its progress bar and URL field.
 * Unlike Firefox and OperaMini, it is package-private, so only this package can use it.
 */
package com.lantavia.websecurity.accessibility;

import com.lantavia.websecurity.R;

class Opera extends Browser {
    static final String APP_NAME = "Opera";
    static final String PACKAGE_NAME = "com.opera.browser";
    static final int ICON_RESID = R.drawable.opera_icon;

    /**
     * There is one ID in each list, built from PACKAGE_NAME in package:id/name form.
     */
    private static final String[] PROGRESS_ID = new String[]{PACKAGE_NAME + ":id/progress_bar"};
    private static final String[] URL_ID = new String[]{PACKAGE_NAME + ":id/url_field"};
    private static final String TAG = Opera.class.getSimpleName();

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
