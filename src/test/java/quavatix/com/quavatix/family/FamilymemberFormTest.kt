/*
 * Tests the single-member form. A null family_member_id opens it for a new member, and a string id
 * opens it for an existing one. A new member is either invited by email or, after the
 * add-without-email button hides the email field, added as a child by first and last name. setUp
 * signs in before each test, so every server call has a user.
 */
package quavatix.com.quavatix.family

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import quavatix.com.quavatix.R
import quavatix.com.quavatix.models.User
import quavatix.com.quavatix.support.TestBackend

@RunWith(RobolectricTestRunner::class)
class FamilymemberFormTest {
    lateinit var ann: User

    @Before
    fun setUp() {
        ann = TestBackend.signedIn()
    }

    /**
     * The extra is always put, even when memberId is null. The first test relies on a null value
     * to open an empty form.
     */
    private fun open(memberId: String?) = Robolectric.buildActivity(FamilymemberForm::class.java,
            Intent(RuntimeEnvironment.getApplication(), FamilymemberForm::class.java).putExtra("family_member_id", memberId)).setup().get()

    private fun field(activity: Activity, id: Int) = activity.findViewById<EditText>(id)

    @Test
    fun aMemberIsInvitedByEmailOrAddedAsAChildByName() {
        var activity = open(null)
        field(activity, R.id.familyMemberEmailField).setText("bob")
        activity.findViewById<Button>(R.id.saveFamilyMemberButton).performClick()
        // Without an @, the email is rejected with a message and the activity stays open.
        assertTrue(TestBackend.texts(activity).any { it.contains("Please enter the member's email") })
        field(activity, R.id.familyMemberEmailField).setText("bob@example.com")
        activity.findViewById<Button>(R.id.saveFamilyMemberButton).performClick()
        TestBackend.waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The new member is members[1] because the signed-in user comes first. memberJson gives
        // the member as the server would return it.
        assertEquals("bob@example.com", TestBackend.server.memberJson(TestBackend.server.members[1]).getString("email"))

        activity = open(null)
        // An email typed before choosing to add by name is not kept
        field(activity, R.id.familyMemberEmailField).setText("cid@example.com")
        activity.findViewById<Button>(R.id.addWithoutEmail).performClick()
        assertEquals(View.GONE, field(activity, R.id.familyMemberEmailField).visibility)
        field(activity, R.id.familyMemberFirstNameField).setText("Cid")
        field(activity, R.id.familyMemberLastNameField).setText("Doe")
        activity.findViewById<Button>(R.id.saveFamilyMemberButton).performClick()
        TestBackend.waitFor { activity.isFinishing }
        // The child is third on the server. It is flagged is_child, carries the joined full name
        // and has no email, even though one was typed earlier.
        val child = TestBackend.server.memberJson(TestBackend.server.members[2])
        assertEquals("Cid Doe", child.getString("full_name"))
        assertTrue(child.getBoolean("is_child"))
        assertEquals("", child.optString("email"))
    }

    @Test
    fun editingLoadsTheMemberWithItsFieldsAndSavesIt() {
        // The child is created straight through the API before the form opens, so the form has to
        // load it by id.
        val child = TestBackend.call("POST", "/api/family_members.json", ann, org.json.JSONObject().put("family_member",
                org.json.JSONObject().put("first_name", "Cid").put("last_name", "Doe").put("is_child", true))).getJSONObject("family_member")
        // Save before the member has loaded adds no one
        val activity = synchronized(TestBackend.server) {
            open(child.getInt("id").toString()).also { it.findViewById<Button>(R.id.saveFamilyMemberButton).performClick() }
        }
        // The test waits both for the loaded first name and for every request to be answered, so
        // the count check below cannot race a late save.
        TestBackend.waitFor { field(activity, R.id.familyMemberFirstNameField).text.toString() == "Cid" && TestBackend.allAnswered() }
        // Still two members, so the early save created no one.
        assertEquals(2, TestBackend.server.members.size)
        assertEquals(View.VISIBLE, field(activity, R.id.familyMemberFirstNameField).visibility)
        // A loaded child shows the name fields and hides the email field.
        assertEquals(View.GONE, field(activity, R.id.familyMemberEmailField).visibility)
        field(activity, R.id.familyMemberFirstNameField).setText("Cyd")
        activity.findViewById<Button>(R.id.saveFamilyMemberButton).performClick()
        TestBackend.waitFor { activity.isFinishing }
        // Saving the edit changes the same member at index 1 instead of adding a new one.
        assertEquals("Cyd", TestBackend.server.memberJson(TestBackend.server.members[1]).getString("first_name"))
    }
}
