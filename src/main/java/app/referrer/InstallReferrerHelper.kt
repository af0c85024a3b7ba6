/*
 * Asks a referrer source for install data and, for a non-empty referrer string, stores its
 * utm_source value and the raw string in preferences before calling the caller back. A separate
 * check tests build properties for emulator markers.
 */
package app.referrer

import android.os.Build
import app.core.common.data.Preferences
import java.util.Locale

class InstallReferrerHelper(
    private val preferences: Preferences,
    private val referrerProvider: ReferrerFetcher
) {
    companion object {
        /**
         * && binds tighter than ||, so the brand and device test counts only when both start with
         * generic; DEVICE is compared without lowercasing.
         */
        fun isEmulator() = (Build.FINGERPRINT.lowercase(Locale.getDefault()).contains("generic")
                || Build.FINGERPRINT.lowercase(Locale.getDefault()).startsWith("unknown")
                || Build.MODEL.lowercase(Locale.getDefault()).contains("google_sdk")
                || Build.MODEL.lowercase(Locale.getDefault()).contains("emulator")
                || Build.MODEL.lowercase(Locale.getDefault()).contains("android sdk built for x86")
                || Build.MANUFACTURER.lowercase(Locale.getDefault()).contains("genymotion")
                || Build.BRAND.lowercase(Locale.getDefault()).startsWith("generic") && Build.DEVICE.startsWith("generic")
                || "google_sdk" == Build.PRODUCT.lowercase(Locale.getDefault()))
    }

    /**
     * initialized runs whenever the fetcher calls back, whether or not a usable referrer arrived.
     */
    fun fetchReferrer(initialized: () -> Unit) {

        referrerProvider { installReferrer ->
            installReferrer?.installReferrer?.takeIf {
                it.isNotEmpty()
            }?.also {
                // Parsing falls back to the current utmSource, so a referrer without one keeps the
                // stored value.
                preferences.utmSource = parseUtmSource(it)
                preferences.installReferrer = it
            }
            initialized()
        }

    }

    /**
     * Returns the value of the first utm_source pair, e.g. utm_source=abc&utm_medium=x gives abc;
     * a missing pair, an empty value such as utm_source= or an exception keeps the stored value.
     */
    private fun parseUtmSource(referrer: String): String? {
        val prev = preferences.utmSource
        try {
            if (referrer.isNotEmpty() && referrer.contains("=")) {
                val split: List<String> = referrer.split("&".toRegex()).dropLastWhile { it.isEmpty() }

                for (str in split) {
                    val arr: List<String> = str.split("=".toRegex()).dropLastWhile { it.isEmpty() }

                    if (arr.size > 1 && arr[0] == "utm_source") {
                        return arr[1]
                    }
                }

                return prev
            } else {
                return prev
            }
        } catch (exc: Exception) {
            return prev
        }
    }
}
