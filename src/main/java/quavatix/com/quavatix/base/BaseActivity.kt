/*
 * Base screen holding the signed-in user, the family and the REST callbacks shared by the app's
 * activities. The user is read from the local SugarRecord store, taking the last stored User.
 * fetchFamily uses that user's token and family_id to ask FamilyService for the family, with this
 * activity set as delegate. The delegate callbacks are left empty here for subclasses to override.
 * Errors and notices appear as Alerter banners. Logging out wipes stored users, notifications and
 * social sign-ins before returning to the launch screen.
 */
package quavatix.com.quavatix.base

import android.app.NotificationManager
import android.content.Context
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import quavatix.com.quavatix.R
import quavatix.com.quavatix.home.HomeActivity
import quavatix.com.quavatix.launch.LaunchActivity
import quavatix.com.quavatix.models.Family
import quavatix.com.quavatix.models.User
import quavatix.com.quavatix.services.FamilyService
import quavatix.com.quavatix.services.RestEntityServiceDelegate

import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.orm.SugarRecord
import com.tapadoo.alerter.Alerter

import org.json.JSONObject

open class BaseActivity: AppCompatActivity(), RestEntityServiceDelegate {
    /**
     * This field is set by currentUser() whenever a stored user is found.
     */
    var currentUser: User? = null
    var familyService: FamilyService? = null
    var currentFragment: BaseFragment? = null
    var family: Family? = null

    override fun allFetched (response: JSONObject) {

    }

    /**
     * Expects response to hold a "family" object, and a missing key or non-object value throws.
     * The members are sorted relative to the current user, which must exist because it is
     * force-unwrapped.
     */
    open fun assignFamily (response: JSONObject) {
        val newFamily = response.get("family") as JSONObject
        family = Family(newFamily)
        family!!.sortFamilyMembers(currentUser()!!)
    }

    override fun entityCreated (response: JSONObject) {

    }

    override fun entityFound (response: JSONObject) {

    }

    override fun entityDeleted (response: JSONObject) {

    }

    override fun entityUpdated (response: JSONObject) {

    }

    /**
     * Queries the store on every call and treats the last User in the list as signed in. For
     * example, with two stored users the second is returned, and with none it returns null.
     */
    fun currentUser() : User? {
        val allUsers = SugarRecord.listAll(User::class.java)
        if (allUsers!!.size > 0) {
            currentUser = allUsers.last()
        } else {
            return null
        }
        return currentUser
    }

    fun fetchFamily() {
        if (currentUser() != null) {
            // FamilyService is a shared object, so the delegate and token set here replace
            // whatever was set on it before.
            familyService = FamilyService
            familyService!!.delegate = this
            familyService!!.userToken = currentUser()!!.access_token
            // This line throws if the stored user has no family_id.
            val familyId = currentUser()!!.family_id!!

            val params = JSONObject()
            familyService!!.find(familyId, params)
        }
    }

    override fun displayError(message: String) {
        // A HomeActivity's loading state is stopped before the error banner appears.
        if (this is HomeActivity) {
            this.stopLoading()
        }

        Alerter.create(this)
                .setTitle(R.string.error_title)
                .setText(message)
                .setBackgroundColorRes(R.color.error)
                .show()
    }

    open fun displaySuccess(message: String) {
        var title = resources.getString(R.string.notice_title)
        displaySuccess(title, message)
    }

    open fun displaySuccess(title: String, message: String) {
        Alerter.create(this)
                .setTitle(title)
                .setText(message)
                .setBackgroundColorRes(R.color.colorPrimary)
                .show()
    }

    fun logOut() {
        // Deleting every stored User makes currentUser() return null from here on.
        SugarRecord.deleteAll(User::class.java)
        val mNotificationManager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mNotificationManager.cancelAll()

        // Any exception from the Facebook SDK is swallowed so the rest of the logout still runs.
        try {
            //Facebook
            if (AccessToken.getCurrentAccessToken() != null) {
                LoginManager.getInstance().logOut()
            }
        }catch (e: Exception) {
            //do nothing
        }

        //Google
        val account = GoogleSignIn.getLastSignedInAccount(this)
        // Google sign-out completes through a listener, so the launch screen is shown only after
        // it finishes. Without a Google account the launch screen is shown at once.
        if (account != null) {
            // Configure sign-in to request the user's ID, email address, and basic
            // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build()

            // Build a GoogleSignInClient with the options specified by gso.
            var mGoogleSignInClient = GoogleSignIn.getClient(this, gso)
            mGoogleSignInClient.signOut()
                    .addOnCompleteListener(this, OnCompleteListener<Void> {
                        showLaunchActivity()
                    })

        } else {
            showLaunchActivity()
        }
    }


    /**
     * finish() removes this activity, so back navigation from the launch screen does not return
     * here.
     */
    fun showLaunchActivity() {
        val launchIntent = Intent(this, LaunchActivity::class.java)
        startActivity(launchIntent)
        finish()
    }


    /**
     * This delegate callback from a service is routed to the full logout above.
     */
    override fun logout() {
        logOut()
    }

}
