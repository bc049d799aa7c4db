/*
 * Seeds one family member and one event for today, opens home, and assigns the event from the
 * bottom sheet. It then checks that the server has the assignment and a single pending
 * notification, both tied to that member's member_id.
 */
package quavatix.com.quavatix.home

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import quavatix.com.quavatix.R
import quavatix.com.quavatix.support.TestBackend

@RunWith(RobolectricTestRunner::class)
class AssignTest {
    @Test
    fun anOwnedEventIsAssignedToAFamilyMemberFromTheSheet() {
        val ann = TestBackend.signedIn()
        val bob = TestBackend.member(ann, "Bob")
        TestBackend.event(ann, "Dentist", 0, 9)
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.homeContainer) as CalendarFragment
        // Two calendar rows (the day header and the event) and a loaded family are both needed
        // before the sheet can list people.
        TestBackend.waitFor { fragment.calendarItems.size == 2 && activity.family != null }

        val list = activity.findViewById<ListView>(R.id.calendarListView)
        // Row 1 is the event, since row 0 is its date header. The assign button is visible on it
        // because the signed-in user owns it.
        val row = list.adapter.getView(1, null, list)
        assertEquals(View.VISIBLE, row.findViewById<Button>(R.id.calendarItemAssignButton).visibility)
        row.findViewById<Button>(R.id.calendarItemAssignButton).performClick()
        TestBackend.waitFor { activity.assignSheetBehavior!!.state == BottomSheetBehavior.STATE_EXPANDED }
        val people = activity.findViewById<LinearLayout>(R.id.assignFamilyContainer)
        // The sheet holds two people rows. The click picks the second row's first child button,
        // which the asserts below tie to the added member.
        assertEquals(2, people.childCount)
        ((people.getChildAt(1) as LinearLayout).getChildAt(0) as Button).performClick()

        TestBackend.waitFor { TestBackend.server.assignments.isNotEmpty() && activity.assignSheetBehavior!!.state == BottomSheetBehavior.STATE_HIDDEN }
        // The assignee and the notification recipient are the member's member_id, not its family
        // member id.
        assertEquals(bob.getInt("member_id"), TestBackend.server.assignments[0].getInt("assignee_id"))
        val notification = TestBackend.server.notifications.single()
        assertEquals(bob.getInt("member_id"), notification.getInt("user_id"))
        assertEquals("pending", notification.getString("status"))
    }
}
