/*
 * Checks calendar rules without the full screens where possible. It covers how CalendarItem reads
 * and writes the server's JSON, how allFetched groups items under day headers, and how the event
 * form keeps start and end in order. It also covers when EndlessScrollListener asks for another
 * page.
 */
package quavatix.com.quavatix.home

import android.content.Intent
import android.widget.EditText
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import quavatix.com.quavatix.events.EventFormActivity
import quavatix.com.quavatix.models.CalendarItem
import quavatix.com.quavatix.support.TestBackend
import quavatix.com.quavatix.utils.EndlessScrollListener
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CalendarRulesTest {
    @Test
    fun calendarItemsRoundTripTheServersFormats() {
        // reset clears the backend first, so items[0] and users[0] belong to this test.
        TestBackend.reset()
        val ann = TestBackend.signUp("Ann", "ann@example.com")
        TestBackend.event(ann, "Dentist", 1, 9)
        val sent = TestBackend.server.items[0]
        val item = CalendarItem(TestBackend.server.itemJson(TestBackend.server.items[0], TestBackend.server.users[0]))
        // starts_at is formatted back in the server's pattern with a US locale, so it compares
        // equal to the text that was sent.
        assertEquals(sent.getString("starts_at"), SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(item.starts_at!!))
        assertEquals(listOf(ann.remote_id), item.member_ids.toList())
        assertEquals("A", item.calendar_item_participants!![0].initialLetter)
        assertEquals("Ann Doe", item.owner!!.name)
        // current_owner is true because the item is rendered for users[0], who created it.
        assertTrue(item.current_owner)

        // With recurring_events_until set, toJson writes it as date only (the first ten characters
        // of starts_at) and leaves out recurring_count.
        item.recurring_events_until = item.starts_at
        val json = item.toJson()
        assertEquals(sent.getString("starts_at"), json.getString("starts_at"))
        assertEquals(sent.getString("starts_at").substring(0, 10), json.getString("recurring_events_until"))
        assertFalse(json.has("recurring_count"))
        assertEquals(ann.remote_id, (json.get("member_ids") as JSONArray).getInt(0))
    }

    @Test
    fun allFetchedPutsOneHeaderBeforeEachDayAndSkipsUndatedItems() {
        val ann = TestBackend.signedIn()
        for ((title, day) in listOf("A" to 1, "B" to 1, "C" to 2)) TestBackend.event(ann, title, day, 9)
        TestBackend.call("POST", "/api/calendar_items.json", ann, JSONObject().put("calendar_item", JSONObject().put("title", "Undated").put("type", "Event")))
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(quavatix.com.quavatix.R.id.homeContainer) as CalendarFragment
        // The list is cleared so only this allFetched result is inspected.
        fragment.calendarItems.clear()
        fragment.allFetched(TestBackend.call("GET", "/api/calendar_items.json", ann))
        // Three dated items over two days give header, A, B, header, C. The undated item gets no
        // row.
        assertEquals(listOf(true, false, false, true, false), fragment.calendarItems.map { it.isSectionTitle })
        assertEquals(listOf("A", "B", "C"), fragment.calendarItems.filter { !it.isSectionTitle }.map { it.title })
    }

    @Test
    fun startAndEndAdjustEachOther() {
        TestBackend.signedIn()
        val activity = Robolectric.buildActivity(EventFormActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), EventFormActivity::class.java)).setup().get()
        // at() changes the given Calendar in place and returns it. Month 0 is January, and seconds
        // are zeroed; comparing time.toString leaves out the milliseconds that getInstance keeps.
        fun at(calendar: Calendar, day: Int, hour: Int, minute: Int) = calendar.apply { set(2030, 0, day, hour, minute, 0) }

        at(activity.startDateCalendar, 10, 9, 15)
        at(activity.endDateCalendar, 12, 9, 15)
        // Worked case: a start of day 10 at 9:15 and an end of day 12 at 9:15 bring the end to one
        // hour after the start (day 10, 10:15). The end field shows it as MM/dd/yyyy.
        activity.adjustEndDate()
        assertEquals(at(Calendar.getInstance(), 10, 10, 15).time.toString(), activity.endDateCalendar.time.toString())
        assertEquals("01/10/2030", activity.findViewById<EditText>(quavatix.com.quavatix.R.id.endDateField).text.toString())

        at(activity.startDateCalendar, 10, 23, 30)
        at(activity.endDateCalendar, 10, 8, 0)
        activity.adjustEndDate()
        // A start of 23:30 pushes the end past midnight to 00:30 the next day.
        assertEquals(at(Calendar.getInstance(), 11, 0, 30).time.toString(), activity.endDateCalendar.time.toString())

        at(activity.startDateCalendar, 20, 18, 45)
        at(activity.endDateCalendar, 15, 8, 0)
        // A start of day 20 at 18:45, after an end of day 15 at 8:00, moves the start to the day
        // before the end with its time kept: day 14, 18:45.
        activity.adjustStartDate()
        assertEquals(at(Calendar.getInstance(), 14, 18, 45).time.toString(), activity.startDateCalendar.time.toString())

        at(activity.startDateCalendar, 15, 9, 0)
        activity.adjustStartDate()
        // A start of 9:00 on the end's own day, after the end's 8:00, is moved to one hour before
        // it, 7:00.
        assertEquals(at(Calendar.getInstance(), 15, 7, 0).time.toString(), activity.startDateCalendar.time.toString())
    }

    @Test
    fun endlessScrollAsksForTheNextPageOnlyAfterAFullPage() {
        val pages = ArrayList<Int>()
        // Page size 10. onScroll takes the first visible row, the visible count and the total.
        val listener = EndlessScrollListener(10)
        listener.setOnLoadMoreListener(object : EndlessScrollListener.OnLoadMoreListener {
            override fun onLoadMore(page: Int) { pages.add(page) }
        })
        listener.onScroll(null, 0, 5, 12)
        assertEquals(emptyList<Int>(), pages)
        // 6+5=11 stays below the total of 12. 7+5=12 reaches it, and page 2 is asked for.
        listener.onScroll(null, 6, 5, 12)
        listener.onScroll(null, 7, 5, 12)
        assertEquals(listOf(2), pages)
        // Reaching the end of 19 rows asks for no third page. Only 7 rows came after the 12, less
        // than the page size of 10.
        listener.onScroll(null, 14, 5, 19)
        assertEquals(listOf(2), pages)
        listener.resetLoader()
        // After resetLoader, a list of 4 rows, less than one page, asks for nothing.
        listener.onScroll(null, 0, 4, 4)
        assertEquals(listOf(2), pages)
    }
}
