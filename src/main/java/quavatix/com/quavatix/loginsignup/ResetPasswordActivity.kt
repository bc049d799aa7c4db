/*
 * Sends a password reset request for the address typed into the email field when the reset button
 * is tapped, then shows a banner once the login service reports that the email went out. This
 * activity serves as the service's delegate, and only passwordEmailSent reacts; loggedIn does
 * nothing here.
 */
package quavatix.com.quavatix.loginsignup

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import quavatix.com.quavatix.R
import quavatix.com.quavatix.base.BaseActivity
import quavatix.com.quavatix.services.LoginService
import quavatix.com.quavatix.services.LoginServiceDelegate
import com.tapadoo.alerter.Alerter
import net.hockeyapp.android.CrashManager
import org.json.JSONObject

class ResetPasswordActivity : BaseActivity(), LoginServiceDelegate {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashManager.register(this)

        this.setContentView(R.layout.activity_reset_password)

        setSupportActionBar(this.findViewById<Toolbar>(R.id.resetToolbar))

        this.findViewById<TextView>(R.id.resetPasswordButton).setOnClickListener{
            triggerPasswordReset()
        }
    }

    /**
     * Reads the field's text as it is at tap time. No trimming or emptiness check happens here.
     */
    fun triggerPasswordReset() {
        // Set before the call so the reply reaches this activity and not whichever screen was
        // delegate before.
        LoginService.delegate = this
        LoginService.resetPassword(findViewById<EditText>(R.id.resetPasswordEmailField).text.toString())
    }

    override fun loggedIn(response: JSONObject?) { }

    /**
     * Shown as a transient banner over this screen, which stays open afterwards.
     */
    override fun passwordEmailSent(response: JSONObject?) {
        Alerter.create(this).setTitle("Please check your email")
                .setText("We emailed you instructions to reset your password")
                .setBackgroundColorRes(R.color.colorPrimary)
                .show()

    }
}
