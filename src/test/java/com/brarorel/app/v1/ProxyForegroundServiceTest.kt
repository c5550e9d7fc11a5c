/*
 * Checks ProxyForegroundService under Robolectric, with FlutterNativeView.started and each
 * channel's sentToDart showing what the service did. Each test starts or binds the service, plays
 * Dart through fromDart, and then asserts on the engine, the notifications, toasts and calls sent
 * to Dart. setUp must run first so that serviceChannel and started.single() see only this test's
 * engine, and so that AsyncTask work has finished before the asserts. The tests pin down one
 * engine per service, startProxy only after onFlutterReady, the bound-client API, the answers to
 * Dart callbacks, shutdown, and the notification posted on its own.
 */
package com.brarorel.app.v1

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import io.flutter.plugin.common.MethodCall
import io.flutter.view.FlutterMain
import io.flutter.view.FlutterNativeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProxyForegroundServiceTest {
    @Before
    fun setUp() {
        // started lives in a companion object and outlives each test, so earlier engines would
        // otherwise be counted here.
        FlutterNativeView.started.clear()
        // Runs AsyncTask work on the calling thread, so execute() has finished before the next
        // assert.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
    }

    /**
     * Creates the service and delivers one start command with startId 1; the default Intent
     * carries no sessionKey.
     */
    private fun start(intent: Intent = Intent()) =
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
        // Nothing may reach Dart before Dart reports it is ready; key-1 must wait for
        // onFlutterReady.
        assertEquals(listOf<MethodCall>(), serviceChannel.sentToDart)

        assertEquals("success", fromDart("onFlutterReady"))
        assertEquals(listOf(MethodCall("startProxy", "key-1")), serviceChannel.sentToDart)
        assertNotNull(controller.get().sessionStartDate)
        // A second start command, startId 2, must not start another engine.
        controller.startCommand(0, 2)
        assertEquals(1, FlutterNativeView.started.size)
    }

    @Test
    fun restartWithNullIntentStartsNoProxy() {
        val controller = start()
        // A null intent, as Android passes on a sticky restart, carries no key, so onFlutterReady
        // must send nothing and leave sessionStartDate null.
        controller.get().onStartCommand(null, 0, 2)
        assertEquals("success", fromDart("onFlutterReady"))
        assertEquals(listOf<MethodCall>(), serviceChannel.sentToDart)
        assertNull(controller.get().sessionStartDate)
    }

    @Test
    fun boundClientControlsTheProxy() {
        // No start command is sent, yet serviceChannel below finds an engine, so the test relies
        // on create() having made it.
        val controller = Robolectric.buildService(ProxyForegroundService::class.java).create()
        val service = (controller.get().onBind(Intent()) as ProxyForegroundService.MyLocalBinder).getService()
        assertSame(controller.get(), service)
        // Before onFlutterReady the key is dropped: no sessionStartDate, and the last check shows
        // it never reached Dart.
        service._startProxy("dropped")
        assertNull(service.sessionStartDate)
        fromDart("onFlutterReady")
        service._startProxy("key-2")
        assertNotNull(service.sessionStartDate)
        service.setAuthSuccess(true)
        assertTrue(service.isAuthSuccess)
        // stopProxy must send stopProxy with null arguments and clear sessionStartDate.
        service.stopProxy()
        assertNull(service.sessionStartDate)
        assertEquals(listOf(MethodCall("startProxy", "key-2"), MethodCall("stopProxy", null)), serviceChannel.sentToDart)
    }

    @Test
    fun dartCallbacksAreAnswered() {
        val service = start().get()
        // These callbacks need only answer success; the message argument names the method that
        // failed.
        for (method in listOf("onFlutterReady", "onProxyError", "onProxyConnected", "onProxyFailedToConnect", "onProxyStopped")) {
            assertEquals(method, "success", fromDart(method))
        }
        assertEquals("success", fromDart("onProxyRunning"))
        assertEquals("Brarorel: proxy service is running", ShadowToast.getTextOfLatestToast())
        assertEquals("success", fromDart("onProxyAuthSuccess"))
        assertTrue(service.isAuthSuccess)
        assertEquals("success", fromDart("onProxyAuthFailed"))
        assertFalse(service.isAuthSuccess)
        assertEquals("notImplemented", fromDart("onUnknown"))
        // Throwing inside success must come back as error with a null code and details, which
        // fromDart renders as "error null lost null".
        assertEquals("error null lost null", fromDart("onProxyStopped") { throw IllegalStateException("lost") })
    }

    @Test
    fun stopDestroysEngineAndLeavesForeground() {
        val controller = start(Intent().putExtra("sessionKey", "key-4"))
        fromDart("onFlutterReady")
        // Keeps this engine's channel, because the later start() adds an engine and serviceChannel
        // would then point at the newest one.
        val channel = serviceChannel
        controller.destroy()
        assertEquals("Brarorel: proxy service stopped", ShadowToast.getTextOfLatestToast())
        assertTrue(FlutterNativeView.started.single().isDestroyed)
        assertTrue(shadowOf(controller.get()).isForegroundStopped)
        // After destroy, neither call may reach Dart; the channel still holds only the first
        // startProxy.
        controller.get()._startProxy("key-5")
        controller.get().stopProxy()
        assertEquals(listOf(MethodCall("startProxy", "key-4")), channel.sentToDart)

        val removed = start().get()
        // onTaskRemoved, called when the app's task is removed from recents, must make the service
        // stop itself.
        removed.onTaskRemoved(null)
        assertTrue(shadowOf(removed).isStoppedBySelf)
    }

    @Test
    fun notificationAloneIsPosted() {
        val app = RuntimeEnvironment.getApplication()
        // Posts the notification without any service; execute() runs inline because of setUp.
        getBackgroundNotification(app, null).execute()
        val manager = app.getSystemService(NotificationManager::class.java)!!
        assertEquals("Background Proxy Service", manager.getNotificationChannel("com.brarorel.CHANNEL_ID").name)
        assertEquals("Brarorel", shadowOf(manager).getNotification(999).extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun notificationOpensMainActivity() {
        val app = RuntimeEnvironment.getApplication()
        getBackgroundNotification(app, null).execute()
        // Fires the notification's content intent; Robolectric records the activity it would
        // start.
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(999).contentIntent.send()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // The started activity must come up and not finish at once.
        assertFalse(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().isFinishing)
    }
}
