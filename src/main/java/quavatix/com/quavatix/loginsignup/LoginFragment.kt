/*
 * Shows the email and password log-in form inside LoginSignupActivity and sends what the user
 * typed to LoginService. When its view is created it puts the host activity into login mode,
 * switches which mode buttons and captions are visible, and points the activity's shared done
 * button at login(). login() makes this fragment LoginService's delegate before calling the
 * service, so the service's replies come back to loggedIn or displayError here. Both replies hide
 * the activity's loading indicator; a successful reply is turned into a saved User before the
 * activity redirects.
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
import quavatix.com.quavatix.services.LoginService
import quavatix.com.quavatix.services.LoginServiceDelegate
import quavatix.com.quavatix.services.RestServiceDelegate

import com.tapadoo.alerter.Alerter

import org.json.JSONObject

class LoginFragment : Fragment() , LoginServiceDelegate, RestServiceDelegate {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.login_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<EditText>(R.id.emailField).requestFocus()

        (activity as LoginSignupActivity).loginMode = true

        // hide the log-in switch, show the sign-up switch
        val loginSignupActivity = (activity as LoginSignupActivity)
        loginSignupActivity.findViewById<Button>(R.id.loginButton).visibility = View.INVISIBLE
        loginSignupActivity.findViewById<Button>(R.id.signupButton).visibility = View.VISIBLE
        loginSignupActivity.findViewById<TextView>(R.id.haveAccount).visibility = View.INVISIBLE
        loginSignupActivity.findViewById<TextView>(R.id.newToQuavatix).visibility = View.VISIBLE
        loginSignupActivity.setTitle(R.string.log_in_title)

        // The done button belongs to the activity, not this fragment, so this listener replaces
        // whatever listener that button had before.
        loginSignupActivity.findViewById<Button>(R.id.doneButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                login()
            }
        })

    }

    fun login(){
        // The delegate is a single shared property, so it has to be set before each call; whoever
        // set it last receives the reply.
        LoginService.delegate = this

        (activity as LoginSignupActivity).startLoading()

        // requireView throws IllegalStateException if this runs while the fragment has no view.
        val email = requireView().findViewById<EditText>(R.id.emailField).text.toString()
        val password = requireView().findViewById<EditText>(R.id.passwordField).text.toString()

        LoginService.login(email, password)
    }

    // ! LoginDelegate Callbacks ------------------------------------------------------------------*

    override fun loggedIn(response: JSONObject?) {

        // A reply can arrive after the fragment has left its activity; returning early keeps the
        // casts below from failing on null.
        if(activity == null) return

        (activity as LoginSignupActivity).stopLoading()

        // create and save user
        val userJSONObject = response!!.get("user") as JSONObject
        // The response must hold a "user" JSON object; a null response makes the !! above throw.
        val user = User(activity!!.applicationContext, userJSONObject)
        user.save()

        // navigate to home or signup flow
        (activity as LoginSignupActivity).redirectHome()
    }

    override fun passwordEmailSent(response: JSONObject?) {
        // Intentionally does nothing; this form never asks for a password email.
        return
    }

    override fun displayError(message:String){
        // Same detached-fragment guard as in loggedIn.
        if(activity == null) return
        (activity as LoginSignupActivity).stopLoading()
        Alerter.create(activity!!)
            .setTitle(R.string.error_title)
            .setText(message)
            .setBackgroundColorRes(R.color.error)
            .show()
    }

}
