/*
 * Supplies one browser's package name, log tag, URL bar, progress bar and delete button view ids
 * through the Browser overrides.
 */
package com.lantavia.websecurity.accessibility

import com.lantavia.websecurity.R

class HuaweiBrowser : Browser() {
    override fun getUrlBarId() = URL_ID
    override fun getProgressBarId() = PROGRESS_ID
    override fun getTag() = TAG
    override fun getPackageName() = PACKAGE_NAME
    /**
     * Of the browsers here, only this one overrides getDeleteButtonId; the others keep the Browser
     * default.
     */
    override fun getDeleteButtonId() = DELETE_BUTTON

    companion object {
        const val PACKAGE_NAME: String = "com.huawei.browser"
        const val APP_NAME = "Huawei Browser"
        @JvmField
        val ICON_RESID = R.drawable.huawei_logo
        private val URL_ID = arrayOf("$PACKAGE_NAME:id/url_bar")
        private val DELETE_BUTTON = arrayOf("$PACKAGE_NAME:id/delete_button")
        private const val TAG = "HuaweiBrowser"
        private val PROGRESS_ID = arrayOf("$PACKAGE_NAME:id/location_bar_progress_bar")
    }
}
