/*
 * Supplies view ids for Edge and turns loading detection off. Every scan that gets a root node
 * therefore searches for the delete button first and leaves the URL null while the button is
 * present.
 */
package com.lantavia.websecurity.accessibility;

import androidx.annotation.NonNull;

public class Edge extends Browser {
    static final String PACKAGE_NAME = "com.microsoft.emmx";

    static final String APP_NAME = "Edge";

    /**
     * Empty, so the progress loop in collectData never runs and every scan logs the progress bar
     * as not found.
     */
    private static final String[] PROGRESS_ID = {

    };

    private static final String[] URL_ID = {
       PACKAGE_NAME + ":id/url_bar",
    };

    /**
     * Checked on every scan because canDetectLoading is false. If the button is present,
     * collectData returns before reading the address bar.
     */
    private static final String[] DELETE_BTN_ID = {
            PACKAGE_NAME + ":id/delete_button",
    };

    static final int ICON_RESID = com.lantavia.websecurity.R.drawable.edge_icon;

    private static final String TAG = "Edge";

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
    protected String getTag() {
        return TAG;
    }

    @NonNull
    @Override
    protected String[] getDeleteButtonId() {
        return DELETE_BTN_ID;
    }

    @Override
    protected boolean canDetectLoading() {
        return false;
    }

    @NonNull
    @Override
    public String getPackageName() {
        return PACKAGE_NAME;
    }
}
