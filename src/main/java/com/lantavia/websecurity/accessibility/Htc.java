/*
 * Gives Browser the HTC browser's package name and the view IDs for its progress bar and title
 * bar. ICON_RESID is -1 instead of an R.drawable reference.
 */
package com.lantavia.websecurity.accessibility;

class Htc extends Browser {
    static final String APP_NAME = "Htc";
    static final String PACKAGE_NAME = "com.htc.sense.browser";
    static final int ICON_RESID = -1;

    private static final String[] PROGRESS_ID = new String[]{PACKAGE_NAME + ":id/progress"};
    /**
     * Single-entry arrays keep the same shape as browsers that list several IDs.
     */
    private static final String[] URL_ID = new String[]{PACKAGE_NAME + ":id/title"};
    private static final String TAG = Htc.class.getSimpleName();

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
