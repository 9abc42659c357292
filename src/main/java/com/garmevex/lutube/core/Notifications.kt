/*
 * Posts one ongoing notification with a stop action and refreshes its text. The cached builder and
 * the last text are shared state, guarded by the instance lock. On Android O and later, the
 * constructor creates the low-importance channel before anything is posted. After clear, the next
 * recording call builds a fresh notification.
 */
package com.garmevex.lutube.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.garmevex.lutube.R
import java.util.Locale

/**
 * The ongoing "recording" notification. [recording] may be called for every recorded frame, from
 * any thread: the notification is only re-posted when its mm:ss text changes.
 */
class Notifications(context: Context) {
    /**
     * The application context is used when there is one, so the object holds no reference to an
     * activity passed in.
     */
    private val context: Context = context.applicationContext ?: context
    private val manager = this.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private var builder: Notification.Builder? = null
    private var lastText: String? = null

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "录屏", NotificationManager.IMPORTANCE_LOW)
            channel.setShowBadge(false)
            manager.createNotificationChannel(channel)
        }
    }

    /** Shows or updates the notification with the elapsed time [timeMs]. */
    @Synchronized
    fun recording(timeMs: Long) {
        // Negative times count as zero; for example, 125400 ms gives 125 s, shown as 02:05.
        val seconds = maxOf(timeMs, 0L) / 1000
        val text = String.format(Locale.US, "录制中 %02d:%02d", seconds / 60, seconds % 60)
        // 125400 ms and 125900 ms both read 02:05, so the second call posts nothing.
        if (text == lastText) return
        lastText = text
        // The builder is created once and reused until clear, so setWhen keeps the time of the
        // first post.
        val b = builder ?: createBuilder().also { builder = it }
        b.setContentText(text)
        manager.notify(NOTIFICATION_ID, b.build())
    }

    /** Removes the notification. */
    @Synchronized
    fun clear() {
        lastText = null
        builder = null
        manager.cancel(NOTIFICATION_ID)
    }

    @Suppress("DEPRECATION")
    private fun createBuilder(): Notification.Builder {
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, CHANNEL_ID)
        } else {
            Notification.Builder(context).setPriority(Notification.PRIORITY_LOW)
        }
        // FLAG_IMMUTABLE is added from API 23 on; Android 12 and later reject PendingIntents
        // without a mutability flag.
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags = flags or PendingIntent.FLAG_IMMUTABLE
        // Setting the package limits the stop broadcast to receivers in this app.
        val stopIntent = Intent(ACTION_STOP).setPackage(context.packageName)
        val stop = PendingIntent.getBroadcast(context, 0, stopIntent, flags)
        return b.setSmallIcon(R.drawable.homg_recording)
            .setContentTitle("正在录屏")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(true)
            .setWhen(System.currentTimeMillis())
            .addAction(Notification.Action.Builder(android.R.drawable.ic_media_pause, "停止", stop).build())
    }

    private companion object {
        const val CHANNEL_ID = "recording"
        const val NOTIFICATION_ID = 0x1001
        const val ACTION_STOP = "com.garmevex.lutube.action.STOP"
    }
}
