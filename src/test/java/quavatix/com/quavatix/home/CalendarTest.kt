/*
 * Drives the home calendar list end to end against the test backend. setUp signs in, each test
 * seeds events by day offset from today, and open() launches home and waits for the first load.
 * The helpers look up the fragment, its items and the list again on each call, so they always read
 * what is current after a reload. The first test covers headers, row times, paging, a delete after
 * paging and pull-to-refresh. The second covers the date picker, the day strip, search and clear,
 * delete, and opening an item.
 */
package quavatix.com.quavatix.home

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import devs.mulham.horizontalcalendar.HorizontalCalendarView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import quavatix.com.quavatix.R
import quavatix.com.quavatix.events.EventFormActivity
import quavatix.com.quavatix.models.User
import quavatix.com.quavatix.support.TestBackend
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    lateinit var ann: User
    lateinit var activity: HomeActivity

    @Before
    fun setUp() {
        ann = TestBackend.signedIn()
    }

    private fun open() {
        activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Tests run their asserts only once the first fetch has filled the list.
        TestBackend.waitFor { fragment().calendarItems.isNotEmpty() }
    }

    private fun fragment() = activity.supportFragmentManager.findFragmentById(R.id.homeContainer) as CalendarFragment

    private fun titles() = fragment().calendarItems.map { it.title }

    private fun listView() = activity.findViewById<ListView>(R.id.calendarListView)

    @Test
    fun theDaysEventsComeUnderDateHeadersAndPageAndRefresh() {
        // Seeds one event today, one tomorrow, nine in two days, four in three days, and one
        // yesterday.
        TestBackend.event(ann, "Dentist", 0, 9)
        TestBackend.event(ann, "School", 1, 8)
        for (i in 1..9) TestBackend.event(ann, "Match $i", 2, 7 + i)
        for (i in 1..4) TestBackend.event(ann, "Game $i", 3, 8 + i)
        TestBackend.event(ann, "Yesterday", -1, 9)
        open()

        val items = fragment().calendarItems
        // Each day's header row carries the formatted start date of the event that follows it.
        assertEquals(listOf(items[1].formatedStartDate(), "Dentist", items[3].formatedStartDate(), "School"), titles().take(4))
        assertTrue(items[0].isSectionTitle)
        // The first page holds ten events (the first two, then Match 1 to 8) plus three day
        // headers, 13 rows in all. Match 9 needs the next page.
        assertEquals(13, items.size)
        val row = listView().adapter.getView(1, null, listView())
        // The seeded 9:00 event shows a one-hour span in 12-hour time with AM/PM, and its first
        // participant chip shows the owner's initial.
        assertEquals("09:00 AM", row.findViewById<TextView>(R.id.start_time_view).text.toString())
        assertEquals("10:00 AM", row.findViewById<TextView>(R.id.end_time_view).text.toString())
        assertEquals("A", (row.findViewById<LinearLayout>(R.id.participantsContainer).getChildAt(0) as TextView).text.toString())

        // Scrolling to the last rows asks for the next page. Even after paging, the event from
        // yesterday never appears.
        fragment().endlessScrollListener.onScroll(listView(), 5, 8, items.size)
        TestBackend.waitFor { titles().contains("Match 9") }
        assertFalse(titles().contains("Yesterday"))
        // A delete after paging leaves each remaining event once
        listView().adapter.getView(1, null, listView()).findViewById<Button>(R.id.calendarItemDeleteButton).performClick()
        // 12 rows fits School and Match 1 to 9 under their two headers once the first event is
        // gone.
        TestBackend.waitFor { titles().size == 12 }
        assertEquals(titles().distinct(), titles())

        TestBackend.event(ann, "Late", 0, 20)
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.calendarSwipeContainer)
        // The refresh listener is read from SwipeRefreshLayout's declared field mListener by
        // reflection and called directly, so no swipe gesture is needed.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        listener.isAccessible = true
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        TestBackend.waitFor { titles().contains("Late") }
    }

    @Test
    fun datePickerHorizontalCalendarSearchDeleteAndOpen() {
        TestBackend.event(ann, "Dentist", 0, 9)
        TestBackend.event(ann, "School", 1, 8)
        open()

        activity.findViewById<Toolbar>(R.id.homeToolbar).performClick()
        // Clicking the toolbar opens a date picker preset to today.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        val now = Calendar.getInstance()
        assertEquals(listOf(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)),
                listOf(picker.datePicker.year, picker.datePicker.month, picker.datePicker.dayOfMonth))
        val tomorrow = Calendar.getInstance()
        tomorrow.add(Calendar.DAY_OF_MONTH, 1)
        // Choosing tomorrow loads from that day on, so today's event drops out and tomorrow's
        // stays.
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH))
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestBackend.waitFor { !titles().contains("Dentist") && titles().contains("School") }

        val days = activity.findViewById<HorizontalCalendarView>(R.id.scrollingCalendarView).row
        // Each day cell of the horizontal strip is a TextView whose text ends in a newline and the
        // day-of-month number. The first cell matching today's number is clicked.
        val today = (0 until days.childCount).map { days.getChildAt(it) }.first {
            (it as TextView).text.toString().endsWith("\n" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) }
        today.performClick()
        TestBackend.waitFor { titles().contains("Dentist") }

        activity.findViewById<Button>(R.id.rightNavButton).performClick()
        val search = ShadowDialog.getLatestDialog() as AlertDialog
        val field = findEditText(search.window!!.decorView)!!
        field.setText("dent")
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The search result is one header plus the single match. The title shows the query, and
        // the right nav button turns into Clear, which brings the full list back.
        TestBackend.waitFor { titles().size == 2 && titles()[1] == "Dentist" }
        assertEquals("Search for: dent", activity.title.toString())
        val clear = activity.findViewById<Button>(R.id.rightNavButton)
        assertEquals("Clear", clear.text.toString())
        clear.performClick()
        TestBackend.waitFor { titles().contains("School") }

        val dentist = titles().indexOf("Dentist")
        listView().adapter.getView(dentist, null, listView()).findViewById<Button>(R.id.calendarItemDeleteButton).performClick()
        // Reloaded without the emptied day's header
        TestBackend.waitFor { titles().size == 2 && titles()[1] == "School" }
        // The event is gone from the server too, not only from the list.
        assertTrue(TestBackend.server.items.none { it.getString("title") == "Dentist" })

        val school = titles().indexOf("School")
        listView().performItemClick(null, school, 0)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(EventFormActivity::class.java.name, opened.component!!.className)
        // Clicking a row opens the event form with the item's remote id as a string extra.
        assertEquals(fragment().calendarItems[school].remote_id.toString(), opened.getStringExtra("calendar_item_id"))
    }

    /**
     * Walks the dialog's view tree depth first and returns the first EditText it finds, or null if
     * there is none.
     */
    private fun findEditText(view: View): EditText? {
        if (view is EditText) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findEditText(view.getChildAt(i))?.let { return it }
        return null
    }
}
