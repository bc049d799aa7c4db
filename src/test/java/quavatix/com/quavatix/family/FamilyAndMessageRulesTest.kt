/*
 * Plain checks of model and validation rules, with no screen launched for most of them. They cover
 * family member ordering, the invite email check, and how the message, conversation, notification
 * and device models read the server's date and id formats. The last part switches the JVM default
 * zone to show that a time ending in Z parses as UTC, and it restores the zone in finally.
 */
package quavatix.com.quavatix.family

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import quavatix.com.quavatix.families.InviteFamilyMembersActivity
import quavatix.com.quavatix.models.Conversation
import quavatix.com.quavatix.models.Family
import quavatix.com.quavatix.models.FamilyMember
import quavatix.com.quavatix.models.NotificationDevice
import quavatix.com.quavatix.models.User
import quavatix.com.quavatix.models.UserMessage
import quavatix.com.quavatix.models.UserNotification
import java.text.SimpleDateFormat
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class FamilyAndMessageRulesTest {
    @Test
    fun theUserComesFirstAndIsLeftOutOfTheOthers() {
        val family = Family()
        // Worked case: ids 4, 2, 7 with user 2. Sorting moves member 2 to the front, giving 2, 4,
        // 7, and familyMembersExcept leaves 4, 7. With user 9, who is not in the list, the order
        // stays as it was.
        family.family_members = arrayListOf(4, 2, 7).map { id -> FamilyMember().also { it.member_id = id } }.toCollection(ArrayList())
        val user = User()
        user.remote_id = 2
        family.sortFamilyMembers(user)
        assertEquals(listOf(2, 4, 7), family.family_members!!.map { it.member_id })
        assertEquals(listOf(4, 7), family.familyMembersExcept(user).map { it.member_id })
        user.remote_id = 9
        family.sortFamilyMembers(user)
        assertEquals(listOf(2, 4, 7), family.family_members!!.map { it.member_id })
    }

    @Test
    fun inviteEmailsNeedANameADomainAndADot() {
        // The activity is built with its constructor and never started, so this checks checkEmail
        // on its own.
        val activity = InviteFamilyMembersActivity()
        // Dots and a plus sign in the name and a dotted multi-part domain pass. A domain with no
        // dot fails, as does a space or an empty name before the @.
        assertTrue(activity.checkEmail("ann.doe+home@example.co.uk"))
        assertFalse(activity.checkEmail("ann@example"))
        assertFalse(activity.checkEmail("ann doe@example.com"))
        assertFalse(activity.checkEmail("@example.com"))
    }

    @Test
    fun messagesConversationsAndNotificationsReadTheServersFormats() {
        val author = JSONObject().put("id", 3).put("initial", "B").put("first_name", "Bob").put("last_name", "Doe")
                .put("full_name", "Bob Doe").put("rgb_color", "1E88E5")
        // Ids arrive as strings and conversation_id comes out as an int. created_at has no zone,
        // while updated_at has millis and a trailing Z. parsedDate gives a month abbreviation and
        // a two-digit day.
        val message = UserMessage(JSONObject().put("id", 8).put("conversation_id", "5").put("author_id", "3").put("to_id", "2")
                .put("body", "Hi").put("from_avatar_url", "").put("photo_url", "").put("created_at", "2030-01-02T10:20:30")
                .put("updated_at", "2030-01-02T10:20:30.000Z").put("author", author))
        assertEquals(5, message.conversation_id)
        assertEquals("Jan 02", message.parsedDate())
        // The millis-and-Z form parses to the same instant as the plain seconds form with a zone
        // letter, since the millis here are zero.
        assertEquals(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX").parse("2030-01-02T10:20:30Z"), message.updated_at)
        assertEquals("3", message.getUser().id)
        // The message is round-tripped through toJson with a few fields overridden. An unparsable
        // created_at becomes null, and parsedDate then returns an empty string instead of
        // throwing.
        val badDate = UserMessage(JSONObject(message.toJson().toString()).put("id", 9).put("author_id", "3").put("to_id", "2")
                .put("conversation_id", "5").put("from_avatar_url", "").put("photo_url", "").put("created_at", "soon"))
        assertNull(badDate.created_at)
        assertEquals("", badDate.parsedDate())

        val conversation = Conversation(JSONObject().put("id", 5).put("name", "Bob Doe").put("unread", false).put("last_message", "Hi")
                .put("user_id", "3").put("initial", "B").put("rgb_color", "1E88E5").put("last_messaged_at", "2030-01-02T10:20:30.000Z"))
        assertEquals("3", conversation.user_id)
        assertEquals("Jan 02", conversation.lastDate())
        // A JSON null last_messaged_at makes lastDate an empty string.
        assertEquals("", Conversation(JSONObject(conversation.toJson().toString()).put("id", 6).put("name", "").put("unread", true)
                .put("last_message", "").put("initial", "").put("rgb_color", "").put("last_messaged_at", JSONObject.NULL)).lastDate())

        // For notifications, the string conversation id becomes an int, a JSON null status becomes
        // null, and a missing message becomes an empty string. created_at here uses a space and a
        // numeric offset.
        val notification = UserNotification(JSONObject().put("id", 1).put("conversation_id", "5").put("status", JSONObject.NULL)
                .put("created_at", "2030-01-02T10:20:30 +0000"))
        assertEquals(5, notification.conversation_id)
        assertNull(notification.status)
        assertEquals("", notification.message)
        assertEquals(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z").parse("2030-01-02T10:20:30 +0000"), notification.created_at)

        // A time ending in Z is UTC wherever the phone is: 02:20 UTC is still the 1st in New York
        val zone = TimeZone.getDefault()
        // The default zone is shared by the whole process, so it is restored in finally even when
        // an assert fails, keeping later tests unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            val utc = "2030-01-02T02:20:30.000Z"
            assertEquals("Jan 01", UserMessage(JSONObject(message.toJson().toString()).put("id", 10).put("author_id", "3").put("to_id", "2")
                    .put("conversation_id", "5").put("from_avatar_url", "").put("photo_url", "").put("created_at", utc)).parsedDate())
            assertEquals("Jan 01", Conversation(JSONObject(conversation.toJson().toString()).put("id", 7).put("name", "").put("unread", true)
                    .put("last_message", "").put("initial", "").put("rgb_color", "").put("last_messaged_at", utc)).lastDate())
            val device = NotificationDevice(JSONObject().put("id", 4).put("created_at", utc).put("updated_at", utc)
                    .put("device_type", "android").put("token", "t").put("user_id", 2))
            // Device dates are compared as epoch millis, so the switched default zone cannot
            // affect the equality.
            assertEquals(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX").parse("2030-01-02T02:20:30Z")!!.time, device.created_at!!.time)
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
