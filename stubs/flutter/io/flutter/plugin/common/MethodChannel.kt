// Stand-in for the Flutter engine's method channels, which no registry serves. The messenger is an
// in-memory one at the level of method calls (no codec): the Dart side (the example, a test) calls
// a channel through it and reads the calls that Kotlin made to Dart.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.invoked += name to MethodCall(method, arguments)
    }
}

data class MethodCall(val method: String, val arguments: Any?) {
    /** The value under [key] when the arguments are a map, as Dart sends a map. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Each call that Kotlin made to Dart, with its channel, in order. */
    val invoked = mutableListOf<Pair<String, MethodCall>>()

    /** Calls [method] on [channel] as the Dart app does; the reply may come later. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = handlers[channel]
        if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    /** What Dart receives for one call: a value, an error code or notImplemented. */
    class Reply : MethodChannel.Result {
        var answered = false
        var value: Any? = null
        var error: String? = null
        var notImplemented = false

        override fun success(result: Any?) {
            answered = true
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            answered = true
            error = errorCode
        }

        override fun notImplemented() {
            answered = true
            notImplemented = true
        }

        override fun toString() = when {
            !answered -> "no reply yet"
            error != null -> "error $error"
            notImplemented -> "notImplemented"
            else -> "success $value"
        }
    }
}
