/*
 * Supplies one browser's package name, log tag, URL view id and progress bar view id through the
 * Browser overrides.
 */
package com.lantavia.websecurity.accessibility

import com.lantavia.websecurity.R

class Puffin : Browser() {
    override fun getUrlBarId() = URL_ID
    override fun getProgressBarId() = PROGRESS_ID
    override fun getTag() = TAG
    override fun getPackageName() = PACKAGE_NAME

    companion object {
        const val PACKAGE_NAME: String = "com.cloudmosa.puffinFree"
        const val APP_NAME = "Puffin Web Browser"
        @JvmField
        val ICON_RESID = R.drawable.puffin
        /**
         * The only URL id here names a title text view, not a url or omnibar view.
         */
        private val URL_ID = arrayOf("$PACKAGE_NAME:id/webTitleTextView")
        private const val TAG = "Puffin"
        private val PROGRESS_ID = arrayOf("$PACKAGE_NAME:id/progressBar")
    }
}
