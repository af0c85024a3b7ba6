package app.referrer

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails

/** Asks for the install referrer and hands it to onResult, or null when none can be had. */
fun interface ReferrerFetcher {
    operator fun invoke(onResult: (ReferrerDetails?) -> Unit)
}

/** Asks Google Play's install-referrer service through InstallReferrerClient. */
class InstallReferrerFetcher(private val context: Context) : ReferrerFetcher {
    override fun invoke(onResult: (ReferrerDetails?) -> Unit) {
        val client = InstallReferrerClient.newBuilder(context).build()
        client.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                // Only an OK setup reads the referrer. Every other response code reports null, the
                // same as having no referrer.
                val details = if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) client.installReferrer else null
                // The connection is ended before onResult runs, so it is closed even if the
                // callback throws.
                client.endConnection()
                onResult(details)
            }

            // A lost service connection also reports null, so callers cannot tell it from a
            // missing referrer.
            override fun onInstallReferrerServiceDisconnected() = onResult(null)
        })
    }
}
