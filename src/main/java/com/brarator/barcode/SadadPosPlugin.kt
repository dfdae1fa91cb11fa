package com.brarator.barcode

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Payment on the Sadad POS terminal: the Sadad POS payment app is started for a result, and the
 * reply goes to Dart when MainActivity forwards that result.
 *
 * Channel contract: `purchase(amount)` (rials, a whole number) `→ Map` of `resultCode` and each
 * extra of the result intent under its own name.
 */
class SadadPosPlugin private constructor() {

    private var activity: Activity? = null
    private var pending: MethodChannel.Result? = null

    fun attachActivity(activity: Activity?) {
        this.activity = activity
    }

    private fun purchase(call: MethodCall, result: MethodChannel.Result) {
        val amount = call.argument<Number>("amount")?.toLong()
        if (amount == null || amount <= 0) {
            result.error("INVALID_ARGUMENTS", "amount must be a positive number of rials", null)
            return
        }
        val host = activity
        if (host == null) {
            result.error("NO_ACTIVITY", "no activity to start the POS app from", null)
            return
        }
        val intent = Intent(POS_ACTION).setPackage(POS_PACKAGE).putExtra(EXTRA_AMOUNT, amount)
        try {
            host.startActivityForResult(intent, REQUEST_CODE)
            pending = result
        } catch (e: ActivityNotFoundException) {
            result.error("POS_NOT_INSTALLED", "the Sadad POS app is not installed", null)
        }
    }

    /** Answers the pending purchase; false for a result that is not the POS app's. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_CODE) return false
        val reply = mutableMapOf<String, Any?>("resultCode" to resultCode)
        val extras = data?.extras
        @Suppress("DEPRECATION")
        extras?.keySet()?.forEach { reply[it] = extras.get(it) }
        pending?.success(reply)
        pending = null
        return true
    }

    companion object {
        private const val CHANNEL = "com.brarator.barcode/sadad_pos"
        private const val REQUEST_CODE = 0x5AD

        // The Sadad POS payment app's purchase intent (not yet checked against a terminal).
        private const val POS_PACKAGE = "ir.sadad.pos"
        private const val POS_ACTION = "ir.sadad.pos.PURCHASE"
        private const val EXTRA_AMOUNT = "amount"

        /**
         * Registered with the application context; the activity that starts the POS app is
         * attached separately.
         */
        fun registerWith(flutterEngine: FlutterEngine, @Suppress("UNUSED_PARAMETER") context: Context): SadadPosPlugin {
            val plugin = SadadPosPlugin()
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
                .setMethodCallHandler { call, result ->
                    when (call.method) {
                        "purchase" -> plugin.purchase(call, result)
                        else -> result.notImplemented()
                    }
                }
            return plugin
        }
    }
}
