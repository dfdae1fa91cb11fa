/*
 * Reports the app's install referrer string to Dart over one Flutter method channel, picking the
 * source by the build flavor. registerWith installs the channel handler, which calls
 * getInstallReferrer. That method either answers at once with a stored or fixed organic referrer,
 * or hands off to the Play Install Referrer API, whose listener answers later. Stored values are
 * read from two SharedPreferences files in turn, and whatever the callback receives goes straight
 * to result.success, so a null reaches Dart as null.
 */
package com.brarator.barcode

import android.content.Context
import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Plugin to get Install Referrer from Play Store, Bazaar and Myket.
 */
class InstallReferrerPlugin {

    companion object {
        private const val TAG = "InstallReferrer"
        private const val CHANNEL = "barcode/install_referrer"
        /**
         * Fixed answers in URL query form: the bazaar one is used when no stored referrer is
         * found, and the myket one is always used.
         */
        private const val BAZAAR_ORGANIC_REFERRER = "utm_source=bazaar&utm_medium=organic"
        private const val MYKET_ORGANIC_REFERRER = "utm_source=myket&utm_medium=organic"

        /**
         * The Dart side must use the same CHANNEL string. The context passed here is captured by
         * the handler and reused on every later call.
         */
        fun registerWith(flutterEngine: FlutterEngine, context: Context) {
            val channel = MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                CHANNEL
            )

            channel.setMethodCallHandler { call, result ->
                when (call.method) {
                    "getInstallReferrer" -> {
                        // The reply is deferred: result.success runs whenever getInstallReferrer
                        // invokes the callback, which on the Play path happens only after the
                        // asynchronous service connection finishes.
                        getInstallReferrer(context) { referrer ->
                            result.success(referrer)
                        }
                    }
                    else -> result.notImplemented()
                }
            }

            Log.d(TAG, "InstallReferrerPlugin registered")
        }

        private fun getInstallReferrer(context: Context, callback: (String?) -> Unit) {
            // Pick the referrer source by the store flavor of the build
            // The flavor is lowercased, so the match ignores case in the build's flavor name.
            when (BuildConfig.FLAVOR.lowercase()) {
                "bazaar" -> {
                    try {
                        val referrer = getBazaarReferrer(context)
                        // An empty string counts as missing, so a blank stored value leads to the
                        // organic default instead of being sent.
                        if (!referrer.isNullOrEmpty()) {
                            Log.d(TAG, "Got Bazaar referrer: $referrer")
                            callback(referrer)
                            return
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Bazaar referrer error: ${e.message}")
                    }
                    Log.d(TAG, "No Bazaar campaign referrer; using Bazaar organic")
                    callback(BAZAAR_ORGANIC_REFERRER)
                    // Returning here means the Play Store lookup below is never reached for the
                    // bazaar flavor, even when nothing is stored.
                    return
                }
                "myket" -> {
                    Log.d(TAG, "Using Myket organic referrer")
                    // The myket flavor never reads storage or the Play API.
                    callback(MYKET_ORGANIC_REFERRER)
                    return
                }
                else -> {
                    // Other flavors: a stored Bazaar referrer takes precedence
                    try {
                        val referrer = getBazaarReferrer(context)
                        if (!referrer.isNullOrEmpty()) {
                            Log.d(TAG, "Got Bazaar referrer: $referrer")
                            callback(referrer)
                            return
                        }
                    } catch (e: Exception) {
                        // Errors are only logged; control then leaves the when and continues to
                        // the Play Store lookup.
                        Log.e(TAG, "Bazaar referrer error: ${e.message}")
                    }
                }
            }

            // Default/Play variant: Try Play Store
            try {
                // Only an exception thrown while starting the connection is caught here. Outcomes
                // reported through the listener are handled inside getPlayStoreReferrer, which
                // calls back by itself.
                getPlayStoreReferrer(context) { referrer ->
                    Log.d(TAG, "Got Play Store referrer: $referrer")
                    callback(referrer)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Play Store referrer error: ${e.message}")
                callback(null)
            }
        }

        /**
         * For Bazaar: referrer read from shared preferences
         */
        private fun getBazaarReferrer(context: Context): String? {
            // The bazaar_referrer file is read first, then install_referrer, both under the key
            // referrer. Only a null from the first file triggers the second lookup, so an empty
            // string stored there is returned as it is.
            val prefs = context.getSharedPreferences("bazaar_referrer", Context.MODE_PRIVATE)
            val referrer = prefs.getString("referrer", null)
            if (referrer == null) {
                // Fallback: Try generic install referrer shared prefs
                val installPrefs = context.getSharedPreferences("install_referrer", Context.MODE_PRIVATE)
                return installPrefs.getString("referrer", null)
            }
            return referrer
        }

        /**
         * For Play Store: Use Install Referrer API
         */
        private fun getPlayStoreReferrer(context: Context, callback: (String?) -> Unit) {
            val referrerClient = InstallReferrerClient.newBuilder(context).build()

            // startConnection returns at once, so this method ends before any answer exists; the
            // callback fires later from the listener.
            referrerClient.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    when (responseCode) {
                        InstallReferrerClient.InstallReferrerResponse.OK -> {
                            try {
                                // Reading installReferrer can throw, hence the try. The finally
                                // block ends the connection whether the read succeeds or fails.
                                val response = referrerClient.installReferrer
                                val referrer = response.installReferrer
                                // The install timestamp is logged but never passed to the
                                // callback.
                                val installBeginTime = response.installBeginTimestampSeconds

                                Log.d(TAG, "Play referrer: $referrer")
                                Log.d(TAG, "Install time: $installBeginTime")

                                callback(referrer)
                            } catch (e: Exception) {
                                Log.e(TAG, "Error getting referrer: ${e.message}")
                                callback(null)
                            } finally {
                                referrerClient.endConnection()
                            }
                        }
                        InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                            Log.d(TAG, "Install referrer not supported")
                            callback(null)
                            referrerClient.endConnection()
                        }
                        InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                            Log.d(TAG, "Install referrer service unavailable")
                            callback(null)
                            referrerClient.endConnection()
                        }
                        else -> {
                            // Any other response code, such as DEVELOPER_ERROR, is handled like
                            // the two cases above: null is reported and the connection is closed.
                            Log.d(TAG, "Install referrer unknown response: $responseCode")
                            callback(null)
                            referrerClient.endConnection()
                        }
                    }
                }

                override fun onInstallReferrerServiceDisconnected() {
                    // This only logs. It does not call the callback and does not reconnect.
                    Log.d(TAG, "Install referrer service disconnected")
                }
            })
        }
    }
}
