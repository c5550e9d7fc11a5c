/*
 * Builds the persistent "Proxy service is running" notification off the main thread and uses it to
 * move the given service into the foreground. On Android O and later it first registers a
 * high-importance channel and builds the notification against that channel's ID. Older versions
 * use the builder without a channel. Tapping the notification opens MainActivity. The params are
 * ignored, and the task always returns null.
 */
package com.brarorel.app.v1

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.AsyncTask
import android.os.Build

/**
 * myService may be null; the notification is then only posted, with no foreground promotion.
 */
class getBackgroundNotification constructor(private val context: Context, private var myService: ProxyForegroundService?) : AsyncTask<Long, Void, Any>() {
    private lateinit var mNotification: Notification;

    companion object {
        const val CHANNEL_ID = "com.brarorel.CHANNEL_ID"
        const val CHANNEL_NAME = "Background Proxy Service"
    }
    override fun doInBackground(vararg params: Long?): Any? {
        createChannel(context)
        val notificationManager: NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notificationIntent = Intent(context, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0)

        // The channel-ID builder and NotificationChannel exist only from API 26 (O), which is why
        // both places check the SDK version.
        mNotification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, CHANNEL_ID)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Brarorel")
                    .setContentText("Proxy service is running")
                    .build()
        } else {
            Notification.Builder(context)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Brarorel")
                    .setContentText("Proxy service is running")
                    .build()
        }

        // startForeground and notify use the same ID, 999, so the second call updates that one
        // notification instead of adding another.
        myService?.startForeground(999, mNotification)
        notificationManager.notify(999, mNotification)

        return null
    }

    private fun createChannel(context: Context) {
        // This runs on every execution. Creating a channel whose ID already exists does not reset
        // it, so its importance stays as first created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val notificationChannel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            notificationChannel.enableVibration(true)
            notificationChannel.setShowBadge(true)
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.parseColor("#e8334a")
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

            mNotificationManager.createNotificationChannel(notificationChannel)
        }
    }
}
