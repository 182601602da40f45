/*
 * Supplies the view ids that Browser uses to find Chrome's address bar, progress bar and delete
 * button. It bases the choice of whether to run the delete-button check on the installed version
 * code.
 */
package com.lantavia.websecurity.accessibility;

import androidx.annotation.NonNull;

public class Chrome extends Browser {
    static final String PACKAGE_NAME = "com.android.chrome";

    static final String APP_NAME = "Chrome";

    static final int ICON_RESID = com.lantavia.websecurity.R.drawable.chrome_icon;

    /**
     * An installed version code at or above this value makes canDetectLoading false, so
     * collectData ignores the address bar while the delete button is present.
     */
    private static final int V58_CODE = 302908300;

    private static final String[] PROGRESS_ID = {
            PACKAGE_NAME + ":id/progress"
    };

    private static final String[] URL_ID = {
            PACKAGE_NAME + ":id/url_bar",
    };

    private static final String[] DELETE_BTN_ID = {
            PACKAGE_NAME + ":id/delete_button",
    };

    private static final String TAG = "Chrome";

    @NonNull
    @Override
    protected String[] getProgressBarId() {
        return PROGRESS_ID;
    }

    @NonNull
    @Override
    protected String[] getUrlBarId() {
        return URL_ID;
    }

    @NonNull
    @Override
    protected String[] getDeleteButtonId() {
        return DELETE_BTN_ID;
    }

    @NonNull
    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected boolean canDetectLoading() {
        // Example: a version code of 302908299 returns true and 302908300 returns false. If the
        // app is missing, the code stays 0 and the result is true.
        return appVersionCode < V58_CODE;
    }

    @NonNull
    @Override
    public String getPackageName() {
        return PACKAGE_NAME;
    }
}
