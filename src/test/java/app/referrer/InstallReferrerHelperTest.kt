package app.referrer

import android.os.Bundle
import app.core.common.data.Preferences
import com.android.installreferrer.api.ReferrerDetails
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class InstallReferrerHelperTest {
    private val preferences = Preferences(RuntimeEnvironment.getApplication())
    private var initializedCalls = 0

    /**
     * The fetcher answers at once, so each call completes synchronously, and one Preferences
     * carries over between calls.
     */
    private fun answer(details: ReferrerDetails?) =
        InstallReferrerHelper(preferences) { it(details) }.fetchReferrer { initializedCalls++ }

    private fun referrer(value: String) = ReferrerDetails(Bundle().apply { putString("install_referrer", value) })

    @Test
    fun referrerWithoutUtmSourceKeepsTheStoredSource() {
        answer(referrer("utm_source=ads&x=1"))
        // A referrer without utm_source still replaces installReferrer but keeps the source stored
        // earlier.
        answer(referrer("x=1&y=2"))
        assertEquals("ads", preferences.utmSource)
        assertEquals("x=1&y=2", preferences.installReferrer)
        // An empty utm_source value counts as absent and keeps "ads".
        answer(referrer("utm_source="))
        assertEquals("ads", preferences.utmSource)
        assertEquals("utm_source=", preferences.installReferrer)
        assertEquals(3, initializedCalls)
    }

    @Test
    fun emptyOrMissingReferrerLeavesBothUntouched() {
        answer(referrer("x=1&utm_source=mail"))
        // An empty referrer and a null answer change neither value. The callback still runs for
        // each, hence three calls.
        answer(referrer(""))
        answer(null)
        assertEquals("mail", preferences.utmSource)
        assertEquals("x=1&utm_source=mail", preferences.installReferrer)
        assertEquals(3, initializedCalls)
    }

    @Test
    fun isEmulatorBindsAndTighterThanOr() {
        ShadowBuild.setFingerprint("google/sdk_gphone64/generic:15")
        assertTrue(InstallReferrerHelper.isEmulator())
        ShadowBuild.setFingerprint("google/husky/husky:15/AP4A/1:user/release-keys")
        ShadowBuild.setModel("Pixel 8 Pro")
        ShadowBuild.setManufacturer("Google")
        ShadowBuild.setProduct("husky")
        ShadowBuild.setBrand("generic")
        ShadowBuild.setDevice("husky")
        assertFalse(InstallReferrerHelper.isEmulator())
        // With brand generic alone the result was false. A generic device as well makes it true,
        // so brand and device form one and-clause.
        ShadowBuild.setDevice("generic_x86")
        assertTrue(InstallReferrerHelper.isEmulator())
    }
}
