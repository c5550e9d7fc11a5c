// Stand-in for Flutter's method channel: it keeps each call the platform sends to Dart, and a caller
// plays Dart by handing a MethodCall and a Result to the handler set on the channel.
package io.flutter.plugin.common

import io.flutter.view.FlutterNativeView

/**
 * As a data class it compares by method and arguments, which Flutter's MethodCall does not, so the
 * tests' list comparisons depend on it.
 */
data class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(messenger: FlutterNativeView?, val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    /** What the platform has sent to Dart on this channel, oldest first. */
    val sentToDart = mutableListOf<MethodCall>()
    var handler: MethodCallHandler? = null
        private set

    /**
     * Puts itself in the engine's channels map under its name, which Flutter's MethodChannel does
     * not; the same name again replaces the earlier channel.
     */
    init {
        messenger?.channels?.put(name, this)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        this.handler = handler
    }

    /**
     * Only records the call, unlike Flutter's, which sends it to Dart.
     */
    fun invokeMethod(method: String, arguments: Any?) {
        sentToDart.add(MethodCall(method, arguments))
    }
}
