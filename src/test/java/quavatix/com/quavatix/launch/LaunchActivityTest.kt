package quavatix.com.quavatix.launch

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import quavatix.com.quavatix.R

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {
    @Test
    fun withoutStoredUserTheLaunchScreenShows() {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        assertEquals("Sign up", activity.findViewById<Button>(R.id.startButton).text.toString())
        assertEquals("Log in", activity.findViewById<Button>(R.id.loginButton).text.toString())
        assertEquals("Terms of service", activity.findViewById<Button>(R.id.termsButton).text.toString())
    }
}
