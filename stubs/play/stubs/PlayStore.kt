// Stand-in for the Play Store, which isn't here: it installs com.android.vending in Robolectric's
// package manager with the install-referrer service, bound to a binder that answers with the
// referrer it was given. The real installreferrer library talks to it unchanged.
package stubs

import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object PlayStore {
    fun install(referrer: String) {
        val app = RuntimeEnvironment.getApplication()
        val service = ComponentName(
            "com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService",
        )
        val packages = shadowOf(app.packageManager)
        packages.installPackage(PackageInfo().apply {
            packageName = service.packageName
            longVersionCode = 80837300
        })
        packages.addServiceIfNotPresent(service)
        packages.addIntentFilterForService(
            service,
            IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"),
        )
        shadowOf(app).setComponentNameAndServiceForBindService(service, object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle) = Bundle().apply {
                putString("install_referrer", referrer)
                putLong("install_begin_timestamp_seconds", System.currentTimeMillis() / 1000)
            }
        })
    }
}
