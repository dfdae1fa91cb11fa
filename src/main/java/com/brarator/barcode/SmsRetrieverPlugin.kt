/*
 * Connects a Flutter method channel to the SMS Retriever API. A Dart "start" call first registers
 * a one-shot broadcast receiver and then asks Play Services to begin listening, replying true or
 * false. The receiver passes a nonblank message or a timeout back over the same channel and then
 * unregisters itself. The `receiver` field is the state shared by start, stop and the callback, so
 * at most one receiver is registered at a time. registerWith must run first, because it creates
 * the plugin and sets its channel.
 */
package com.brarator.barcode

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Automatic confirmation-SMS capture (Android only) through the SMS Retriever
 * API (`play-services-auth`).
 *
 * Channel contract: `start() → Boolean` (armed or not), `stop()`. Delivered to
 * Dart: `onMessage(String full)` and `onTimeout()` (the retrieval window
 * closed without a matching SMS).
 */
class SmsRetrieverPlugin private constructor(private val context: Context) {

    /**
     * Null until registerWith assigns it; the invokeMethod calls use ?. so events that arrive
     * before then are dropped.
     */
    private var channel: MethodChannel? = null
    /**
     * The listener that is registered now, or null; stop reads it to decide whether there is
     * anything to unregister.
     */
    private var receiver: BroadcastReceiver? = null

    private fun start(result: MethodChannel.Result) {
        stop() // never stack receivers
        val listener = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                if (intent?.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
                val extras = intent.extras ?: return
                // A missing or non-Status extra returns without calling stop, so the receiver
                // stays registered.
                val status = statusOf(extras) ?: return
                when (status.statusCode) {
                    CommonStatusCodes.SUCCESS -> {
                        val text = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE)
                        // On SUCCESS a missing or blank message sends nothing to Dart, but the
                        // code still reaches stop below.
                        if (!text.isNullOrBlank()) channel?.invokeMethod("onMessage", text)
                    }
                    CommonStatusCodes.TIMEOUT -> channel?.invokeMethod("onTimeout", null)
                    else -> {} // other statuses are ignored
                }
                // This runs for every status code, so catching another SMS needs a new start call.
                stop() // one-shot
            }
        }
        try {
            // Exported is required: the broadcast comes from Play Services.
            // The send permission restricts who may deliver it.
            ContextCompat.registerReceiver(
                context,
                listener,
                IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                SmsRetriever.SEND_PERMISSION,
                null,
                ContextCompat.RECEIVER_EXPORTED
            )
            // Assigned only after registration succeeds, so a failed registration leaves stop
            // nothing to undo.
            receiver = listener
        } catch (e: Exception) {
            Log.w(TAG, "could not register the SMS receiver: ${e.message}")
            result.success(false)
            return
        }
        // The receiver is registered before the retriever starts, so no result broadcast can
        // arrive with no listener in place.
        SmsRetriever.getClient(context).startSmsRetriever()
            .addOnSuccessListener { result.success(true) }
            .addOnFailureListener {
                Log.w(TAG, "startSmsRetriever failed: ${it.message}")
                // Removes the receiver so it is not left waiting for a broadcast that will not
                // come.
                stop()
                result.success(false)
            }
    }

    private fun stop() {
        val listener = receiver ?: return
        // Cleared before unregistering, so the field is already null if unregisterReceiver throws.
        receiver = null
        try {
            context.unregisterReceiver(listener)
        } catch (_: IllegalArgumentException) {
            // Already unregistered — fine.
        }
    }

    /**
     * From API 33 the typed getParcelable is used, and older versions use an untyped get with a
     * cast; both give null for a missing or non-Status value.
     */
    private fun statusOf(extras: Bundle): Status? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            extras.getParcelable(SmsRetriever.EXTRA_STATUS, Status::class.java)
        } else {
            @Suppress("DEPRECATION")
            extras.get(SmsRetriever.EXTRA_STATUS) as? Status
        }

    companion object {
        private const val CHANNEL = "com.brarator.barcode/sms_retriever"
        private const val TAG = "SmsRetriever"

        fun registerWith(flutterEngine: FlutterEngine, context: Context) {
            // The application context outlives any single activity, so the receiver is not bound
            // to one activity.
            val plugin = SmsRetrieverPlugin(context.applicationContext)
            val methodChannel =
                MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            plugin.channel = methodChannel
            methodChannel.setMethodCallHandler { call, result ->
                when (call.method) {
                    "start" -> plugin.start(result)
                    "stop" -> {
                        plugin.stop()
                        // Replies true even when no receiver was registered.
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }
}
