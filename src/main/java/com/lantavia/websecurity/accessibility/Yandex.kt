/*
 * Supplies one browser's package name, log tag, three URL view ids and a progress bar view id
 * through the Browser overrides.
 */
package com.lantavia.websecurity.accessibility

import com.lantavia.websecurity.R

class Yandex : Browser() {
    override fun getUrlBarId() = URL_ID
    override fun getProgressBarId() = PROGRESS_ID
    override fun getTag() = TAG
    override fun getPackageName() = PACKAGE_NAME
    companion object {
        const val PACKAGE_NAME: String = "com.yandex.browser"
        const val APP_NAME = "Yandex Browser"
        @JvmField
        val ICON_RESID = R.drawable.yandex_icon
        /**
         * Three candidate ids: the omnibar itself, then its address title text and view entries.
         */
        private val URL_ID = arrayOf("$PACKAGE_NAME:id/bro_omnibar",
                "$PACKAGE_NAME:id/bro_omnibar_address_title_text",
                "$PACKAGE_NAME:id/bro_omnibar_address_title_view")
        private const val TAG = "Yandex"
        private val PROGRESS_ID = arrayOf("$PACKAGE_NAME:id/bro_common_omnibox_progress")
    }
}
