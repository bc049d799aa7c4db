/*
 * SignupFragment is the signup form inside LoginSignupActivity. When its view is created it
 * switches the activity's shared controls into signup mode and points the activity's Done button
 * at signup. signup builds a User from the fields, the device time zone and the locale, validates
 * it through the activity, and then starts UserService.create. The result comes back through the
 * RestEntityServiceDelegate callbacks: entityCreated saves the user and goes home, displayError
 * shows an Alerter banner, and the other callbacks do nothing.
 */
package quavatix.com.quavatix.loginsignup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment

import quavatix.com.quavatix.R
import quavatix.com.quavatix.models.User
import quavatix.com.quavatix.services.RestEntityServiceDelegate
import quavatix.com.quavatix.services.UserService

import com.tapadoo.alerter.Alerter

import java.io.UnsupportedEncodingException
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

class SignupFragment : Fragment(), RestEntityServiceDelegate {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.signup_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<EditText>(R.id.firstNameField).requestFocus()

        val loginActivity = activity as LoginSignupActivity

        // loginMode false marks the activity as showing signup, and the button swap shows
        // loginButton so the user can switch back to the login form.
        loginActivity.loginMode = false
        loginActivity.findViewById<Button>(R.id.signupButton).visibility = View.INVISIBLE
        loginActivity.findViewById<Button>(R.id.loginButton).visibility = View.VISIBLE
        loginActivity.findViewById<TextView>(R.id.newToQuavatix).visibility = View.INVISIBLE
        loginActivity.findViewById<TextView>(R.id.haveAccount).visibility = View.VISIBLE
        loginActivity.setTitle(R.string.sign_up_title)

        // The Done button belongs to the activity, not this fragment, so its listener is replaced
        // each time this view is created.
        loginActivity.findViewById<Button>(R.id.doneButton).setOnClickListener {
            signup()
        }
    }

    fun signup(){
        // A click may still arrive after the fragment has been detached, and in that case it
        // returns before requireView can throw.
        if (activity == null){
            return
        }

        val user = User()
        user.first_name = requireView().findViewById<EditText>(R.id.firstNameField).getText().toString()
        user.last_name = requireView().findViewById<EditText>(R.id.lastNameField).getText().toString()
        user.email = requireView().findViewById<EditText>(R.id.emailField).getText().toString()
        user.password = requireView().findViewById<EditText>(R.id.passwordField).getText().toString()
        user.password_confirmation = requireView().findViewById<EditText>(R.id.passwordField).getText().toString()
        user.first_platform = "android"
        val timezone = TimeZone.getDefault()
        // The id is an IANA name such as "America/New_York", and toLanguageTag gives a BCP 47 tag
        // such as "en-US".
        user.timezone = timezone.id
        user.locale = Locale.getDefault().toLanguageTag()

        val activity = activity as LoginSignupActivity

        // When validation fails, the method returns and no request is sent.
        if (!activity.isValid(user, false)) {
            return
        }

        UserService.userToken = null
        // UserService keeps one shared delegate, so this fragment registers before create and
        // receives the callbacks for this request.
        UserService.delegate = this
        UserService.create(user)

    }

    override fun entityCreated(response: JSONObject) {
        // This lookup sits outside the try, so a response without a "user" object throws here.
        val userJson = response["user"] as JSONObject
        try {
            // Only UnsupportedEncodingException is caught, and if save throws it, redirectHome is
            // skipped and the form stays on screen.
            User(requireActivity().applicationContext, userJson).save()
            (activity as LoginSignupActivity).redirectHome()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
    }

    override fun displayError(message: String) {
        // requireActivity throws if the error arrives after the fragment has been detached.
        Alerter.create(requireActivity())
            .setTitle(R.string.error_title)
            .setText(message)
            .setBackgroundColorRes(R.color.error)
            .show()
    }

    /**
     * Signup only creates an entity, so this and the remaining delegate callbacks do nothing.
     */
    override fun entityUpdated(response: JSONObject) {

    }

    override fun entityDeleted(response: JSONObject) {

    }

    override fun allFetched(response: JSONObject) {

    }

    override fun entityFound(response: JSONObject) {

    }

    override fun logout() {

    }

}
