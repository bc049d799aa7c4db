/*
 * Starts the launch screen with and without a locally stored user. It checks which screen starts
 * next and whether the launch screen finishes itself.
 */
package quavatix.com.quavatix.launch

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import quavatix.com.quavatix.R
import quavatix.com.quavatix.home.HomeActivity
import quavatix.com.quavatix.loginsignup.LoginSignupActivity
import quavatix.com.quavatix.loginsignup.SignupFlowActivity
import quavatix.com.quavatix.models.User
import quavatix.com.quavatix.support.TestBackend

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {
    @Test
    fun withoutStoredUserTheLaunchScreenShows() {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        assertEquals("Sign up", activity.findViewById<Button>(R.id.startButton).text.toString())
        assertEquals("Terms of service", activity.findViewById<Button>(R.id.termsButton).text.toString())

        // Login opens the login/signup screen with the login flag set and leaves the launch screen
        // open.
        activity.findViewById<Button>(R.id.loginButton).performClick()
        val login = shadowOf(activity).nextStartedActivity
        assertEquals(LoginSignupActivity::class.java.name, login.component!!.className)
        assertTrue(login.getBooleanExtra("login", false))
        assertFalse(activity.isFinishing)

        // Sign up opens the same screen without the flag being asserted and finishes the launch
        // screen.
        activity.findViewById<Button>(R.id.startButton).performClick()
        assertEquals(LoginSignupActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun storedUsersAreRoutedHomeOrToTheSignupFlow() {
        // Starts from a reset backend so a user can be signed up and saved as the stored one.
        TestBackend.reset()
        val user = TestBackend.signUp("Ann", "ann@example.com", signupDone = false)
        user.save()
        var activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // A stored user created with signupDone = false is sent to the signup flow.
        assertEquals(SignupFlowActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Setting has_signup_flow and saving again routes the next launch home, and the launch
        // screen finishes.
        user.has_signup_flow = true
        user.save()
        activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
