/*
 * Builds a backend where a second user starts a conversation with the signed-in user, creates a
 * list and an event, and assigns the event to her. Two notifications pointing at the list and the
 * event are then added straight into the store. From HomeActivity's More tab, each of the four
 * entries is opened in turn: conversation, assignment, list and event. The assignment is accepted
 * through a dialog after one attempt against an error server fails. Requests are raced with back
 * navigation while the server's lock is held, so answers that arrive after their fragment has gone
 * are exercised. The test ends by clearing all notifications.
 */
package quavatix.com.quavatix.notifications

import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import quavatix.com.quavatix.R
import quavatix.com.quavatix.conversations.ConversationFragment
import quavatix.com.quavatix.events.EventFormActivity
import quavatix.com.quavatix.home.HomeActivity
import quavatix.com.quavatix.home.ListFragment
import quavatix.com.quavatix.support.TestBackend
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @Test
    fun notificationsOpenWhatTheyAreAboutAndAreClearedAfterConfirming() {
        val ann = TestBackend.signedIn()
        TestBackend.member(ann, "Bob")
        // other() acts as the second user in the server's store, with a token set for it.
        val bob = TestBackend.other()
        val conversation = TestBackend.call("POST", "/api/conversations.json", bob, JSONObject().put("conversation",
                JSONObject().put("user_id", ann.remote_id.toString()))).getJSONObject("conversation").getInt("id")
        TestBackend.call("POST", "/api/messages.json", bob, JSONObject().put("message", JSONObject().put("body", "Hi").put("conversation_id", conversation)))
        val list = TestBackend.call("POST", "/api/lists.json", bob, JSONObject().put("list", JSONObject().put("title", "Groceries"))).getJSONObject("list").getInt("id")
        val item = TestBackend.event(bob, "Dentist", 1, 9).getInt("id")
        TestBackend.call("POST", "/api/assignments.json", bob, JSONObject().put("assignment", JSONObject().put("assignable_id", item.toString())
                .put("assignable_type", "CalendarItem").put("assignee_id", ann.remote_id.toString()).put("status", "pending")))
        // The id of each added notification is 900 plus its target's id, and its message is the
        // key name.
        for ((key, id) in listOf("list_id" to list, "calendar_item_id" to item)) {
            TestBackend.server.notifications.add(JSONObject().put("id", 900 + id).put("user_id", ann.remote_id).put("message", key)
                    .put("unread", true).put("created_at", "2030-01-01T10:00:00 +0000").put(key, id))
        }

        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        fun shown() = activity.supportFragmentManager.findFragmentById(R.id.homeContainer)
        activity.findViewById<Button>(R.id.moreTab).performClick()
        idle()
        // Notifications answered after the user has gone back
        synchronized(TestBackend.server) {
            activity.findViewById<ListView>(R.id.moreListView).performItemClick(null, 1, 0)
            shadowOf(Looper.getMainLooper()).idle()
            activity.supportFragmentManager.popBackStackImmediate()
        }
        // Waits until Volley has handled every outstanding request before the list is opened
        // again.
        TestBackend.waitFor { TestBackend.allAnswered() }
        activity.findViewById<ListView>(R.id.moreListView).performItemClick(null, 1, 0)
        idle()
        fun notifications() = activity.findViewById<ListView>(R.id.userNotificationsListView)
        fun open(position: Int) {
            // Each open waits for all four entries, so that the positions used below are stable.
            TestBackend.waitFor { notifications().adapter.count == 4 }
            notifications().performItemClick(null, position, 0)
            idle()
        }

        // A conversation found after the user has gone back
        TestBackend.waitFor { notifications().adapter.count == 4 }
        // The same race, this time for the conversation lookup.
        synchronized(TestBackend.server) {
            open(0)
            activity.supportFragmentManager.popBackStackImmediate()
        }
        TestBackend.waitFor { TestBackend.allAnswered() }
        open(0)
        // The conversation id comes from the notification at once, while the conversation itself
        // loads afterwards.
        assertEquals(conversation.toString(), (shown() as ConversationFragment).conversationId)
        TestBackend.waitFor { (shown() as ConversationFragment).conversation != null }
        activity.supportFragmentManager.popBackStackImmediate()
        // An answer that is an error page is shown as an error
        open(1)
        // Confirming the assignment against a server that answers 502 with an HTML page shows the
        // error text; the original server is restored afterwards for the retry.
        TestBackend.elsewhere(502) {
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            TestBackend.waitFor { TestBackend.texts(activity).contains("Could not create calendar_item") }
        }
        open(1)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestBackend.waitFor { TestBackend.server.assignments[0].getString("status") == "accepted" }
        // Accepting also makes the user the item's assignee.
        assertEquals(ann.remote_id, TestBackend.server.items[0].getInt("assignee_id"))
        // The list reloads, so the answered assignment no longer asks again
        TestBackend.waitFor { (shown() as NotificationsFragment).userNotifications[1].status == "accepted" }
        open(2)
        TestBackend.waitFor { (shown() as ListFragment).userList?.title == "Groceries" }
        activity.supportFragmentManager.popBackStackImmediate()
        open(3)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(EventFormActivity::class.java.name, opened.component!!.className)
        // The event notification starts EventFormActivity with the item id as a string extra.
        assertEquals(item.toString(), opened.getStringExtra("calendar_item_id"))

        // This confirmation is a platform AlertDialog, not the appcompat one used for assignments;
        // confirming it deletes every notification on the server and empties the list.
        activity.findViewById<Button>(R.id.rightNavButton).performClick()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestBackend.waitFor { notifications().adapter.count == 0 }
        assertEquals(0, TestBackend.server.notifications.size)
    }
}
