package com.brarorel.app.v1

import android.app.Notification
import android.content.Intent
import io.flutter.plugin.common.MethodCall
import io.flutter.view.FlutterMain
import io.flutter.view.FlutterNativeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask

@RunWith(RobolectricTestRunner::class)
class ProxyForegroundServiceTest {
    @Before
    fun setUp() {
        FlutterNativeView.started.clear()
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
    }

    private fun start(intent: Intent? = Intent()) =
        Robolectric.buildService(ProxyForegroundService::class.java, intent).create().startCommand(0, 1)

    @Test
    fun startRunsOneEngineInForegroundAndStartsProxyWhenDartIsReady() {
        val controller = start(Intent().putExtra("sessionKey", "key-1"))
        val engine = FlutterNativeView.started.single()
        assertEquals("service", engine.runArguments!!.entrypoint)
        assertEquals(FlutterMain.findAppBundlePath(), engine.runArguments!!.bundlePath)
        assertTrue(engine.pluginsRegistered)
        val service = shadowOf(controller.get())
        assertEquals(999, service.lastForegroundNotificationId)
        assertEquals("Brarorel", service.lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Proxy service is running", service.lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.mipmap.ic_launcher, service.lastForegroundNotification.smallIcon.resId)
        assertEquals(listOf<MethodCall>(), serviceChannel.sentToDart)

        assertEquals("success", fromDart("onFlutterReady"))
        assertEquals(listOf(MethodCall("startProxy", "key-1")), serviceChannel.sentToDart)
        assertNotNull(controller.get().sessionStartDate)
        controller.startCommand(0, 2)
        assertEquals(1, FlutterNativeView.started.size)
    }

    @Test
    fun restartWithNullIntentStartsNoProxy() {
        val controller = start(null)
        controller.get().onStartCommand(null, 0, 2)
        assertEquals("success", fromDart("onFlutterReady"))
        assertEquals(listOf<MethodCall>(), serviceChannel.sentToDart)
        assertNull(controller.get().sessionStartDate)
    }
}
