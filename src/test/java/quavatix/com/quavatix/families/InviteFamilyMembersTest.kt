/*
 * Drives the invite screen through Robolectric against the test backend. The helper fills up to
 * three email fields and presses save. The single test checks the validation messages first, then
 * a family invite, then participant mode for one calendar item. One intent is reused for every
 * launch, and the participant extras go on a copy of it.
 */
package quavatix.com.quavatix.families

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import quavatix.com.quavatix.R
import quavatix.com.quavatix.support.TestBackend

@RunWith(RobolectricTestRunner::class)
class InviteFamilyMembersTest {
    /**
     * Emails fill the three fields in order, so a fourth argument would index past the fixed id
     * list and throw. With no emails, save is pressed on empty fields.
     */
    private fun invite(intent: Intent, vararg emails: String): InviteFamilyMembersActivity {
        val activity = Robolectric.buildActivity(InviteFamilyMembersActivity::class.java, intent).setup().get()
        for ((i, email) in emails.withIndex()) {
            activity.findViewById<EditText>(listOf(R.id.familyMember1, R.id.familyMember2, R.id.familyMember3)[i]).setText(email)
        }
        activity.findViewById<Button>(R.id.saveFamilyMembersButton).performClick()
        return activity
    }

    @Test
    fun emailsAreCheckedThenInviteTheFamilyOrAnItemsParticipants() {
        val ann = TestBackend.signedIn()
        val intent = Intent(RuntimeEnvironment.getApplication(), InviteFamilyMembersActivity::class.java)
        // With no emails, the empty-input message appears. With one bad address among good ones,
        // the message names that address.
        assertTrue(TestBackend.texts(invite(intent)).any { it.contains("Please enter at least one email") })
        assertTrue(TestBackend.texts(invite(intent, "bob@example.com", "cid@")).any { it.contains("cid@ is not a valid email") })

        val family = invite(intent, "bob@example.com", "cid-lee@example.com")
        TestBackend.waitFor { family.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(family).resultCode)
        // The server holds three members after this invite, and the second field's address is
        // stored second among the invitee emails.
        assertEquals(3, TestBackend.server.members.size)
        assertEquals("cid-lee@example.com", TestBackend.server.families[0].getJSONArray("invitee_emails").getString(1))

        val item = TestBackend.event(ann, "Party", 1, 18)
        // The item is made private before the invite so that the final asserts can show the invite
        // leaves that flag and the title unchanged.
        TestBackend.call("PATCH", "/api/calendar_items/${item.getInt("id")}.json", ann,
                JSONObject().put("calendar_item", JSONObject().put("private_item", true)))
        // Intent(intent) builds a copy, so these extras stay off the intent used above. Both the
        // mode and the item id travel as strings.
        val participants = invite(Intent(intent).putExtra("participantMode", "true")
                .putExtra("calendar_item_id", item.getInt("id").toString()), "dan@example.com")
        TestBackend.waitFor { participants.isFinishing }
        val dan = TestBackend.server.users.first { it.optString("email") == "dan@example.com" }
        // The invitee joins the item, which keeps its participants and the rest
        val members = TestBackend.server.items[0].getJSONArray("member_ids")
        // The item's members are exactly the owner and then the invitee, in that order.
        assertEquals(listOf(ann.remote_id, dan.getInt("id")), (0 until members.length()).map { members.getInt(it) })
        assertTrue(TestBackend.server.items[0].getBoolean("private_item"))
        assertEquals("Party", TestBackend.server.items[0].getString("title"))
    }
}
