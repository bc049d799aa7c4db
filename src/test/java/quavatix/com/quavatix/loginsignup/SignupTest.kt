/*
 * Covers LoginSignupActivity's signup mode, the default when no login extra is given. A filled
 * form is posted to a freshly reset backend, and the test waits for the User row and compares it
 * with the server's record. An empty form must show every validation message and post nothing.
 */
package quavatix.com.quavatix.loginsignup

import android.widget.Button
import android.widget.EditText
import com.orm.SugarRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import quavatix.com.quavatix.R
import quavatix.com.quavatix.models.User
import quavatix.com.quavatix.support.TestBackend

@RunWith(RobolectricTestRunner::class)
class SignupTest {
    lateinit var activity: LoginSignupActivity

    @Before
    fun setUp() {
        TestBackend.reset()
        activity = Robolectric.buildActivity(LoginSignupActivity::class.java).setup().get()
    }

    @Test
    fun signingUpStoresTheUserAndOpensTheSignupFlow() {
        activity.findViewById<EditText>(R.id.firstNameField).setText("Ann")
        activity.findViewById<EditText>(R.id.lastNameField).setText("Doe")
        activity.findViewById<EditText>(R.id.emailField).setText("ann@example.com")
        activity.findViewById<EditText>(R.id.passwordField).setText("secret")
        activity.findViewById<Button>(R.id.doneButton).performClick()
        // The row is saved only after the server answers, so its presence means the round trip
        // finished.
        TestBackend.waitFor { SugarRecord.listAll(User::class.java).isNotEmpty() }

        val user = SugarRecord.listAll(User::class.java).last()
        assertEquals("Ann", user.first_name)
        // remote_id and access_token come from the server's record, not from the form.
        assertEquals(TestBackend.server.users[0].getInt("id"), user.remote_id)
        assertEquals(TestBackend.server.users[0].getString("access_token"), user.access_token)
        // first_platform is set by the app itself; no field supplies it.
        assertEquals("android", user.first_platform)
        // A new account is sent to the signup flow.
        assertEquals(SignupFlowActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun anEmptyFormShowsEveryMessageAndSendsNothing() {
        // With every field empty, both email messages, required and invalid, are expected
        // together.
        activity.findViewById<Button>(R.id.doneButton).performClick()
        val shown = TestBackend.texts(activity).joinToString("\n")
        for (message in listOf("Email is required", "Email is invalid", "First name is required",
                "Last name is required", "Password is required")) {
            // The message is also the assertion's label, so a failure names the text that was
            // missing.
            assertTrue(message, shown.contains(message))
        }
        assertTrue(TestBackend.server.users.isEmpty())
    }
}
