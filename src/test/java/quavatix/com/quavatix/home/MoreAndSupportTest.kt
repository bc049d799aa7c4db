/*
 * Opens the More tab and checks each row. The first three rows open their fragments, and Refer a
 * friend starts a share chooser. Support opens a screen whose rows start email choosers or show
 * web pages under their own titles.
 */
package quavatix.com.quavatix.home

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import quavatix.com.quavatix.R
import quavatix.com.quavatix.family.FamilyFragment
import quavatix.com.quavatix.notifications.NotificationsFragment
import quavatix.com.quavatix.support.TestBackend
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MoreAndSupportTest {
    @Test
    fun moreRowsOpenTheirScreensAndSupportOffersEmailAndPages() {
        TestBackend.signedIn()
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        fun shown() = activity.supportFragmentManager.findFragmentById(R.id.homeContainer)
        // Taps a row of the list with id moreListView and then idles. The Support screen's rows
        // are tapped through the same id.
        fun tap(position: Int) {
            activity.findViewById<ListView>(R.id.moreListView).performItemClick(null, position, 0)
            idle()
        }
        activity.findViewById<Button>(R.id.moreTab).performClick()
        idle()
        // Texts before Family are skipped, so only the five menu rows are compared, in order.
        assertEquals(listOf("Family", "Notifications", "Manage calendars", "Refer a friend", "Support"),
                TestBackend.texts(activity).dropWhile { it != "Family" }.take(5))
        for ((position, type) in listOf(0 to FamilyFragment::class.java, 1 to NotificationsFragment::class.java, 2 to ManageCalendarsFragment::class.java)) {
            tap(position)
            assertTrue(type.isInstance(shown()))
            TestBackend.waitFor { activity.findViewById<View>(R.id.loadingView).visibility != View.VISIBLE }
            // Each opened screen is popped again so the next tap hits the More list.
            activity.supportFragmentManager.popBackStackImmediate()
            idle()
        }
        tap(3)
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // The chooser wraps the share intent, whose text is expected to mention Quavatix.
        assertTrue(share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Quavatix"))

        tap(4)
        assertTrue(shown() is SupportFragment)
        for ((position, address) in listOf(0 to "support@planner.example", 1 to "feedback@planner.example")) {
            tap(position)
            // Each email row starts a chooser whose inner intent carries the address as its first
            // EXTRA_EMAIL recipient.
            val email = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(address, email.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        }
        for ((position, page) in listOf(2 to ("Terms of service" to "http://www.planner.example/app-terms-of-service"),
                3 to ("Privacy policy" to "https://www.planner.example/app-privacy-policy"))) {
            tap(position)
            assertEquals(page.first, activity.title.toString())
            // The page rows set the activity title and load the page into the WebView, and the
            // URLs are compared exactly.
            assertEquals(page.second, shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
            activity.supportFragmentManager.popBackStackImmediate()
            idle()
        }
    }
}
