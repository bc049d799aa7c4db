/*
 * Robolectric tests of TaskFormActivity against TestBackend, for creating a task and for editing
 * one. Before each test, Ann is signed in and Bob is added to her family. Each test opens the form
 * through open, fills or changes fields, clicks save, waits for the activity to finish, and then
 * checks the one item stored on TestBackend.server. A task_id extra, given as a string, puts the
 * form into edit mode.
 */
package quavatix.com.quavatix.tasks

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import org.json.JSONObject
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
import quavatix.com.quavatix.utils.CustomSpinner
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TaskFormTest {
    lateinit var ann: User
    /**
     * Bob's member_id, which the tests expect in the saved item as assignee_id and as the first
     * member_ids entry.
     */
    var bobId = 0

    @Before
    fun setUp() {
        ann = TestBackend.signedIn()
        bobId = TestBackend.member(ann, "Bob").getInt("member_id")
    }

    /**
     * Views are read only after the family is loaded and the main looper has idled for 100 ms.
     * This way, main-thread work posted after the load has run before a test touches the spinners.
     */
    private fun open(intent: Intent): TaskFormActivity {
        val activity = Robolectric.buildActivity(TaskFormActivity::class.java, intent).setup().get()
        TestBackend.waitFor { activity.family != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return activity
    }

    private fun save(activity: TaskFormActivity) = activity.findViewById<Button>(R.id.saveTaskButton).performClick()

    @Test
    fun aNewTaskNeedsATitleAndIsSavedWithOwnerParticipantsAndVisibility() {
        val activity = open(Intent(RuntimeEnvironment.getApplication(), TaskFormActivity::class.java))
        // Saving with an empty title must show the prompt on screen. The later single() check also
        // proves that this failed save stored nothing.
        save(activity)
        assertTrue(TestBackend.texts(activity).contains("Please enter a title"))

        activity.findViewById<EditText>(R.id.taskTitleField).setText("Buy bread")
        activity.findViewById<EditText>(R.id.taskNotesField).setText("Wholemeal")
        // Position 1 of the owner spinner is expected to be Bob (see the assignee_id check).
        // Position 1 of the visibility spinner is expected to be "private".
        activity.findViewById<Spinner>(R.id.taskOwnerSelect).setSelection(1)
        activity.findViewById<Spinner>(R.id.taskVisibilitySelect).setSelection(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The pick as the dropdown reports it (Robolectric's setSelection would report it twice)
        activity.onItemSelected(activity.findViewById<CustomSpinner>(R.id.taskParticipantsSelect), null, 1, 1)
        save(activity)
        TestBackend.waitFor { activity.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // single() fails if zero items or more than one item were stored.
        val task = TestBackend.server.items.single()
        assertEquals("Buy bread", task.getString("title"))
        assertEquals("Wholemeal", task.getString("content"))
        assertEquals("Task", task.getString("type"))
        assertEquals(bobId, task.getInt("assignee_id"))
        assertEquals(bobId, task.getJSONArray("member_ids").getInt(0))
        assertEquals("private", task.getString("visibility"))
    }

    @Test
    fun editingLoadsTheTaskWithItsOwnerAndSavesIt() {
        val task = TestBackend.event(ann, "Fix bike", 0, 9, "Task")
        // Owner Bob and visible to participants, as the form sends them
        TestBackend.call("PATCH", "/api/calendar_items/${task.getInt("id")}.json", ann,
                JSONObject().put("calendar_item", JSONObject().put("assignee_id", bobId).put("visibility", "private")))
        val activity = open(Intent(RuntimeEnvironment.getApplication(), TaskFormActivity::class.java)
                .putExtra("task_id", task.getInt("id").toString()))
        // The owner spinner reaching position 1 (Bob) signals that the patched task has loaded
        // into the form.
        TestBackend.waitFor { activity.findViewById<Spinner>(R.id.taskOwnerSelect).selectedItemPosition == 1 }
        assertEquals("Fix bike", activity.findViewById<EditText>(R.id.taskTitleField).text.toString())
        assertEquals("Edit task", activity.title.toString())
        assertEquals(1, activity.findViewById<Spinner>(R.id.taskVisibilitySelect).selectedItemPosition)

        activity.findViewById<EditText>(R.id.taskTitleField).setText("Fix both bikes")
        save(activity)
        TestBackend.waitFor { activity.isFinishing }
        // The owner and the visibility set before the edit must survive a save that changes only
        // the title.
        assertEquals("Fix both bikes", TestBackend.server.items.single().getString("title"))
        assertEquals(bobId, TestBackend.server.items.single().getInt("assignee_id"))
        assertEquals("private", TestBackend.server.items.single().getString("visibility"))
    }
}
