// Stand-in for the registrant that Flutter generates: the app has no plugins to add here, so it
// only marks the engine's registry as registered.
package io.flutter.plugins

import io.flutter.view.FlutterNativeView

object GeneratedPluginRegistrant {
    /**
     * Takes the engine itself, not a PluginRegistry as Flutter's generated registrant does.
     */
    fun registerWith(registry: FlutterNativeView?) {
        registry?.pluginsRegistered = true
    }
}
