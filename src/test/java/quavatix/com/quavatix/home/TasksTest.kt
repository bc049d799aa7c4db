/*
 * Builds a family of Ann and Bob with four tasks on the backend and opens the tasks tab as Ann.
 * The first test checks ordering, checking off, deleting, assigning and opening tasks. The second
 * checks the task details screen with its edit, invite and participant actions. setUp waits until
 * the fragment holds three tasks and the family has loaded, and every test relies on that state.
 */
package quavatix.com.quavatix.home

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import quavatix.com.quavatix.R
import quavatix.com.quavatix.families.InviteFamilyMembersActivity
import quavatix.com.quavatix.models.CalendarItem
import quavatix.com.quavatix.models.User
import quavatix.com.quavatix.support.TestBackend
import quavatix.com.quavatix.tasks.TaskFormActivity
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TasksTest {
    lateinit var ann: User
    lateinit var bob: User
    lateinit var activity: HomeActivity

    @Before
    fun setUp() {
        ann = TestBackend.signedIn()
        TestBackend.member(ann, "Bob")
        bob = TestBackend.other()
        // Walk dog is marked finished with the notes Twice, so it starts after the unfinished
        // tasks and its details show those notes.
        val walk = TestBackend.event(ann, "Walk dog", 0, 9, "Task")
        TestBackend.call("PATCH", "/api/calendar_items/${walk.getInt("id")}.json", ann,
                JSONObject().put("calendar_item", JSONObject().put("status", "finished").put("content", "Twice")))
        TestBackend.event(ann, "Buy milk", 0, 10, "Task")
        TestBackend.event(bob, "Fix bike", 0, 11, "Task")
        // Bob's private task is not Ann's to see
        val party = TestBackend.event(bob, "Plan party", 0, 12, "Task")
        TestBackend.call("PATCH", "/api/calendar_items/${party.getInt("id")}.json", bob,
                JSONObject().put("calendar_item", JSONObject().put("visibility", "private")))
        activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.tasksTab).performClick()
        // Four tasks exist, but Bob's private one is hidden from Ann, so the fragment is expected
        // to hold three.
        TestBackend.waitFor { fragment().calendarItems!!.size == 3 && activity.family != null }
    }

    private fun fragment() = activity.supportFragmentManager.findFragmentById(R.id.homeContainer) as TasksFragment

    private fun titles() = fragment().calendarItems!!.map { it.title }

    /**
     * Builds the row for a title at its current index in the fragment's list, and that index
     * changes whenever the tasks reorder.
     */
    private fun row(title: String): View {
        val list = activity.findViewById<ListView>(R.id.tasksListView)
        return list.adapter.getView(titles().indexOf(title), null, list)
    }

    @Test
    fun tasksListUnfinishedFirstAndAreCheckedDeletedAssignedAndOpened() {
        // Unfinished tasks come first, and the finished Walk dog comes last.
        assertEquals(listOf("Buy milk", "Fix bike", "Walk dog"), titles())
        assertEquals(View.VISIBLE, row("Buy milk").findViewById<Button>(R.id.taskAssignButton).visibility)
        // The assign button shows on Ann's own task and is hidden on Bob's.
        assertEquals(View.INVISIBLE, row("Fix bike").findViewById<Button>(R.id.taskAssignButton).visibility)

        row("Buy milk").findViewById<TextView>(R.id.taskItemCheckView).performClick()
        // The rows take the new order at once
        assertEquals("Fix bike", (activity.findViewById<ListView>(R.id.tasksListView).adapter.getItem(0) as CalendarItem).title)
        // Checking Buy milk finishes it and sends it to the end, after the already finished Walk
        // dog.
        TestBackend.waitFor { titles() == listOf("Fix bike", "Walk dog", "Buy milk") }
        row("Walk dog").findViewById<TextView>(R.id.taskItemCheckView).performClick()
        // Unchecking Walk dog makes it unfinished again, and it moves to the front.
        TestBackend.waitFor { titles() == listOf("Walk dog", "Fix bike", "Buy milk") }
        assertEquals("finished", TestBackend.server.items.first { it.getString("title") == "Buy milk" }.getString("status"))

        row("Fix bike").findViewById<Button>(R.id.taskDeleteButton).performClick()
        // The backend started with four items, so three remain after the delete.
        TestBackend.waitFor { TestBackend.server.items.size == 3 }

        row("Walk dog").findViewById<Button>(R.id.taskAssignButton).performClick()
        // Assigning opens the activity's assign bottom sheet, and the test polls until it reports
        // expanded.
        TestBackend.waitFor { activity.assignSheetBehavior!!.state == BottomSheetBehavior.STATE_EXPANDED }

        activity.findViewById<Button>(R.id.addTaskButton).performClick()
        assertEquals(TaskFormActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<ListView>(R.id.tasksListView).performItemClick(null, titles().indexOf("Walk dog"), 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val task = activity.supportFragmentManager.findFragmentById(R.id.homeContainer) as TaskFragment
        assertEquals("Walk dog", task.task!!.title)

        // Answers that come after the user has gone back or left the tab
        synchronized(TestBackend.server) {
            // The refresh, the back navigation and both tab switches happen while this thread
            // holds the backend object's lock. allAnswered then waits until the held requests have
            // been served.
            task.refresh()
            activity.supportFragmentManager.popBackStackImmediate()
            activity.findViewById<Button>(R.id.tasksTab).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            activity.findViewById<Button>(R.id.listsTab).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        TestBackend.waitFor { TestBackend.allAnswered() }
    }

    @Test
    fun taskDetailsShowTheTaskAndAddParticipants() {
        activity.findViewById<ListView>(R.id.tasksListView).performItemClick(null, titles().indexOf("Walk dog"), 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals("Walk dog", activity.findViewById<TextView>(R.id.taskTitleValueLabel).text.toString())
        assertEquals("Twice", activity.findViewById<TextView>(R.id.taskNotesValue).text.toString())
        // The owner is shown as a one-letter label, and the task has one participant so far.
        assertEquals("A", (activity.findViewById<LinearLayout>(R.id.taskOwnerContainer).getChildAt(0) as TextView).text.toString())
        assertEquals(1, activity.findViewById<LinearLayout>(R.id.taskParticipantsContainer).childCount)

        activity.findViewById<Button>(R.id.rightNavButton).performClick()
        val edit = shadowOf(activity).nextStartedActivity
        assertEquals(TaskFormActivity::class.java.name, edit.component!!.className)
        // Walk dog was the first item created, so it is server.items[0], and its id is passed as
        // task_id.
        assertEquals(TestBackend.server.items[0].getInt("id").toString(), edit.getStringExtra("task_id"))

        activity.findViewById<Button>(R.id.addTextButon).performClick()
        val people = activity.findViewById<LinearLayout>(R.id.assignFamilyContainer)
        // The assign panel lists one family member to add.
        assertEquals(1, people.childCount)
        activity.findViewById<Button>(R.id.assignByEmailButton).performClick()
        val invite = shadowOf(activity).nextStartedActivity
        assertEquals(InviteFamilyMembersActivity::class.java.name, invite.component!!.className)
        // The invite screen receives the same item id as calendar_item_id.
        assertEquals(TestBackend.server.items[0].getInt("id").toString(), invite.getStringExtra("calendar_item_id"))

        // Opening the panel again and tapping the first member's button adds that member, which
        // takes the participant count from one to two.
        activity.findViewById<Button>(R.id.addIconButon).performClick()
        ((people.getChildAt(0) as LinearLayout).getChildAt(0) as Button).performClick()
        TestBackend.waitFor { activity.findViewById<LinearLayout>(R.id.taskParticipantsContainer).childCount == 2 }
    }
}
