package com.brarator.barcode

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PlayStore

/**
 * The start: Robolectric starts MainActivity as Android does. This plays the Dart app and the other
 * apps (the share target, the Sadad POS app, the Play Store, Play services) and prints what each
 * job answers.
 */
@RunWith(RobolectricTestRunner::class)
class BarcodeAppExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine!!.dartExecutor.binaryMessenger

        // Share a PDF to one app, installed here to take it.
        val reader = installShareTarget("com.example.pdfreader")
        val pdf = "%PDF-1.4 receipt".toByteArray()
        val shared = dart.call(
            "com.brarator.barcode/share_file", "sharePdfToPackage",
            mapOf("bytes" to pdf, "fileName" to "receipt 12.pdf", "packageName" to reader, "text" to "Your receipt"),
        )
        println("sharePdfToPackage: $shared")
        val sent = shadowOf(activity).nextStartedActivity
        println("started: $sent ${sent.extras}")
        val uri = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val read = activity.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) }
        println("read back through $uri: $read")

        // Pay on the Sadad POS terminal; the POS app answers as it would.
        val paid = dart.call("com.brarator.barcode/sadad_pos", "purchase", mapOf("amount" to 150000))
        val pos = shadowOf(activity).nextStartedActivityForResult
        println("started for result: ${pos.intent} ${pos.intent.extras}")
        val answer = Intent().putExtra("status", "approved").putExtra("rrn", "123456789012")
        shadowOf(activity).receiveResult(pos.intent, Activity.RESULT_OK, answer)
        println("purchase: $paid")

        // The install referrer; on the play flavor the Play Store stand-in answers.
        PlayStore.install("utm_source=newsletter&utm_campaign=winter")
        val referrer = dart.call("barcode/install_referrer", "getInstallReferrer")
        shadowOf(Looper.getMainLooper()).idle()
        println("getInstallReferrer (${BuildConfig.FLAVOR}): $referrer")

        // Confirmation-SMS capture; the SMS arrives as Play services broadcasts it.
        val armed = dart.call("com.brarator.barcode/sms_retriever", "start")
        shadowOf(Looper.getMainLooper()).idle()
        println("start: $armed")
        shadowOf(activity.application).grantPermissions(SmsRetriever.SEND_PERMISSION)
        val sms = Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your barcode code is 482913")
        activity.sendBroadcast(sms)
        shadowOf(Looper.getMainLooper()).idle()
        println("to Dart: ${dart.invoked}")
    }
}

/** Installs [packageName] with an activity that takes ACTION_SEND of a PDF, as a share target. */
fun installShareTarget(packageName: String): String {
    val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    val activity = ComponentName(packageName, "$packageName.ShareActivity")
    packages.addActivityIfNotPresent(activity)
    packages.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_SEND, "application/pdf").apply {
        addCategory(Intent.CATEGORY_DEFAULT)
    })
    return packageName
}
