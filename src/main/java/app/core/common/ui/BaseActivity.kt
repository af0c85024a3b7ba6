package app.core.common.ui

import android.app.Activity
import android.os.Bundle
import app.core.common.data.Preferences
import app.referrer.InstallReferrerFetcher
import app.referrer.InstallReferrerHelper

/** The app's activity base: each start records the install referrer. */
open class BaseActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs on every onCreate, recreation included. The application context keeps the
        // client from holding the activity, and the empty callback ignores completion.
        InstallReferrerHelper(Preferences(this), InstallReferrerFetcher(applicationContext)).fetchReferrer {}
    }
}
