package com.obnorix.staff

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class NativeMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) = DeviceState(this).tokenChanged(token)

    // Shows a message once, only to the staff role it is meant for; a tap opens its detail page.
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val type = data["type"].orEmpty()
        val url = NativeRoutes.detail(type, data["id"].orEmpty()) ?: return
        val state = DeviceState(this)
        if (NativeRoutes.requiredRole(type) != state.role) return
        val event = data["event"].orEmpty()
        state.deliverOnce(event, data["binding"].orEmpty()) {
            val manager = getSystemService(NotificationManager::class.java)
            if (manager.getNotificationChannel("staff") == null) {
                manager.createNotificationChannel(NotificationChannel("staff", "Siparişler ve çağrılar", NotificationManager.IMPORTANCE_HIGH))
            }
            val tap = PendingIntent.getActivity(this, event.hashCode(), Intent(this, MainActivity::class.java).setData(Uri.parse(url)),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            manager.notify(event.hashCode(), Notification.Builder(this, "staff").setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(data["title"]).setContentText(data["body"]).setAutoCancel(true).setContentIntent(tap).build())
        }
    }
}
