// Stand-in for the Flutter engine (FlutterMain, FlutterNativeView, FlutterRunArguments): it runs no
// Dart. It keeps the engines started, what each was asked to run and the channels made on it, so a
// caller can play the Dart side through io.flutter.plugin.common.MethodChannel.
package io.flutter.view

import android.content.Context
import io.flutter.plugin.common.MethodChannel

object FlutterMain {
    /**
     * Does nothing here; Flutter's loads and initializes the engine's native code.
     */
    fun ensureInitializationComplete(context: Context, args: Array<String>?) {}

    fun findAppBundlePath(): String = "flutter_assets"
}

class FlutterRunArguments {
    var bundlePath: String? = null
    var entrypoint: String? = null
}

/**
 * Context and isBackgroundView are ignored and no native engine is attached; construction only
 * adds the view to started.
 */
class FlutterNativeView(context: Context, isBackgroundView: Boolean) {
    companion object {
        /** Every engine made, oldest first. */
        val started = mutableListOf<FlutterNativeView>()
    }

    val channels = mutableMapOf<String, MethodChannel>()
    var pluginsRegistered = false
    var runArguments: FlutterRunArguments? = null
    var isDestroyed = false

    /**
     * Returns the view itself, where Flutter's returns a separate plugin registry.
     */
    val pluginRegistry: FlutterNativeView
        get() = this

    init {
        started.add(this)
    }

    fun runFromBundle(args: FlutterRunArguments) {
        runArguments = args
    }

    /**
     * Only sets the flag; Flutter's detaches and releases the native engine.
     */
    fun destroy() {
        isDestroyed = true
    }
}
