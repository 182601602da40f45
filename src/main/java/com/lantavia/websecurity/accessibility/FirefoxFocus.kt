/*
 * Supplies one browser's package name, log tag, URL bar view id and progress bar view id through
 * the Browser overrides.
 */
package com.lantavia.websecurity.accessibility

import com.lantavia.websecurity.R

class FirefoxFocus : Browser() {
    override fun getUrlBarId() = URL_ID
    override fun getProgressBarId() = PROGRESS_ID
    override fun getTag() = TAG
    override fun getPackageName() = PACKAGE_NAME

    companion object {
        const val PACKAGE_NAME: String = "org.mozilla.focus"
        const val APP_NAME = "Firefox Focus"
        /**
         * Prefixed with PACKAGE_NAME by a string template, so each id reads "<package>:id/<name>".
         */
        private val URL_ID = arrayOf("$PACKAGE_NAME:id/mozac_browser_toolbar_url_view")
        @JvmField
        val ICON_RESID = R.drawable.firefox_focus_icon
        private const val TAG = "FirefoxFocus"
        private val PROGRESS_ID = arrayOf("$PACKAGE_NAME:id/mozac_browser_toolbar_progress")
    }
}
