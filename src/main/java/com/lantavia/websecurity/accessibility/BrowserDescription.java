/*
 * A read-only record describing one supported browser for display: its package name, visible name,
 * icon drawable and a legacy flag. AccessibilityUtils.getSupportedBrowsers builds these records
 * through the package-private constructor.
 */
package com.lantavia.websecurity.accessibility;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

public class BrowserDescription {
    @NonNull
    private String mPackageName;
    @NonNull
    private String mAppName;
    @DrawableRes
    private int mIconResId;
    /**
     * The constructor always overwrites this initial value.
     */
    private boolean isLegacy = false;

    BrowserDescription(@NonNull String packageName, @NonNull String appName, @DrawableRes int iconResId, boolean isLegacy) {
        mPackageName = packageName;
        mAppName = appName;
        mIconResId = iconResId;
        this.isLegacy = isLegacy;
    }

    @NonNull
    public String getPackageName() {
        return mPackageName;
    }

    @NonNull
    public String getAppName() {
        return mAppName;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public boolean isLegacy() {
        return isLegacy;
    }
}
