/*
 * Checks ResetPasswordActivity against the backend: an email is typed, the button is clicked, and
 * the test waits until the expected message shows in the window's texts. A known address is told
 * to check the mail, and an unknown one shows the server's error.
 */
package quavatix.com.quavatix.loginsignup

import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import quavatix.com.quavatix.R
import quavatix.com.quavatix.support.TestBackend

@RunWith(RobolectricTestRunner::class)
class ResetPasswordTest {
    /**
     * Each call builds a fresh activity, so the two cases share no screen state.
     */
    private fun reset(email: String): ResetPasswordActivity {
        val activity = Robolectric.buildActivity(ResetPasswordActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.resetPasswordEmailField).setText(email)
        activity.findViewById<TextView>(R.id.resetPasswordButton).performClick()
        return activity
    }

    @Test
    fun aKnownEmailIsToldToCheckTheMailAndAnUnknownOneGetsTheError() {
        TestBackend.reset()
        TestBackend.signUp("Ann", "ann@example.com")
        val known = reset("ann@example.com")
        TestBackend.waitFor { TestBackend.texts(known).contains("Please check your email") }
        val unknown = reset("nobody@example.com")
        TestBackend.waitFor { TestBackend.texts(unknown).contains("Invalid email address") }
    }
}
