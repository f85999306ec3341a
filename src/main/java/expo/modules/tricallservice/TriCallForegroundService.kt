/*
 * Turns intents from the module into foreground state: START builds a low-importance, ongoing call
 * notification from the intent's title and body extras and promotes the service, adding the camera
 * type when its video extra is true, while STOP drops the notification and ends the service. The
 * fixed channel and notification ids are all it keeps, so a second START reposts under the same id
 * rather than adding a notification.
 */
package expo.modules.tricallservice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

// Keeps the call alive in the foreground with an ongoing-call notification.
class TriCallForegroundService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      "expo.modules.tricallservice.action.START" -> {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // Channels exist from API 26, and creating an existing channel again does not duplicate
          // it, so each START may call this.
          getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Ongoing call", NotificationManager.IMPORTANCE_LOW),
          )
          Notification.Builder(this, CHANNEL_ID)
        } else {
          @Suppress("DEPRECATION") Notification.Builder(this)
        }
        // The module ships no resources, so the notification takes the host app's icon.
        val notification = builder
          .setContentTitle(intent.getStringExtra("title"))
          .setContentText(intent.getStringExtra("body"))
          .setSmallIcon(applicationInfo.icon)
          .setCategory(Notification.CATEGORY_CALL)
          .setOngoing(true)
          .build()
        // Microphone and camera foreground types exist from API 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          var type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
          if (intent.getBooleanExtra("video", false)) type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
          startForeground(NOTIFICATION_ID, notification, type)
        } else {
          startForeground(NOTIFICATION_ID, notification)
        }
      }
      "expo.modules.tricallservice.action.STOP" -> {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
      }
    }
    // If the process dies, the service is not recreated with a null intent.
    return START_NOT_STICKY
  }

  private companion object {
    const val CHANNEL_ID = "tricallservice.call"
    const val NOTIFICATION_ID = 4201
  }
}
