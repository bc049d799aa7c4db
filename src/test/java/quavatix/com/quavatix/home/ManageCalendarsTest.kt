/*
 * Supplies a fake phone calendar provider and checks the manage-calendars screen. After the
 * calendar permission is granted, the screen lists phone calendars merged with backend calendar
 * accounts. Tapping a phone calendar syncs its events to the backend, tapping an account toggles
 * it between connected and disconnected, and a button opens the provider picker. A second test
 * checks the calendar filtering rule and how CalendarAccount and CalendarData convert to and from
 * JSON.
 */
package quavatix.com.quavatix.home

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.ListView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import quavatix.com.quavatix.R
import quavatix.com.quavatix.models.CalendarAccount
import quavatix.com.quavatix.models.CalendarData
import quavatix.com.quavatix.models.CalendarItem
import quavatix.com.quavatix.support.TestBackend
import java.time.Duration

/** The phone's calendar provider, as the host would give it: three calendars (one without name or owner), one event. */
class PhoneCalendars : ContentProvider() {
    /**
     * Calendar 3 is a Google calendar with no owner, and it does not appear in the screen's list,
     * which shows only three rows.
     */
    private val calendars = listOf(
            mapOf("_id" to 1, "account_name" to "Phone", "account_type" to "LOCAL", "calendar_displayName" to "Family", "ownerAccount" to "Phone", "calendar_access_level" to "700"),
            mapOf("_id" to 2, "account_name" to "ann@gmail.com", "account_type" to "com.google", "calendar_displayName" to "ann@gmail.com", "ownerAccount" to "ann@gmail.com", "calendar_access_level" to "700"),
            mapOf("_id" to 3, "account_name" to "ann@gmail.com", "account_type" to "com.google", "calendar_displayName" to null, "ownerAccount" to null, "calendar_access_level" to "200"))
    /**
     * calendar_id is a string because query compares it with the selection-argument strings.
     */
    private val events = listOf(mapOf("_id" to 31, "calendar_id" to "1", "title" to "Doctor", "dtstart" to 1893484800000, "dtend" to 1893488400000, "allDay" to 0, "eventLocation" to "Clinic"))

    /**
     * A URI ending in calendars gets every calendar, and any other URI gets the events whose
     * calendar_id equals the first selection argument. Each row is built in projection order, with
     * null for any column the map lacks. The projection must be non-null.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val cursor = MatrixCursor(projection)
        val rows = if (uri.lastPathSegment == "calendars") calendars else events.filter { it["calendar_id"] == args!![0] }
        for (row in rows) cursor.addRow(projection!!.map { row[it] })
        return cursor
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    /**
     * The remaining provider operations do nothing: inserts return no URI, and deletes and updates
     * report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ManageCalendarsTest {
    @Test
    fun phoneCalendarsAndAccountsAreListedSyncedConnectedAndDisconnected() {
        val ann = TestBackend.signedIn()
        for ((provider, email, status) in listOf(Triple("Google", "ann@gmail.com", "connected"), Triple("Outlook", "ann@outlook.com", "disconnected"))) {
            TestBackend.call("POST", "/api/calendar_accounts.json", ann, JSONObject().put("calendar_account",
                    JSONObject().put("provider", provider).put("email", email).put("status", status)))
        }
        // Registers the fake under the calendar provider authority so the screen's calendar
        // queries reach it.
        Robolectric.setupContentProvider(PhoneCalendars::class.java, "com.android.calendar")
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        activity.displayManageCalendars()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The screen first asks for READ_CALENDAR. Robolectric records the request but does not
        // answer it, so the test grants the permission and delivers the result itself.
        assertEquals(Manifest.permission.READ_CALENDAR, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR)
        activity.onRequestPermissionsResult(2, arrayOf(Manifest.permission.READ_CALENDAR), intArrayOf(PackageManager.PERMISSION_GRANTED))

        val fragment = activity.supportFragmentManager.findFragmentById(R.id.homeContainer) as ManageCalendarsFragment
        TestBackend.waitFor { fragment.calendarAccounts != null }
        // The phone's Google calendar and the backend's Google account share one row, which gives
        // three rows: the local Family calendar, the Google row and the Outlook row.
        assertEquals(listOf("Family", "ann@gmail.com", "ann@outlook.com"), fragment.listItems.map { it.calendarDisplayName })
        // Only the connected Google account starts selected, while the disconnected Outlook
        // account and the Family calendar do not.
        assertEquals(listOf(false, true, false), fragment.listItems.map { it.isSelected })
        assertEquals("ann@gmail.com", fragment.listItems[1].calendarAccount!!.email)
        assertEquals(R.drawable.ic_google, fragment.listItems[1].iconResource)

        val list = activity.findViewById<ListView>(R.id.manageCalendarsListView)
        // Tapping the Family row sends its one event to the backend, and eventLocation arrives as
        // address.
        list.performItemClick(null, 0, 0)
        TestBackend.waitFor { TestBackend.server.items.isNotEmpty() }
        assertEquals("Doctor", TestBackend.server.items[0].getString("title"))
        assertEquals("Clinic", TestBackend.server.items[0].getString("address"))
        // Each tap waits for its answer, which a later screen would otherwise receive
        for ((row, status) in listOf(1 to "disconnected", 2 to "connected", 1 to "connected")) {
            list.performItemClick(null, row, 0)
            // Row 1 maps to the first account created (Google) and row 2 to the second (Outlook).
            // The taps therefore disconnect Google, connect Outlook and reconnect Google.
            TestBackend.waitFor { TestBackend.server.accounts[row - 1].getString("status") == status && TestBackend.allAnswered() }
        }
        assertFalse(TestBackend.texts(activity).contains("Could not connect to calendar account."))

        activity.findViewById<Button>(R.id.addCalendarButton).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.homeContainer) is CalendarProvidersFragment)
    }

    @Test
    fun calendarRules() {
        val fragment = ManageCalendarsFragment()
        fun phone(type: String, owner: String) = ManageCalendarsFragment.CalendarPhone(1, "ann@gmail.com", type, "", owner, "")
        // A Google calendar owned by its own account is accepted and one owned by another address
        // is not, while a local calendar is accepted even with another owner.
        assertTrue(fragment.isAcceptableCalendar(phone("com.google", "ann@gmail.com")))
        assertFalse(fragment.isAcceptableCalendar(phone("com.google", "holidays@group")))
        assertTrue(fragment.isAcceptableCalendar(phone("LOCAL", "holidays@group")))

        val google = CalendarAccount(JSONObject().put("id", 1).put("user_id", 2).put("provider", "Google").put("email", JSONObject.NULL))
        // The provider Google is held as the com.google account type but written back as Google,
        // and a JSON null email is left out of toJson.
        assertEquals("com.google", google.provider)
        assertEquals("Google", google.toJson().getString("provider"))
        assertFalse(google.toJson().has("email"))
        assertEquals("Outlook", CalendarAccount(JSONObject().put("id", 1).put("user_id", 2).put("provider", "Outlook")).toJson().getString("provider"))

        val data = CalendarData()
        data.calendar_title = "Family"
        // events is omitted from the JSON while the list is empty and is written as an array once
        // it has items.
        assertFalse(data.toJson().has("events"))
        data.events.add(CalendarItem().also { it.title = "Doctor" })
        assertEquals("Doctor", data.toJson().getJSONArray("events").getJSONObject(0).getString("title"))
        assertEquals("calendar_data", data.resourceName())
    }
}
