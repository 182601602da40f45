package com.lantavia.websecurity.accessibility

import com.lantavia.websecurity.R

class Puffin : Browser() {
    override val urlBarId = URL_ID
    override val progressBarId = PROGRESS_ID
    override val tag = TAG
    override val packageName = PACKAGE_NAME

    companion object {
        /**
         * Package names are matched as exact, case-sensitive strings, so "puffinFree" must keep
         * its casing.
         */
        const val PACKAGE_NAME: String = "com.cloudmosa.puffinFree"
        const val APP_NAME = "Puffin Web Browser"
        @JvmField
        val ICON_RESID = R.drawable.puffin
        /**
         * The URL is read from a title text view rather than an edit field.
         */
        private val URL_ID = arrayOf("$PACKAGE_NAME:id/webTitleTextView")
        private const val TAG = "Puffin"
        private val PROGRESS_ID = arrayOf("$PACKAGE_NAME:id/progressBar")
    }
}
