/*
 * Exercises account rules without driving the forms: isValid on LoginSignupActivity, the User JSON
 * constructors and toJson, and the errors LoginService hands to its delegate. The first test needs
 * only a built activity. The other two reset the shared backend and sign a user up first, so their
 * JSON comes from the server's own user records.
 */
package quavatix.com.quavatix.loginsignup

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import quavatix.com.quavatix.models.User
import quavatix.com.quavatix.services.LoginService
import quavatix.com.quavatix.services.LoginServiceDelegate
import quavatix.com.quavatix.support.TestBackend

@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    @Test
    fun isValidChecksOnlyTheEmailForProvidersAndEveryFieldOtherwise() {
        val activity = Robolectric.buildActivity(LoginSignupActivity::class.java).setup().get()
        val user = User()
        // With the provider flag set and no email, validation fails and the required message
        // appears among the window's texts.
        assertFalse(activity.isValid(user, true))
        assertTrue(TestBackend.texts(activity).any { it.trim() == "Email is required" })
        user.email = "not-an-email"
        // A malformed email passes when the flag is true, so in that case only the email's
        // presence is checked, not its form.
        assertTrue(activity.isValid(user, true))
        user.first_name = "Ann"
        user.last_name = "Doe"
        user.password = "secret"
        // Without the flag, the same malformed email fails even though every other field is
        // filled.
        assertFalse(activity.isValid(user, false))
        assertTrue(TestBackend.texts(activity).any { it.trim() == "Email is invalid" })
        user.email = "ann@example.com"
        assertTrue(activity.isValid(user, false))
    }

    @Test
    fun userJsonConstructorsReadTheServersShapes() {
        TestBackend.reset()
        TestBackend.signUp("Ann", "ann@example.com")
        val json = TestBackend.server.userJson(TestBackend.server.users[0])
        val user = User(RuntimeEnvironment.getApplication(), json)
        assertNull(user.timezone_offset)
        assertEquals("Ann", user.first_name)
        // The offset is stored as a string yet read back as the integer -300; with has_signup_flow
        // removed, the constructor reads it as false.
        json.put("timezone_offset", "-300").remove("has_signup_flow")
        val withOffset = User(RuntimeEnvironment.getApplication(), json)
        assertEquals(-300, withOffset.timezone_offset)
        assertFalse(withOffset.has_signup_flow)
        // The single-argument constructor still reads the offset but leaves first_name null, so it
        // reads fewer fields than the constructor that takes a context.
        val compact = User(json.put("has_signup_flow", true))
        assertEquals(-300, compact.timezone_offset)
        assertNull(compact.first_name)
        // Serialising a user must not carry a password key.
        assertFalse(user.toJson().has("password"))
    }

    @Test
    fun loginServiceErrorsReachTheLastDelegate() {
        TestBackend.reset()
        TestBackend.signUp("Ann", "ann@example.com")
        val errors = ArrayList<String>()
        LoginService.delegate = object : LoginServiceDelegate {
            override fun loggedIn(response: JSONObject?) {}
            override fun passwordEmailSent(response: JSONObject?) {}
            override fun displayError(message: String) { errors.add(message) }
        }
        // Three failing calls in a row all report to the delegate set above.
        LoginService.login("ann@example.com", "wrong")
        LoginService.resetPassword("nobody@example.com")
        LoginService.providerLogin(User())
        // Answers arrive on the main looper, so the test waits for the count instead of asserting
        // straight away.
        TestBackend.waitFor { errors.size == 3 }
        // Three errors collapse to two distinct messages, so one message comes twice; comparing as
        // a set ignores both the order and that repeat.
        assertEquals(setOf("Invalid email and/or password", "Invalid email address"), errors.toSet())
        // The delegate is a shared static, so it is cleared to keep this test's listener out of
        // later tests.
        LoginService.delegate = null
    }
}
