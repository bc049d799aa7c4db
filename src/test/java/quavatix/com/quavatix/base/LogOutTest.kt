/*
 * Checks that logging out from the More tab deletes every stored User, clears posted
 * notifications, starts LaunchActivity and finishes the home screen.
 */
package quavatix.com.quavatix.base

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.widget.Button
import com.orm.SugarRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import quavatix.com.quavatix.R
import quavatix.com.quavatix.home.HomeActivity
import quavatix.com.quavatix.launch.LaunchActivity
import quavatix.com.quavatix.models.User
import quavatix.com.quavatix.support.TestBackend

@RunWith(RobolectricTestRunner::class)
class LogOutTest {
    @Test
    fun logOutFromMoreForgetsTheUserAndShowsTheLaunchScreen() {
        TestBackend.signedIn()
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val notifications = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A notification is posted first, so the later size check shows that log out removed it.
        notifications.notify(7, Notification())
        activity.findViewById<Button>(R.id.moreTab).performClick()
        // Running the main looper commits the More tab's fragment transaction, so its
        // rightNavButton exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val logOut = activity.findViewById<Button>(R.id.rightNavButton)
        assertEquals("Log out", logOut.text.toString())
        logOut.performClick()

        assertTrue(SugarRecord.listAll(User::class.java).isEmpty())
        assertEquals(0, shadowOf(notifications).size())
        assertEquals(LaunchActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
