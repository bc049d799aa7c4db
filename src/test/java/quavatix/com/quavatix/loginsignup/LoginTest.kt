package quavatix.com.quavatix.loginsignup

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.orm.SugarRecord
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
        TestBackend.waitFor { SugarRecord.listAll(User::class.java).isNotEmpty() }
        assertEquals("ann@example.com", SugarRecord.listAll(User::class.java).last().email)
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun wrongPasswordShowsTheError() {
        val activity = logIn("wrong")
        TestBackend.waitFor { TestBackend.texts(activity).contains("Invalid email and/or password") }
        assertEquals(View.INVISIBLE, activity.findViewById<MKLoader>(R.id.loadingView).visibility)
        assertTrue(SugarRecord.listAll(User::class.java).isEmpty())
    }

    @Test
    fun aProviderSignInStoresTheProvidersUser() {
        val activity = Robolectric.buildActivity(LoginSignupActivity::class.java).setup().get()
        activity.signInFromOauth("Bob", "Roe", "bob@example.com", -8, "google", "g-42", "https://photo", "FF0000")
        TestBackend.waitFor { SugarRecord.listAll(User::class.java).isNotEmpty() }
        val user = SugarRecord.listAll(User::class.java).last()
        assertEquals("google", user.provider)
        assertEquals("g-42", user.uid)
        assertEquals(SignupFlowActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
