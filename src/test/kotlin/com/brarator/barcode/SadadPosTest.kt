/*
 * Drives the Sadad POS channel the way Dart does, and plays the POS app through Robolectric's
 * record of started activities and receiveResult.
 */
package com.brarator.barcode

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SadadPosTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val dart = activity.flutterEngine!!.dartExecutor.binaryMessenger

    private fun purchase(amount: Any?) =
        dart.call("com.brarator.barcode/sadad_pos", "purchase", mapOf("amount" to amount))

    @Test
    fun answersThePurchaseWithThePosResultOnly() {
        val reply = purchase(25000L)
        val pos = shadowOf(activity).nextStartedActivityForResult
        assertEquals(25000L, pos.intent.getLongExtra("amount", 0))

        // This result has another request code (7), so onActivityResult returns false for it and
        // the purchase must stay unanswered.
        activity.startActivityForResult(Intent("other"), 7)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_OK, null)
        assertFalse(reply.answered)

        shadowOf(activity).receiveResult(pos.intent, Activity.RESULT_OK, Intent().putExtra("rrn", "42"))
        // The reply holds resultCode plus every extra of the result intent under its own name.
        assertEquals(mapOf("resultCode" to Activity.RESULT_OK, "rrn" to "42"), reply.value)
    }

    @Test
    fun refusesBadAmountsAMissingPosAppAndNoActivity() {
        assertEquals("INVALID_ARGUMENTS", purchase(null).error)
        // Zero fails the positive-amount check, just as null does.
        assertEquals("INVALID_ARGUMENTS", purchase(0).error)
        // With checks on, starting an activity that nothing resolves throws
        // ActivityNotFoundException, and the POS package isn't installed here.
        shadowOf(activity.application).checkActivities(true)
        assertEquals("POS_NOT_INSTALLED", purchase(1000).error)
        // After destroy the activity is expected to be detached, so the plugin has none to start
        // from.
        controller.destroy()
        assertEquals("NO_ACTIVITY", purchase(1000).error)
    }
}
