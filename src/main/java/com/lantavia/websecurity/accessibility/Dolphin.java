/*
 * Supplies the view ids that Browser uses for Dolphin. It keeps the default canDetectLoading of
 * true, so collectData never runs the delete-button check for this browser.
 */
package com.lantavia.websecurity.accessibility;

import androidx.annotation.NonNull;

public class Dolphin extends Browser {

    static final String PACKAGE_NAME = "mobi.mgeek.TunnyBrowser";

    static final String APP_NAME = "Dolphin";

    static final int ICON_RESID = com.lantavia.websecurity.R.drawable.dolphin_icon;

    private static final String TAG = "Dolphin";

    /**
     * Used only for a log line in collectData. Finding it or not has no effect on the URL.
     */
    private static final String[] PROGRESS_ID = {
            PACKAGE_NAME + ":id/tiny_title_bar",
    };

    /**
     * collectData tries search_input first and uses title only when no search_input node has any
     * text.
     */
    private static final String[] URL_ID = {
            PACKAGE_NAME + ":id/search_input",
            PACKAGE_NAME + ":id/title",
    };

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
    public String getPackageName() {
        return PACKAGE_NAME;
    }
}
