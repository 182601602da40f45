/*
 * Gives Browser Opera Mini's package name, icon and view IDs. It is public, as is PACKAGE_NAME, so
 * code outside this package can reach them.
 */
package com.lantavia.websecurity.accessibility;

import com.lantavia.websecurity.R;

public class OperaMini extends Browser {
    static final String APP_NAME = "Opera Mini";
    public static final String PACKAGE_NAME = "com.opera.mini.native";
    static final int ICON_RESID = R.drawable.opera_mini_icon;

    /**
     * The first entry in each list uses a different package, com.opera.android, so IDs under that
     * package are listed as well. The second entry uses Opera Mini's own package.
     */
    private static final String[] PROGRESS_ID = new String[]{
            "com.opera.android:id/progress_bar",
            PACKAGE_NAME + ":id/progress_bar"
    };
    private static final String[] URL_ID = new String[]{
            "com.opera.android:id/url_field",
            PACKAGE_NAME + ":id/url_field"
    };
    private static final String TAG = OperaMini.class.getSimpleName();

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
