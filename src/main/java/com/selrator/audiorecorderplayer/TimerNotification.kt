/*
 * Shows a foreground notification with a chronometer that mirrors a recording timer. The
 * constructor creates the notification channel. startTimer and pauseTimer update baseTime,
 * isRunning and elapsedPauseTime and then rebuild the notification through showNotification, which
 * also calls startForeground on the owning Service. elapsedPauseTime holds the time already
 * counted, so the chronometer resumes where it stopped instead of restarting. Tapping the
 * notification opens the app's MainActivity.
 */
package com.selrator.audiorecorderplayer

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.SystemClock
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import app.share.NotificationIds
import app.share.NotificationLayouts
import app.share.NotificationResources

class TimerNotification(
    private val context: Service,
    var elapsedPauseTime: Long = 0
) {
    /**
     * A SystemClock.elapsedRealtime value used as the chronometer base; the displayed time is now
     * minus baseTime.
     */
    private var baseTime: Long = 0
    private var isRunning: Boolean = false
    private lateinit var notificationManager: NotificationManager
    private val channelId = "TimerChannel"

    init {
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from Android O onward, and notificationManager is
        // assigned only on that path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(channelId, "Timer Notifications", importance).apply {
                description = "Channel for timer notifications"
            }
            notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun showNotification() {

        // On Android 13 and later, without the POST_NOTIFICATIONS permission the method returns
        // before building the notification or calling startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (context.checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
        }
        val builder = NotificationCompat.Builder(context, channelId)
            .run {
                    val remoteViews = RemoteViews(context.packageName, NotificationLayouts.timerNotification).apply {
                        // The chronometer counts up from baseTime and ticks only while isRunning;
                        // when stopped it freezes at the time elapsed up to baseTime, and the
                        // status text switches between recording and Suspend.
                        setChronometer(NotificationIds.chronometer, baseTime, null, isRunning)
                        setChronometerCountDown(NotificationIds.chronometer, false)
                        setTextViewText(NotificationIds.statusText, if (isRunning) "recording" else "Suspend")
                    }
                    setContent(remoteViews)
            }
            .setContentIntent(
                PendingIntent.getActivity(
                    context, 0,
                    android.content.Intent(
                        context,
                        com.velvira.mindos.MainActivity::class.java
                    ).apply {
                        // NEW_TASK is needed to start the activity from a non-activity context,
                        // and SINGLE_TOP reuses an existing top instance instead of stacking a new
                        // one.
                        addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    }, PendingIntent.FLAG_IMMUTABLE
                )
            )
            .setSmallIcon(NotificationResources.smallIcon)
            .setPriority(1000)
        val notification = builder.build()

        // From Android R the call declares the microphone foreground service type, matching a
        // service that records audio.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.startForeground(
                RecorderService.RECORDER_RUNNING_NOTIF_ID,
                notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            );
        } else {
            context.startForeground(RecorderService.RECORDER_RUNNING_NOTIF_ID, notification)
        }
    }

    fun startTimer() {
        // 提交前台通知，触发初始更新
        baseTime = SystemClock.elapsedRealtime() - elapsedPauseTime
        isRunning = true
        showNotification()
    }

    fun pauseTimer() {
        // A second pause while already paused does nothing, so elapsedPauseTime is not overwritten
        // by a larger value.
        if (isRunning) {
            // Stores the total counted so far; with base 15000 and a pause at 27000 it stores
            // 12000, which the next startTimer subtracts from its base.
            elapsedPauseTime = SystemClock.elapsedRealtime() - baseTime
            isRunning = false
            showNotification()
        }
    }
}
