/*
 * Supplies one browser's package name, log tag, URL bar view ids and progress bar view id through
 * the Browser overrides.
 */
package com.lantavia.websecurity.accessibility

import com.lantavia.websecurity.R

class DuckDuckGo : Browser() {
    override fun getUrlBarId() = URL_ID
    override fun getProgressBarId() = PROGRESS_ID
    override fun getTag() = TAG
    override fun getPackageName() = PACKAGE_NAME

    companion object {
        const val PACKAGE_NAME: String = "com.duckduckgo.mobile.android"
        const val APP_NAME = "DuckDuckGo"
        @JvmField
        val ICON_RESID = R.drawable.duckduckgo_icon
        /**
         * Two candidate ids, each in the "package:id/name" form that accessibility nodes report as
         * view id resource names.
         */
        private val URL_ID = arrayOf("$PACKAGE_NAME:id/omniBarContainer",
                "$PACKAGE_NAME:id/omnibarTextInput")
        private const val TAG = "DuckDuckGo"
        private val PROGRESS_ID = arrayOf("$PACKAGE_NAME:id/pageLoadingIndicator")
    }
}
