/*
 * Runs ProxyForegroundService once under Robolectric through the same helpers as the tests and
 * prints each step instead of asserting it.
 */
package com.brarorel.app.v1

import android.app.Notification
import android.content.Intent
import io.flutter.view.FlutterNativeView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast

/**
 * The README's Run example, not a test: starts the service as Android does with -DsessionKey, plays
 * Dart's onFlutterReady, prints what reached Dart and the foreground notification, then stops it.
 */
@RunWith(RobolectricTestRunner::class)
class RunService {
    @Test
    fun run() {
        // Runs AsyncTask work inline, as the tests' setUp does, so the notification exists when
        // printed.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        // Without -DsessionKey, System.getProperty gives null and the intent carries a null
        // sessionKey.
        val intent = Intent().putExtra("sessionKey", System.getProperty("sessionKey"))
        val controller = Robolectric.buildService(ProxyForegroundService::class.java, intent).create().startCommand(0, 1)
        // The template reads the engine count before fromDart runs, so the count is taken before
        // Dart's ready call.
        println("engines: ${FlutterNativeView.started.size}, onFlutterReady answered: ${fromDart("onFlutterReady")}")
        println("sent to Dart: ${serviceChannel.sentToDart}")
        val service = shadowOf(controller.get())
        val notification = service.lastForegroundNotification
        println("foreground notification ${service.lastForegroundNotificationId}: " +
            "${notification.extras.getString(Notification.EXTRA_TITLE)} / ${notification.extras.getString(Notification.EXTRA_TEXT)}")
        // Runs onDestroy; the shadow taken above still belongs to the same service instance.
        controller.destroy()
        println("stopped: ${ShadowToast.getTextOfLatestToast()}, foreground removed: ${service.isForegroundStopped}")
    }
}
