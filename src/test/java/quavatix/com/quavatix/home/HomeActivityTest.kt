/*
 * Signs a user in through the test backend and starts the home screen. It checks that the calendar
 * fragment shows first and that the family has loaded. Then it taps every bottom tab in turn and
 * checks that the home container holds that tab's fragment.
 */
package quavatix.com.quavatix.home

import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import quavatix.com.quavatix.R
import quavatix.com.quavatix.conversations.ConversationsFragment
import quavatix.com.quavatix.support.TestBackend

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @Test
    fun opensOnTheCalendarAndEachTabShowsItsFragment() {
        TestBackend.signedIn()
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The family arrives asynchronously, so the test polls until it is set before it reads the
        // first member's name.
        TestBackend.waitFor { activity.family != null }
        fun shown(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.homeContainer)
        assertTrue(shown() is CalendarFragment)
        assertEquals("Ann Doe", activity.family!!.family_members!![0].full_name)
        // The list ends on the calendar tab, so the loop also checks the return to the first tab.
        for ((tab, type) in listOf(R.id.tasksTab to TasksFragment::class.java, R.id.listsTab to ListsFragment::class.java,
                R.id.messagesTab to ConversationsFragment::class.java, R.id.moreTab to MoreFragment::class.java,
                R.id.calendarTab to CalendarFragment::class.java)) {
            activity.findViewById<Button>(tab).performClick()
            // Runs the queued main-thread work, so the fragment transaction started by the click
            // is committed before the container is inspected.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(type.isInstance(shown()))
            TestBackend.waitFor { activity.findViewById<View>(R.id.loadingView).visibility != View.VISIBLE }
        }
    }
}
