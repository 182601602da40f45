/*
 * Supplies the Browser overrides for one browser package: its log tag, package name and URL bar
 * view id, with an empty progress id list.
 */
package com.lantavia.websecurity.accessibility

import com.lantavia.websecurity.R

class Brave : Browser() {
    override fun getUrlBarId() = URL_ID
    override fun getProgressBarId() = PROGRESS_ID
    override fun getTag() = TAG
    override fun getPackageName() = PACKAGE_NAME
    /**
     * Returns false, which matches the empty PROGRESS_ID array below.
     */
    override fun canDetectLoading(): Boolean{
        return false
    }

    companion object {
        const val PACKAGE_NAME: String = "com.brave.browser"
        const val APP_NAME = "Brave"
        @JvmField
        val ICON_RESID = R.drawable.brave_logo
        private val URL_ID = arrayOf("$PACKAGE_NAME:id/url_bar")
        private const val TAG = "Brave"
        private val PROGRESS_ID: Array<String> = arrayOf()
    }
}
