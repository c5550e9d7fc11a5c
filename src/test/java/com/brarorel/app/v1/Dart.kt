/*
 * Lets tests act as the Dart side of the service's service_channel, sending a call straight to the
 * handler the service set and reporting how it answered.
 */
package com.brarorel.app.v1

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterNativeView

/** The service_channel of the newest engine, through which the tests play the Dart side. */
val serviceChannel: MethodChannel
    get() = FlutterNativeView.started.last().channels.getValue("service_channel")

/** Calls [method] from Dart and tells how the service answered; [onSuccess] runs inside Result.success. */
fun fromDart(method: String, onSuccess: () -> Unit = {}): String {
    // The Result methods run synchronously inside onMethodCall, so answer is already set on
    // return; a handler that never answers leaves "no answer".
    var answer = "no answer"
    // The arguments are always null, and handler!! throws if the service set no handler on the
    // channel.
    serviceChannel.handler!!.onMethodCall(MethodCall(method, null), object : MethodChannel.Result {
        override fun success(result: Any?) { onSuccess(); answer = "success" }
        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode $errorMessage $errorDetails" }
        override fun notImplemented() { answer = "notImplemented" }
    })
    return answer
}
