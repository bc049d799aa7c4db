/*
 * Drives LoginSignupActivity's login path against the test backend: the fields are filled, done is
 * clicked, and the test runs the main looper until the Sugar database holds the user and the next
 * activity is started. Every test starts from a reset backend with one signed-up user whose
 * password is "secret". Provider sign-in and Facebook sign-in are covered too. The Facebook case
 * fires the login result itself by reaching into the SDK's callback map.
 */
package quavatix.com.quavatix.loginsignup

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.facebook.FacebookActivity
import com.facebook.FacebookCallback
import com.facebook.internal.CallbackManagerImpl
import com.facebook.login.LoginResult
import com.orm.SugarRecord
import org.json.JSONObject
import com.tuyenmonkey.mkloader.MKLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import quavatix.com.quavatix.R
import quavatix.com.quavatix.home.HomeActivity
import quavatix.com.quavatix.models.User
import quavatix.com.quavatix.support.TestBackend

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before
    fun setUp() {
        TestBackend.reset()
        TestBackend.signUp("Ann", "ann@example.com")
    }

    private fun logIn(password: String): LoginSignupActivity {
        // The "login" extra switches the activity to login mode; without it the same done button
        // signs up, as SignupTest shows.
        val intent = Intent(RuntimeEnvironment.getApplication(), LoginSignupActivity::class.java).putExtra("login", true)
        val activity = Robolectric.buildActivity(LoginSignupActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(R.id.emailField).setText("ann@example.com")
        activity.findViewById<EditText>(R.id.passwordField).setText(password)
        activity.findViewById<Button>(R.id.doneButton).performClick()
        return activity
    }

    @Test
    fun logInStoresTheUserAndOpensHome() {
        val activity = logIn("secret")
        // Logging in is asynchronous, and the appearance of a User row signals that the server's
        // answer was handled.
        TestBackend.waitFor { SugarRecord.listAll(User::class.java).isNotEmpty() }
        assertEquals("ann@example.com", SugarRecord.listAll(User::class.java).last().email)
        // A user whose signup flow is finished goes straight to Home.
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun wrongPasswordShowsTheError() {
        val activity = logIn("wrong")
        TestBackend.waitFor { TestBackend.texts(activity).contains("Invalid email and/or password") }
        // On failure the loading view is hidden again and nothing is stored locally.
        assertEquals(View.INVISIBLE, activity.findViewById<MKLoader>(R.id.loadingView).visibility)
        assertTrue(SugarRecord.listAll(User::class.java).isEmpty())
    }

    @Test
    fun aProviderSignInStoresTheProvidersUser() {
        val activity = Robolectric.buildActivity(LoginSignupActivity::class.java).setup().get()
        // Calls the provider path directly; the stored user keeps the provider and uid exactly as
        // passed.
        activity.signInFromOauth("Bob", "Roe", "bob@example.com", -8, "google", "g-42", "https://photo", "FF0000")
        TestBackend.waitFor { SugarRecord.listAll(User::class.java).isNotEmpty() }
        val user = SugarRecord.listAll(User::class.java).last()
        assertEquals("google", user.provider)
        assertEquals("g-42", user.uid)
        // A new provider user is sent to the signup flow rather than Home.
        assertEquals(SignupFlowActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun facebookLogInStartsFacebookAndStoresThePersonOfAHalfHourTimeZone() {
        val activity = Robolectric.buildActivity(LoginSignupActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.facebookButton).performClick()
        // The click only starts FacebookActivity and no result comes back here, so the test
        // delivers one by hand below.
        assertEquals(FacebookActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Facebook's answers: the login result to the button's callback, then the person's profile
        TestBackend.server.facebookProfile = JSONObject().put("id", "fb-7").put("name", "Raj Rao").put("email", "raj@example.com").put("timezone", 5.5)
        // CallbackManagerImpl keeps its registered callbacks in a private map; reflection reads
        // it, and single() requires that the activity registered exactly one.
        val callbacks = CallbackManagerImpl::class.java.getDeclaredField("callbacks").also { it.isAccessible = true }.get(activity.callbackManager)
        val login = (callbacks as Map<*, *>).values.single()!!
        @Suppress("UNCHECKED_CAST")
        val facebook = login.javaClass.getDeclaredField("val\$callback").also { it.isAccessible = true }.get(login) as FacebookCallback<LoginResult>
        // A success with a null token and the email permission granted; the app then asks for the
        // profile, which the server answers with facebookProfile set above.
        facebook.onSuccess(LoginResult(null, setOf("email"), setOf()))
        TestBackend.waitFor { SugarRecord.listAll(User::class.java).isNotEmpty() }
        val user = SugarRecord.listAll(User::class.java).last()
        // The stored user takes "facebook" as provider, the profile's id as uid, and the profile's
        // email.
        assertEquals(listOf("facebook", "fb-7", "raj@example.com"), listOf(user.provider, user.uid, user.email))
    }
}
