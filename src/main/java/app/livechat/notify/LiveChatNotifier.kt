/*
 * Keeps the live chat's ongoing notification for LiveChatService: it shows the chat state and has
 * mic and close actions, which start the service again with those actions. The notification is
 * the service's foreground notification, so it goes when the service stops. On Android 13 and
 * later nothing is shown without the POST_NOTIFICATIONS permission.
 */
package app.livechat.notify

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import app.share.NotificationResources
import com.velvira.mindos.rn.livechat.LiveChatService

class LiveChatNotifier(private val service: Service) {
    private val channelId = "LiveChatChannel"

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "Live Chat", NotificationManager.IMPORTANCE_LOW)
            service.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    private fun action(action: String, requestCode: Int): PendingIntent =
        PendingIntent.getService(
            service,
            requestCode,
            Intent(service, LiveChatService::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    fun updateState(state: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            service.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val notification = NotificationCompat.Builder(service, channelId)
            .setSmallIcon(NotificationResources.smallIcon)
            .setContentTitle("Live chat")
            .setContentText(state)
            .setOngoing(true)
            .addAction(0, "mic", action("mic", 1))
            .addAction(0, "close", action("close", 2))
            .build()
        service.startForeground(NOTIFICATION_ID, notification)
    }

    companion object {
        const val NOTIFICATION_ID = 10001
    }
}
