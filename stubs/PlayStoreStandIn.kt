// Stand-in for the Play Store's install-referrer service (package com.android.vending), which these
// machines lack. It registers itself with Robolectric's package manager and answers the bind with
// the referrer that the run or test hands it.
package stubs

import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.robolectric.Shadows.shadowOf

object PlayStoreStandIn {
    private val service = ComponentName(
        "com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService"
    )

    fun register(application: Application, referrer: String) {
        val packageManager = shadowOf(application.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            packageName = service.packageName
            longVersionCode = 80837300
            applicationInfo = ApplicationInfo().apply { packageName = service.packageName }
        })
        packageManager.addServiceIfNotPresent(service)
        packageManager.addIntentFilterForService(
            service, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE")
        )
        shadowOf(application).setComponentNameAndServiceForBindService(service, object : IGetInstallReferrerService.Stub() {
            // This ignores the request and returns only install_referrer. Play also returns click
            // and install timestamps.
            override fun c(request: Bundle) = Bundle().apply { putString("install_referrer", referrer) }
        })
    }
}
