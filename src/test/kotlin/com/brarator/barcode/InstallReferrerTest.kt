package com.brarator.barcode

import android.content.Context
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PlayStore

/** What the built flavor (BuildConfig.FLAVOR) answers; .ci/run builds each flavor. */
@RunWith(RobolectricTestRunner::class)
class InstallReferrerTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * commit() writes synchronously, so the next referrer() call already sees the value.
     */
    private fun store(file: String, referrer: String) = activity
        .getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString("referrer", referrer).commit()

    private fun referrer(): Any? {
        val reply = activity.flutterEngine!!.dartExecutor.binaryMessenger
            .call("barcode/install_referrer", "getInstallReferrer")
        // The answer can arrive through posted work, so the main looper is idled before answered
        // is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(reply.answered)
        return reply.value
    }

    /**
     * bazaar defaults to play's value; myket always expects its fixed organic referrer, whatever
     * is stored.
     */
    private fun expected(play: String?, bazaar: String? = play) = when (BuildConfig.FLAVOR) {
        "bazaar" -> bazaar
        "myket" -> "utm_source=myket&utm_medium=organic"
        else -> play
    }

    @Test
    fun storedReferrersComeFirst() {
        assertEquals(expected(null, "utm_source=bazaar&utm_medium=organic"), referrer())
        store("install_referrer", "utm_source=install")
        assertEquals(expected("utm_source=install"), referrer())
        store("bazaar_referrer", "utm_source=campaign")
        // bazaar_referrer wins over the install_referrer stored just before it.
        assertEquals(expected("utm_source=campaign"), referrer())
    }

    @Test
    fun thePlayStoreAnswersWhenNoneIsStored() {
        PlayStore.install("utm_source=play")
        // An empty bazaar_referrer counts as none, so play falls through to the Play Store.
        store("bazaar_referrer", "")
        assertEquals(expected("utm_source=play", "utm_source=bazaar&utm_medium=organic"), referrer())
    }
}
