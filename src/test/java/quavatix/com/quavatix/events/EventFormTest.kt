/*
 * Exercises EventFormActivity against TestBackend with Ann signed in. open waits until the form
 * has its family, so owner and participant choices exist. One test checks a new event's presets,
 * then saves it with recurrence, alert, visibility, owner, participant and all-day choices. The
 * other edits a stored event and checks that its saved choices survive a late family answer. It
 * also checks that an empty title is refused and that the chosen fields reach the server.
 */
package quavatix.com.quavatix.events

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class EventFormTest {
    lateinit var ann: User

    @Before
    fun setUp() {
        ann = TestBackend.signedIn()
    }

    private fun open(intent: Intent): EventFormActivity {
        val activity = Robolectric.buildActivity(EventFormActivity::class.java, intent).setup().get()
        TestBackend.waitFor { activity.family != null }
        return activity
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    @Test
    fun aNewEventStartsPresetAndIsSavedWithItsChoices() {
        val bob = TestBackend.member(ann, "Bob")
        val day = Calendar.getInstance()
        day.add(Calendar.DAY_OF_MONTH, 3)
        // The day three days ahead is passed as epoch milliseconds under "date", the way
        // HomeActivity.addEvent starts the form.
        val activity = open(Intent(RuntimeEnvironment.getApplication(), EventFormActivity::class.java).putExtra("date", day.timeInMillis))
        val nextHour = Calendar.getInstance()
        nextHour.add(Calendar.HOUR_OF_DAY, 1)
        nextHour.set(Calendar.MINUTE, 0)
        val time = SimpleDateFormat("hh:mm a", Locale.US)
        assertEquals(SimpleDateFormat("MM/dd/yyyy", Locale.US).format(day.time), activity.startDateField.text.toString())
        // The start time is preset to the next full hour, and the end time to the hour after that.
        assertEquals(time.format(nextHour.time), activity.startTimeField.text.toString())
        nextHour.add(Calendar.HOUR_OF_DAY, 1)
        assertEquals(time.format(nextHour.time), activity.endTimeField.text.toString())
        assertEquals("30 minutes before", activity.alertTypeSelect.selectedItem.toString())
        // The form starts with the signed-in user among the participants.
        assertTrue(activity.calendarItem!!.member_ids.contains(ann.remote_id!!))

        // Setting the start to 23:30 moves the end one hour later, to 00:30. That crosses
        // midnight, so the end date moves to the following day.
        activity.startTimePicker!!.onTimeSet(null, 23, 30)
        assertEquals("12:30 AM", activity.endTimeField.text.toString())
        day.add(Calendar.DAY_OF_MONTH, 1)
        assertEquals(SimpleDateFormat("MM/dd/yyyy", Locale.US).format(day.time), activity.endDateField.text.toString())

        // Repeat position 2 opens the recurrence sheet. It is saved as "Every Week" with 4
        // occurrences, as checked below.
        activity.repeatSelect.setSelection(2)
        idle()
        val sheet = BottomSheetBehavior.from(activity.findViewById<View>(R.id.selectRecurrenceSheet))
        TestBackend.waitFor { sheet.state == BottomSheetBehavior.STATE_EXPANDED }
        // A count left empty is not set
        activity.doneRecurrenceRulesButton.performClick()
        activity.occurrencesField.setText("4")
        activity.doneRecurrenceRulesButton.performClick()
        TestBackend.waitFor { sheet.state == BottomSheetBehavior.STATE_HIDDEN }

        activity.titleField.setText("Picnic")
        activity.locationField.setText("Park")
        // Alert position 5 is saved as a 60-minute alarm, and visibility position 1 as
        // private_item true.
        activity.alertTypeSelect.setSelection(5)
        activity.visibilitySelect.setSelection(1)
        // Owner position 1 is Bob, saved as assignee_id. Participant pick 1 adds him after Ann in
        // member_ids.
        activity.ownerSelect.setSelection(1)
        idle()
        // The pick as the dropdown reports it (Robolectric's setSelection would report it twice)
        activity.onItemSelected(activity.participantsSelect, null, 1, 1)
        activity.allDaySwitchButton.performClick()
        // Turning on all-day hides the end time field.
        assertEquals(View.INVISIBLE, activity.endTimeField.visibility)
        activity.saveEventButton.performClick()
        TestBackend.waitFor { activity.isFinishing }

        // RESULT_OK is what makes HomeActivity refresh the shown screen when the form was started
        // with FORM_REQUEST.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val saved = TestBackend.server.items.single()
        assertEquals("Picnic", saved.getString("title"))
        assertEquals("Park", saved.getString("address"))
        assertTrue(saved.getBoolean("all_day"))
        assertTrue(saved.getBoolean("private_item"))
        assertEquals(60, saved.getJSONArray("alarms").getInt(0))
        assertEquals("Every Week", saved.getString("recurring_type"))
        assertEquals(4, saved.getInt("recurring_events_number"))
        assertEquals(bob.getInt("member_id"), saved.getInt("assignee_id"))
        assertEquals(listOf(ann.remote_id, bob.getInt("member_id")), (0 until 2).map { saved.getJSONArray("member_ids").getInt(it) })
    }

    @Test
    fun anEventIsEditedKeepingItsChoicesAndAnEmptyTitleRefused() {
        val bobId = TestBackend.member(ann, "Bob").getInt("member_id")
        val dentist = TestBackend.event(ann, "Dentist", 1, 9)
        // Saved by the form as Every Month, for participants, with Bob as owner
        TestBackend.call("PATCH", "/api/calendar_items/${dentist.getInt("id")}.json", ann, JSONObject().put("calendar_item",
                JSONObject().put("recurring_type", "Every Month").put("private_item", true).put("assignee_id", bobId).put("user_id", bobId)
                .put("alarms", JSONArray().put(15))))
        val activity = open(Intent(RuntimeEnvironment.getApplication(), EventFormActivity::class.java)
                .putExtra("calendar_item_id", dentist.getInt("id").toString()))
        TestBackend.waitFor { activity.titleField.text.toString() == "Dentist" }
        assertEquals("Edit event", activity.title.toString())
        // The family answer arriving after the event keeps its choices
        activity.entityFound(TestBackend.call("GET", "/api/families/${ann.family_id}.json", ann))
        idle()
        // Positions 3, 1 and 1 are Every Month, the participants-only visibility and Bob as owner,
        // matching the PATCH above.
        assertEquals(listOf(3, 1, 1), listOf(activity.repeatSelect, activity.visibilitySelect, activity.ownerSelect).map { it.selectedItemPosition })

        activity.titleField.setText("")
        activity.saveEventButton.performClick()
        assertTrue(TestBackend.texts(activity).contains("Please enter a title"))
        // A refused save leaves processingSave false, so the next tap on save can go through.
        assertFalse(activity.processingSave)

        activity.titleField.setText("Dentist visit")
        // Alert position 0 is saved as an empty alarms array.
        activity.alertTypeSelect.setSelection(0)
        activity.saveEventButton.performClick()
        TestBackend.waitFor { activity.isFinishing }
        val saved = TestBackend.server.items.single()
        assertEquals("Dentist visit", saved.getString("title"))
        assertEquals("Every Month", saved.getString("recurring_type"))
        assertTrue(saved.getBoolean("private_item"))
        assertEquals(bobId, saved.getInt("assignee_id"))
        assertEquals(0, saved.getJSONArray("alarms").length())
    }
}
