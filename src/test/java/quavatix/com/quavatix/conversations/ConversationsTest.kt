/*
 * Drives the messages tab against TestBackend. Ann is signed in with family member Bob, and a
 * conversation between them already holds Bob's "Hi Ann" before the home screen opens. setUp waits
 * until the conversations list shows that one conversation. The tests check what a row shows,
 * deleting and starting conversations, and sending and live-receiving messages. They also check
 * that the conversation's notification is cleared.
 */
package quavatix.com.quavatix.conversations

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.core.app.NotificationCompat
import com.stfalcon.chatkit.messages.MessageInput
import com.stfalcon.chatkit.messages.MessagesList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import quavatix.com.quavatix.R
import quavatix.com.quavatix.home.HomeActivity
import quavatix.com.quavatix.models.User
import quavatix.com.quavatix.support.TestBackend
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ConversationsTest {
    lateinit var bob: User
    var conversationId = 0
    lateinit var activity: HomeActivity

    @Before
    fun setUp() {
        val ann = TestBackend.signedIn()
        TestBackend.member(ann, "Bob")
        bob = TestBackend.other()
        // The conversation is created by Ann with Bob's id, and its server id is kept so say can
        // post into it.
        conversationId = TestBackend.call("POST", "/api/conversations.json", ann, JSONObject().put("conversation",
                JSONObject().put("user_id", bob.remote_id.toString()))).getJSONObject("conversation").getInt("id")
        say("Hi Ann")
        activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.messagesTab).performClick()
        TestBackend.waitFor { shown() is ConversationsFragment && (shown() as ConversationsFragment).conversations!!.size == 1 }
    }

    /**
     * This posts as Bob, standing in for the other side of the conversation.
     */
    private fun say(text: String) = TestBackend.call("POST", "/api/messages.json", bob,
            JSONObject().put("message", JSONObject().put("body", text).put("conversation_id", conversationId)))

    /**
     * This returns whichever fragment HomeActivity last placed in homeContainer.
     */
    private fun shown() = activity.supportFragmentManager.findFragmentById(R.id.homeContainer)

    /**
     * The main looper is advanced by 100 ms, so pending fragment transactions and posted UI work
     * run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    @Test
    fun conversationsShowTheirLastMessageAndAreDeletedAndStarted() {
        val list = activity.findViewById<ListView>(R.id.conversationsListView)
        val row = list.adapter.getView(0, null, list)
        assertEquals("Bob Doe", row.findViewById<TextView>(R.id.conversationTitleView).text.toString())
        assertEquals("B", row.findViewById<TextView>(R.id.conversationPersonIconView).text.toString())
        assertEquals("Hi Ann", row.findViewById<TextView>(R.id.conversationMessageView).text.toString())
        // The row's date is expected in "MMM dd" form for today, since the only message was sent
        // during setUp.
        assertEquals(SimpleDateFormat("MMM dd").format(Date()), row.findViewById<TextView>(R.id.conversationDate).text.toString())
        row.findViewById<Button>(R.id.conversationDeleteButton).performClick()
        TestBackend.waitFor { TestBackend.server.conversations.isEmpty() }

        // Adding a conversation goes through the family list. Picking Bob opens a
        // ConversationFragment for him, and the server holds one conversation again after the
        // earlier delete.
        activity.findViewById<Button>(R.id.addConversationButton).performClick()
        idle()
        val people = activity.findViewById<ListView>(R.id.familyListView)
        TestBackend.waitFor { people.adapter != null && people.adapter.count == 1 }
        people.performItemClick(null, 0, 0)
        TestBackend.waitFor { shown() is ConversationFragment }
        assertEquals(bob.remote_id.toString(), (shown() as ConversationFragment).conversation!!.user_id)
        assertEquals(1, TestBackend.server.conversations.size)
    }

    @Test
    fun aConversationShowsSendsAndReceivesMessagesLiveAndClearsItsNotification() {
        val notifications = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = NotificationCompat.Builder(activity, "Messages").setSmallIcon(R.drawable.ic_white_transparent).build()
        // The notification is posted under the conversation id, the same id the conversation
        // screen clears on open and on broadcast.
        notifications.notify(conversationId, notification)
        activity.findViewById<ListView>(R.id.conversationsListView).performItemClick(null, 0, 0)
        idle()
        val messages = activity.findViewById<MessagesList>(R.id.conversationListView)
        // This reads each message row's text from its last child TextView.
        fun texts() = (0 until messages.adapter.count).map { (messages.adapter.getView(it, null, messages) as ViewGroup).let { row -> (row.getChildAt(row.childCount - 1) as TextView).text.toString() } }
        TestBackend.waitFor { messages.adapter.count == 1 }
        assertEquals(listOf("Hi Ann"), texts())
        assertEquals("Conversation with Bob Doe", activity.title.toString())
        assertEquals(0, shadowOf(notifications).size())

        val input = activity.findViewById<MessageInput>(R.id.conversationMessageInput)
        // Pressing send with an empty input adds no message.
        input.button.performClick()
        assertEquals(listOf("Hi Ann"), texts())
        input.input.setText("Hello Bob")
        input.button.performClick()
        // The sent message shows at once, without waiting for the server, and the input is
        // cleared.
        assertEquals(listOf("Hi Ann", "Hello Bob"), texts())
        assertEquals("", input.input.text.toString())
        TestBackend.waitFor { TestBackend.server.messages.size == 2 }

        // The test waits until the screen has subscribed on the channel named by the conversation
        // id, so Bob's next message is not sent before anyone listens.
        TestBackend.waitFor { TestBackend.server.pusher.subscribers(conversationId.toString()).isNotEmpty() }
        say("Dinner at 7?")
        TestBackend.waitFor { texts().last() == "Dinner at 7?" }

        notifications.notify(conversationId, notification)
        // The broadcast action is the receiver prefix plus the conversation id, and receiving it
        // removes the re-posted notification.
        activity.sendBroadcast(Intent(ConversationFragment.CONVERSATION_ACTION_RECEIVER + conversationId))
        TestBackend.waitFor { shadowOf(notifications).size() == 0 }
    }
}
