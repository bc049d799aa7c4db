/*
 * Feeds two data messages to the Firebase messaging service and inspects what the
 * NotificationManager shadow recorded. A message with a conversation_id is posted under that id,
 * broadcasts to the conversation's receiver action, and its content intent opens HomeActivity on
 * that conversation. A message without one is posted under id 0. The same HomeActivity then
 * registers a device token with the backend.
 */
package quavatix.com.quavatix.notifications

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import quavatix.com.quavatix.R
import quavatix.com.quavatix.conversations.ConversationFragment
import quavatix.com.quavatix.home.HomeActivity
import quavatix.com.quavatix.services.QuavatixFirebaseMessagingService
import quavatix.com.quavatix.support.TestBackend

@RunWith(RobolectricTestRunner::class)
class PushMessageTest {
    @Test
    fun aDataMessageShowsANotificationThatOpensItsConversationAndPingsIt() {
        TestBackend.signedIn()
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.setupService(QuavatixFirebaseMessagingService::class.java)
        service.onMessageReceived(RemoteMessage.Builder("ann@fcm").setData(mapOf("id" to "5", "message" to "Bob: Hi",
                "conversation_id" to "12")).build())
        // This message has no conversation_id, so it is posted under notification id 0 and does
        // not broadcast.
        service.onMessageReceived(RemoteMessage.Builder("ann@fcm").setData(mapOf("id" to "6", "message" to "Reminder")).build())

        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val notification = manager.getNotification(12)
        assertEquals("Bob: Hi", shadowOf(notification).contentTitle.toString())
        // Each notification opens its own payload
        val reminder = shadowOf(manager.getNotification(0).contentIntent).savedIntent
        assertEquals("Reminder", JSONObject(reminder.getStringExtra("notification_data")!!).getString("message"))
        // single() fails if the reminder also broadcast, so only the conversation message may.
        val broadcast = shadowOf(app).broadcastIntents.single()
        assertEquals(ConversationFragment.CONVERSATION_ACTION_RECEIVER + "12", broadcast.action)

        val intent: Intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(HomeActivity::class.java.name, intent.component!!.className)
        assertEquals("12", JSONObject(intent.getStringExtra("notification_data")!!).getString("conversation_id"))
        // Starting HomeActivity with the notification's intent shows the conversation fragment
        // straight away.
        val activity = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        val shown = activity.supportFragmentManager.findFragmentById(R.id.homeContainer) as ConversationFragment
        assertEquals("12", shown.conversationId)

        // The token is sent with device_type android.
        activity.registerDevice("device-token")
        TestBackend.waitFor { TestBackend.server.devices.isNotEmpty() }
        assertEquals("android", TestBackend.server.devices[0].getString("device_type"))
        assertEquals("device-token", TestBackend.server.devices[0].getString("token"))
    }
}
