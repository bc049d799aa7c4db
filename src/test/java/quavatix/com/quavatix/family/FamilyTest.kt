/*
 * Opens home, goes through the more tab and its first item to the family list, and checks the
 * rows, the avatar colour, the delete rules and navigation to the member form. The main looper is
 * idled for 100 ms after each navigation click so the new screen's views exist before they are
 * looked up.
 */
package quavatix.com.quavatix.family

import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import quavatix.com.quavatix.R
import quavatix.com.quavatix.home.HomeActivity
import quavatix.com.quavatix.support.TestBackend
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FamilyTest {
    @Test
    fun theFamilyListsMembersUserFirstAndDeletesOthersOnly() {
        val ann = TestBackend.signedIn()
        // Two added members plus the signed-in user make up the three rows the list waits for.
        val bob = TestBackend.member(ann, "Bob")
        TestBackend.member(ann, "Cid")
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.moreTab).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        activity.findViewById<ListView>(R.id.moreListView).performItemClick(null, 0, 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val list = activity.findViewById<ListView>(R.id.familyListView)
        TestBackend.waitFor { list.adapter != null && list.adapter.count == 3 }

        fun row(position: Int) = list.adapter.getView(position, null, list)
        // Row 0 is the signed-in user's full name, because the list puts that user first.
        assertEquals("Ann Doe", row(0).findViewById<TextView>(R.id.familyMemberNameView).text.toString())
        val icon = row(1).findViewById<TextView>(R.id.familyMemberIconView)
        assertEquals("B", icon.text.toString())
        // The icon background colour is the member's rgb_color hex string with a leading # added.
        assertEquals(android.graphics.Color.parseColor("#" + bob.getString("rgb_color")), (icon.background as GradientDrawable).color!!.defaultColor)

        // Deleting yourself only shows a message and leaves three members on the server. Deleting
        // another member removes them on the server, and the adapter drops to two rows.
        row(0).findViewById<TextView>(R.id.familyMemberDeleteButton).performClick()
        assertTrue(TestBackend.texts(activity).contains("You cannot remove yourself from the family"))
        assertEquals(3, TestBackend.server.members.size)
        row(1).findViewById<TextView>(R.id.familyMemberDeleteButton).performClick()
        TestBackend.waitFor { TestBackend.server.members.size == 2 }
        assertEquals(2, list.adapter.count)

        activity.findViewById<Button>(R.id.addFamilyMemberButton).performClick()
        assertEquals(FamilymemberForm::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Clicking position 1 opens the edit form with that member's server id passed as a string
        // extra, matching members[1] on the server.
        list.performItemClick(null, 1, 0)
        val edit = shadowOf(activity).nextStartedActivity
        assertEquals(TestBackend.server.members[1].getInt("id").toString(), edit.getStringExtra("family_member_id"))
    }
}
