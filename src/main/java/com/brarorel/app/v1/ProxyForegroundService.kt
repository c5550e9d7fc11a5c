/*
 * Runs a headless Flutter engine inside an Android service, starting the Dart entrypoint "service"
 * and exchanging calls over "service_channel". Both onCreate and onStartCommand call startFlutter,
 * and a null check keeps this to one engine. onStartCommand saves the session key from the intent
 * and starts the foreground notification task. When Dart reports onFlutterReady, the saved key is
 * sent back as startProxy. Later Dart callbacks update the running, connected and auth flags,
 * while bound clients reach the service through the binder to start or stop the proxy.
 */
package com.brarorel.app.v1

import android.app.Service
import android.content.Intent
import android.os.AsyncTask
import android.os.Binder
import android.os.IBinder

import com.crashlytics.android.Crashlytics

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import io.flutter.view.FlutterMain
import io.flutter.view.FlutterNativeView
import io.flutter.view.FlutterRunArguments

import java.util.Date

class ProxyForegroundService : Service() {

    /**
     * Returns the enclosing service instance, so a client bound in the same process can call its
     * public methods directly.
     */
    inner class MyLocalBinder : Binder() {
        fun getService() :ProxyForegroundService {
            return this@ProxyForegroundService
        }
    }

    private var mFlutterView: FlutterNativeView? = null
    private var methodChannel: MethodChannel? = null
    private val myBinder = MyLocalBinder()
    /**
     * Holds the latest "sessionKey" extra from a start intent; it is replayed into startProxy only
     * when Dart reports it is ready.
     */
    private var proxySessionKey:String? = null

    private var _sessionStartDate: Date? = null
    /**
     * Set only by the onFlutterReady callback and cleared by stopFlutter; every call into Dart
     * checks it first.
     */
    private var _isFlutterReady = false;
    private var _isRunning = false;
    private var _isConnected = false;
    private var _isAuthSuccess = false;

    val sessionStartDate: Date?
        get() = _sessionStartDate

    val isAuthSuccess: Boolean
        get() = _isAuthSuccess;

    override fun onBind(intent: Intent): IBinder {
        return myBinder;
    }

    override fun onCreate() {
        super.onCreate();
        startFlutter();
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try{
            proxySessionKey = intent?.getStringExtra("sessionKey")
            // The notification and foreground promotion run on the AsyncTask thread pool, so this
            // returns before they finish.
            getBackgroundNotification(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            startFlutter();
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
        // With START_STICKY the system may restart the service with a null intent;
        // intent?.getStringExtra then stores null, and no proxy is started automatically.
        return START_STICKY
    }

    override fun onDestroy() {
        toast(this, "Brarorel: proxy service stopped")
        try{
            stopFlutter();
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
        stopForeground(true);
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        stopSelf();
    }

    private fun startFlutter(){
        // Keeps a second call from building another engine, for example when onCreate is followed
        // by onStartCommand.
        if(mFlutterView != null){
            return;
        }
        FlutterMain.ensureInitializationComplete(this.baseContext, null);

        mFlutterView = FlutterNativeView(this.baseContext, true);
        GeneratedPluginRegistrant.registerWith(mFlutterView?.pluginRegistry);

        methodChannel = MethodChannel(mFlutterView, "service_channel");
        // The handler is registered before runFromBundle, so callbacks sent once the Dart
        // entrypoint starts already have a receiver.
        methodChannel?.setMethodCallHandler(::onMethodCall);
        val runArguments = FlutterRunArguments();
        runArguments.bundlePath = FlutterMain.findAppBundlePath();
        runArguments.entrypoint = "service";
        mFlutterView?.runFromBundle(runArguments);
    }

    private fun stopFlutter(){
        methodChannel = null;
        mFlutterView?.destroy();
        mFlutterView = null;
        // Cleared so that after a restart, calls wait for a fresh onFlutterReady instead of going
        // to the destroyed engine.
        _isFlutterReady = false;
    }

    /**
     * If Dart is not ready, the call is dropped and the start date is unchanged; this argument is
     * not stored, so it is not replayed when Dart becomes ready.
     */
    fun _startProxy(sessionKey: String?){
        if(_isFlutterReady){
            _sessionStartDate = Date()
            methodChannel?.invokeMethod("startProxy", sessionKey);
        }
    }

    fun stopProxy(){
        // Cleared even when Dart is not ready, so sessionStartDate reads null after any stopProxy
        // call.
        _sessionStartDate = null;
        if(_isFlutterReady){
            methodChannel?.invokeMethod("stopProxy", null);
        }
    }

    fun setAuthSuccess(value: Boolean){
        _isAuthSuccess = value;
    }
    
    // Handles status callbacks sent from the Dart side of the service
    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result){
        try{
            when (call.method) {
                "onFlutterReady" -> {
                    _isFlutterReady = true;
                    // With no key from the start intent, nothing starts until a bound client calls
                    // _startProxy.
                    if(proxySessionKey != null){
                        _startProxy(proxySessionKey)
                    }
                    result.success(null);
                }
                "onProxyRunning" -> {
                    _isRunning = true;
                    toast(this, "Brarorel: proxy service is running")
                    result.success(null);
                }
                "onProxyError" -> {
                    _isRunning = false;
                    result.success(null);
                }
                "onProxyConnected" -> {
                    _isConnected = true;
                    result.success(null);
                }
                "onProxyAuthSuccess" -> {
                    _isAuthSuccess = true;
                    result.success(null);
                }
                "onProxyFailedToConnect" -> {
                    _isConnected = false;
                    result.success(null);
                }
                "onProxyAuthFailed" -> {
                    _isAuthSuccess = false;
                    result.success(null);
                }
                "onProxyStopped" -> {
                    _isRunning = false;
                    result.success(null);
                }
                else -> result.notImplemented();
            }
        } catch (e: Exception){
            // Exceptions thrown while handling a callback go back to Dart as an error result
            // instead of propagating on the platform side.
            result.error(null, e.message, null);
        }
    }
}
