/*
 * Walks SignupFlowActivity's six-page ViewPager for a user whose signup flow is not yet finished.
 * On each page the action button opens a form or moves on, the later button skips ahead, and back
 * steps one page back. The last action marks the flow finished on both the server and the local
 * User row, then opens Home. A recreated activity is checked first, to show that its first page
 * survives the activity being built again.
 */
package quavatix.com.quavatix.loginsignup

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.orm.SugarRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import quavatix.com.quavatix.R
import quavatix.com.quavatix.events.EventFormActivity
import quavatix.com.quavatix.families.InviteFamilyMembersActivity
import quavatix.com.quavatix.home.HomeActivity
import quavatix.com.quavatix.models.User
import quavatix.com.quavatix.support.TestBackend

@RunWith(RobolectricTestRunner::class)
class SignupFlowTest {
    @Test
    fun theSixPagesOpenTheirFormsAndTheLastLeadsHome() {
        TestBackend.reset()
        // signupDone false leaves has_signup_flow off, so the end of the test can see it turn
        // true; save() stores the user locally for the activity to read.
        TestBackend.signUp("Ann", "ann@example.com", signupDone = false).save()
        // Made again, as after turning the phone, the first page keeps its texts and action
        val restored = Robolectric.buildActivity(SignupFlowActivity::class.java).setup().recreate().get()
        // Pager fragments are attached by posted work, so the looper is idled before the texts are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(TestBackend.texts(restored).contains("Welcome! Create your first event"))
        restored.findViewById<Button>(R.id.flowActionButton).performClick()
        // The recreated page's button still starts the event form for a result.
        assertEquals(EventFormActivity::class.java.name, shadowOf(restored).nextStartedActivityForResult.intent.component!!.className)
        val activity = Robolectric.buildActivity(SignupFlowActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.signupFlowPager)
        // Idles first so that the fragment for the current item exists; fragments is indexed by
        // pager position.
        fun page(): View {
            shadowOf(Looper.getMainLooper()).idle()
            return activity.fragments!![pager.currentItem].requireView()
        }
        fun click(id: Int) = page().findViewById<Button>(id).performClick()

        assertEquals("Welcome! Create your first event", page().findViewById<TextView>(R.id.signupFlowTopTitle).text.toString())
        click(R.id.flowActionButton)
        val eventForm = shadowOf(activity).nextStartedActivityForResult
        assertEquals(EventFormActivity::class.java.name, eventForm.intent.component!!.className)
        // A RESULT_OK from the event form moves the pager from page 0 to page 1.
        shadowOf(activity).receiveResult(eventForm.intent, Activity.RESULT_OK, Intent())
        assertEquals(1, pager.currentItem)

        click(R.id.flowLaterButton)
        assertEquals(2, pager.currentItem)
        // Back moves the pager one page back instead of leaving the activity.
        activity.onBackPressed()
        assertEquals(1, pager.currentItem)
        click(R.id.flowLaterButton)
        click(R.id.flowLaterButton)
        // Page 3 hides its later button, so it can only be passed through its action.
        assertEquals(View.INVISIBLE, page().findViewById<Button>(R.id.flowLaterButton).visibility)
        click(R.id.flowActionButton)
        assertEquals("Invite family", page().findViewById<Button>(R.id.flowActionButton).text.toString())
        // Page 4's action starts the invite activity without a result and leaves the pager where
        // it is; later then moves to page 5.
        click(R.id.flowActionButton)
        assertEquals(InviteFamilyMembersActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        click(R.id.flowLaterButton)
        assertEquals(5, pager.currentItem)

        // Clears earlier starts so that the check below sees only what the last page's action
        // starts.
        shadowOf(activity).clearNextStartedActivities()
        click(R.id.flowActionButton)
        // The final action starts Home only after the server answers, so the test waits for the
        // start.
        TestBackend.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(TestBackend.server.users[0].getBoolean("has_signup_flow"))
        assertTrue(SugarRecord.listAll(User::class.java).last().has_signup_flow)
    }
}
