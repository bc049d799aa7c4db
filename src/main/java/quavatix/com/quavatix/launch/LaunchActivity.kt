/*
 * Decides at startup where to send the user and otherwise shows a launch screen with start, login
 * and terms buttons. onCreate starts crash reporting and analytics and initializes the Facebook
 * SDK. It then picks a route: a current Facebook access token, or at least one locally stored
 * User, leads to redirectHome. redirectHome uses the current user's has_signup_flow and remote_id
 * to choose the home screen, the signup flow or the launch screen. Any exception while choosing
 * falls back to loadLaunch, which is the only path that inflates a layout.
 */
package quavatix.com.quavatix.launch

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import quavatix.com.quavatix.R
import quavatix.com.quavatix.base.BaseActivity
import quavatix.com.quavatix.home.HomeActivity
import quavatix.com.quavatix.loginsignup.LoginSignupActivity
import quavatix.com.quavatix.loginsignup.SignupFlowActivity
import quavatix.com.quavatix.models.User
import com.facebook.AccessToken
import com.facebook.FacebookSdk
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import com.orm.SugarRecord
import net.hockeyapp.android.CrashManager

class LaunchActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppCenter.start(application, "<APP_CENTER_APP_SECRET>", Analytics::class.java, Crashes::class.java);

        CrashManager.register(this);

        // The SDK is initialized here because AccessToken is read just below.
        FacebookSdk.sdkInitialize(applicationContext)

        // A Facebook token skips the local check entirely; without one, any stored User row counts
        // as logged in.
        try {
            if (AccessToken.getCurrentAccessToken() == null) {
                if (this.userLoggedIn()) {
                    redirectHome()
                } else {
                    loadLaunch()
                }
            } else {
                redirectHome()
            }
        } catch (e: Exception) {
            this.loadLaunch()
        }

    }

    /**
     * Only the row count matters: one or more User records gives true and zero gives false,
     * whatever their content.
     */
    fun userLoggedIn(): Boolean {
        val users = SugarRecord.listAll(User::class.java)
        if (users.size > 0) {
            return true
        } else {
            return false
        }
    }

    /**
     * has_signup_flow true goes to HomeActivity; if it is false, a non-null remote_id goes to
     * SignupFlowActivity, and neither shows the launch screen; both redirects finish this activity
     * so back does not return here.
     */
    fun redirectHome() {
        if (this.currentUser()!!.has_signup_flow) {
            val intent = Intent(this, HomeActivity::class.java)
            startActivity(intent)
            finish()
        } else {
            if (this.currentUser()!!.remote_id != null) {
                val intent = Intent(this, SignupFlowActivity::class.java)
                startActivity(intent)
                finish()
            } else {
                this.loadLaunch()
            }
        }
    }

    fun loadLaunch() {
        setContentView(R.layout.launch_activity)
        val signupButton = findViewById<Button>(R.id.startButton)
        // The start button finishes this activity before opening the login/signup screen.
        signupButton.setOnClickListener {
            val intent = Intent(this@LaunchActivity, LoginSignupActivity::class.java)
            startActivity(intent)
            finish()
        }

        val loginButton = findViewById<Button>(com.quavatix.android.familycalendar.familyplanner.familyorganizer.R.id.loginButton)
        // The extra "login" set to true tells LoginSignupActivity to open in login mode; this
        // activity is not finished, so back returns here.
        loginButton.setOnClickListener {
            val intent = Intent(this@LaunchActivity, LoginSignupActivity::class.java)
            intent.putExtra("login", true)
            startActivity(intent)
        }

        val termsButton = findViewById<Button>(R.id.termsButton)
        termsButton.setOnClickListener {
            val title: String = resources.getString(R.string.terms_of_service)
            this@LaunchActivity.showWebPage(title ,"http://www.app.example/app-terms-of-service")
        }
    }

    /**
     * The URL goes to whatever app handles ACTION_VIEW.
     */
    fun showWebPage(title: String, url: String) {
        var i = Intent(Intent.ACTION_VIEW,
                Uri.parse(url))
        startActivity(i)
    }
}
