/*
 * Gives Browser the view IDs of com.android.browser, shown under the name "Internet". ICON_RESID
 * is -1 instead of an R.drawable reference.
 */
package com.lantavia.websecurity.accessibility;

class Legacy extends Browser {
    static final String APP_NAME = "Internet";
    static final String PACKAGE_NAME = "com.android.browser";
    static final int ICON_RESID = -1;

    private static final String[] PROGRESS_ID = new String[]{PACKAGE_NAME + ":id/progress"};
    /**
     * Each ID is built from PACKAGE_NAME, so it only names views inside that package.
     */
    private static final String[] URL_ID = new String[]{PACKAGE_NAME + ":id/url"};
    private static final String TAG = Legacy.class.getSimpleName();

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
