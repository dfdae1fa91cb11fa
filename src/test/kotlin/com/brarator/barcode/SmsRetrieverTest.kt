/*
 * Tests the SMS-capture channel: start arms it, and broadcasts shaped like Play services'
 * SMS_RETRIEVED_ACTION decide what reaches Dart as onMessage or onTimeout. The shadow client
 * completes start at once, and each step idles the main looper so that posted work has run before
 * results are read.
 */
package com.brarator.barcode

import android.content.Intent
import android.os.Looper
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes.SUCCESS
import com.google.android.gms.common.api.CommonStatusCodes.TIMEOUT
import com.google.android.gms.common.api.Status
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsRetrieverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dart = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .flutterEngine!!.dartExecutor.binaryMessenger

    init {
        // The app sends these broadcasts itself, and granting SEND_PERMISSION lets them through to
        // a receiver that requires it.
        shadowOf(app).grantPermissions(SmsRetriever.SEND_PERMISSION)
    }

    private fun call(method: String): Any? {
        val reply = dart.call("com.brarator.barcode/sms_retriever", method)
        shadowOf(Looper.getMainLooper()).idle()
        return reply.value
    }

    /** Play services' broadcast; returns the calls that reached Dart. */
    private fun deliver(status: Int?, text: String?): List<MethodCall> {
        // The list is cleared first so that each delivery returns only the calls it caused,
        // without their channel names.
        dart.invoked.clear()
        val sms = Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text)
        // A null status leaves EXTRA_STATUS out, to test a broadcast without one.
        if (status != null) sms.putExtra(SmsRetriever.EXTRA_STATUS, Status(status))
        app.sendBroadcast(sms)
        shadowOf(Looper.getMainLooper()).idle()
        return dart.invoked.map { it.second }
    }

    @Test
    fun aMessageReachesDartOnceThenTheCaptureEnds() {
        assertEquals(true, call("start"))
        assertEquals(listOf(MethodCall("onMessage", "code 1234")), deliver(SUCCESS, "code 1234"))
        // A second message gets no call, so the capture ends after one delivery.
        assertEquals(emptyList<MethodCall>(), deliver(SUCCESS, "code 5678"))
    }

    @Test
    fun otherBroadcastsKeepOrEndTheCapture() {
        call("start")
        // A broadcast without a status is ignored but leaves the capture armed, since the timeout
        // that follows still reaches Dart.
        assertEquals(emptyList<MethodCall>(), deliver(null, "no status"))
        assertEquals(listOf(MethodCall("onTimeout", null)), deliver(TIMEOUT, null))
        call("start")
        // A blank message sends nothing but ends the capture, because the next real message is
        // dropped too.
        assertEquals(emptyList<MethodCall>(), deliver(SUCCESS, " "))
        assertEquals(emptyList<MethodCall>(), deliver(SUCCESS, "code 1234"))
    }

    @Test
    fun stopEndsTheCapture() {
        call("start")
        assertEquals(true, call("stop"))
        assertEquals(emptyList<MethodCall>(), deliver(SUCCESS, "code 1234"))
    }
}
