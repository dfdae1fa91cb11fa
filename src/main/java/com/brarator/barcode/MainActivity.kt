/*
 * Sets up the Flutter activity. It registers the generated plugins and three local plugin objects,
 * then adds a channel that writes a PDF from Dart into the cache and sends it to one chosen app.
 * The SadadPosPlugin instance is kept in a field so that activity results and destruction can be
 * passed on to it: it is attached in configureFlutterEngine, gets results in onActivityResult and
 * receives null in onDestroy.
 */
package com.brarator.barcode

import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.core.content.FileProvider
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.File

class MainActivity: FlutterFragmentActivity() {
    /**
     * This stays null until configureFlutterEngine runs, and the ?. calls below do nothing while
     * it is null.
     */
    private var sadadPos: SadadPosPlugin? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        // Register Sadad POS Plugin
        val sadadPluginInstance = SadadPosPlugin.registerWith(flutterEngine, applicationContext)
        sadadPluginInstance.attachActivity(this)
        sadadPos = sadadPluginInstance

        InstallReferrerPlugin.registerWith(flutterEngine, applicationContext)
        SmsRetrieverPlugin.registerWith(flutterEngine, applicationContext)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.brarator.barcode/share_file")
            .setMethodCallHandler { call, result ->
                if (call.method != "sharePdfToPackage") {
                    result.notImplemented()
                    return@setMethodCallHandler
                }

                val bytes = call.argument<ByteArray>("bytes")
                val fileName = call.argument<String>("fileName")
                val text = call.argument<String>("text")
                val packageName = call.argument<String>("packageName")
                // bytes, fileName and packageName are required. text is optional and only added
                // when it is not blank.
                if (bytes == null || fileName.isNullOrBlank() || packageName.isNullOrBlank()) {
                    result.error("INVALID_ARGUMENTS", "PDF share arguments are incomplete", null)
                    return@setMethodCallHandler
                }

                try {
                    val outputDir = File(cacheDir, "share_plus").apply { mkdirs() }
                    // Every character outside letters, digits, dot, underscore and hyphen becomes
                    // an underscore, so "my report (1).pdf" becomes "my_report__1_.pdf".
                    val safeName = fileName.replace(Regex("[^A-Za-z0-9._-]"), "_")
                    // The directory and prefix are fixed, so sharing the same name again
                    // overwrites the earlier file.
                    val outputFile = File(outputDir, "targeted-$safeName")
                    outputFile.writeBytes(bytes)
                    // The authority must match a FileProvider declared for the app; otherwise
                    // getUriForFile throws, and the generic catch below reports false.
                    val contentUri = FileProvider.getUriForFile(
                        this,
                        "${applicationContext.packageName}.flutter.share_provider",
                        outputFile,
                    )
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "application/pdf"
                        setPackage(packageName)
                        putExtra(Intent.EXTRA_STREAM, contentUri)
                        if (!text.isNullOrBlank()) {
                            putExtra(Intent.EXTRA_TEXT, text)
                        }
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    // The read permission is granted directly to the target package as well as
                    // through the intent flag.
                    grantUriPermission(
                        packageName,
                        contentUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    )
                    startActivity(shareIntent)
                    result.success(true)
                } catch (e: ActivityNotFoundException) {
                    // Failures reach Dart as success(false), not as an error, so the Dart side
                    // only ever sees a boolean here.
                    result.success(false)
                } catch (e: Exception) {
                    result.success(false)
                }
            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forward activity results to Sadad POS Plugin
        if (sadadPos?.onActivityResult(requestCode, resultCode, data) == true) {
            // When the plugin returns true, the result counts as handled and the superclass is not
            // called.
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // This hands null to attachActivity, the counterpart of the attachActivity(this) call in
        // configureFlutterEngine, before the activity goes away.
        sadadPos?.attachActivity(null)
        super.onDestroy()
    }
}
