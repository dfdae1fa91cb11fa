/*
 * Calls sharePdfToPackage through the Dart-side messenger, then checks the cached file, the
 * started ACTION_SEND intent and the content URI it carries.
 */
package com.brarator.barcode

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareFileTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = activity.flutterEngine!!.dartExecutor.binaryMessenger

    init {
        // Starting an activity that no installed component resolves now fails, so a package
        // without a share activity counts as absent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
    }

    private fun share(fileName: String, packageName: String) = dart.call(
        "com.brarator.barcode/share_file", "sharePdfToPackage",
        mapOf("bytes" to byteArrayOf(1, 2, 3), "fileName" to fileName, "packageName" to packageName, "text" to "hi"),
    )

    @Test
    fun sharesTheSafelyNamedFileWithThePackage() {
        // The share answers true once installShareTarget has installed an activity that takes the
        // PDF.
        assertEquals(true, share("my report/1.pdf", installShareTarget("com.example.reader")).value)

        // In the name, the space and the slash become underscores, and a targeted- prefix is added
        // under cache/share_plus.
        val file = File(activity.cacheDir, "share_plus/targeted-my_report_1.pdf")
        assertArrayEquals(byteArrayOf(1, 2, 3), file.readBytes())
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("com.example.reader", sent.`package`)
        assertEquals("hi", sent.getStringExtra(Intent.EXTRA_TEXT))
        val uri = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.brarator.barcode.flutter.share_provider", uri.authority)
        // The URI must open through the app's provider and give back the written bytes.
        assertArrayEquals(byteArrayOf(1, 2, 3), activity.contentResolver.openInputStream(uri)!!.readBytes())
    }

    @Test
    fun answersIncompleteArgumentsAndMissingTargets() {
        // A blank file name is an argument error, while a package that is not installed answers
        // false instead of an error.
        assertEquals("INVALID_ARGUMENTS", share(" ", "com.example.reader").error)
        assertEquals(false, share("a.pdf", "com.example.absent").value)
        // Any method other than sharePdfToPackage answers notImplemented.
        assertTrue(dart.call("com.brarator.barcode/share_file", "shareText").notImplemented)
    }
}
