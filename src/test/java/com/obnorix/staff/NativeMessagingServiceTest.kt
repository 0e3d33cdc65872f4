package com.obnorix.staff

import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeMessagingServiceTest {
    @Test fun aMessageForTheBoundRoleIsShownOnceAndANewTokenClearsTheBinding() {
        val service = Robolectric.buildService(NativeMessagingService::class.java).create().get()
        val state = DeviceState(service)
        service.onNewToken("t1")
        state.bindIfCurrent(state.revision, "t1", "b-1", "branch_1", "garson", System.currentTimeMillis() / 1000 + 3600)
        fun receive(type: String, event: String) = service.onMessageReceived(RemoteMessage.Builder("staff").setData(mapOf(
            "type" to type, "id" to "12", "event" to event, "binding" to "b-1", "title" to "Masa 4", "body" to "Garson çağrısı")).build())
        val shown = shadowOf(service.getSystemService(NotificationManager::class.java))
        receive("call", "e-1")
        receive("call", "e-1")
        receive("kitchen_order", "e-2")
        assertEquals(1, shown.allNotifications.size)
        val notification = shown.allNotifications[0]
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
        assertEquals("Masa 4", shadowOf(notification).contentTitle)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("https://staff.example/app/garson-cagrilari?detail=12&notification=1", tap.dataString)
        service.onNewToken("t2")
        assertEquals("", state.binding)
    }
}
