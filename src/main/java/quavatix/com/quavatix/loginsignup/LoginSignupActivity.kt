/*
 * Hosts the log-in and sign-up forms and the Facebook and Google sign-in buttons, and sends every
 * successful sign-in down one save-and-redirect path. onCreate sets up both provider buttons, then
 * chooses a form fragment based on a "login" extra. Facebook results arrive through
 * callbackManager from onActivityResult and then go through a Graph "me" request. Google results
 * arrive under RC_SIGN_IN. Both paths build a User in signInFromOauth, check it with isValid, show
 * the loader and pass the user to LoginService with this activity as delegate. loggedIn or
 * entityCreated then hides the loader, saves the user from the response's "user" object and
 * redirects.
 */
package quavatix.com.quavatix.loginsignup

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.Button

import quavatix.com.quavatix.R
import quavatix.com.quavatix.base.BaseActivity
import quavatix.com.quavatix.home.HomeActivity
import quavatix.com.quavatix.launch.LaunchActivity
import quavatix.com.quavatix.models.User
import quavatix.com.quavatix.services.LoginService
import quavatix.com.quavatix.services.LoginServiceDelegate

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.tuyenmonkey.mkloader.MKLoader

import java.util.TimeZone

import net.hockeyapp.android.CrashManager

import org.json.JSONObject

class LoginSignupActivity : BaseActivity(), LoginServiceDelegate {

    /**
     * Request code that onActivityResult uses to tell the Google sign-in result apart from
     * Facebook results.
     */
    val RC_SIGN_IN = 100

    /**
     * Created in setupFacebookButton, which onCreate calls before any activity result can arrive;
     * onActivityResult dereferences it with !!.
     */
    var callbackManager: CallbackManager? = null

    /**
     * LoginFragment sets this to true when its view is created.
     */
    var loginMode = false

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any other request code is passed to Facebook's callback manager, which calls the
        // callback registered in setupFacebookButton.
        if (requestCode == RC_SIGN_IN) {
            // A missing field in the Google account makes a !! in handleGoogleSignin throw
            // NullPointerException, and that exception ends up in this catch.
            try {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                handleGoogleSignin(task)
            } catch (e: Exception) {

            }
        } else {
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW; title is not read.
     */
    fun showWebPage(title: String, url: String) {
        val viewIntent = Intent("android.intent.action.VIEW", Uri.parse(url))
        startActivity(viewIntent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        CrashManager.register(this)

        setContentView(R.layout.activity_login_signup)

        setSupportActionBar(findViewById(R.id.toolbar))

        // The provider buttons are set up first, so callbackManager exists before onActivityResult
        // can use it.
        setupFacebookButton()
        setupGoogleButton()

        // The log-in form opens only when the "login" extra equals Boolean true; missing extras,
        // or any other value, open the sign-up form.
        if (intent.extras != null && intent.extras!!.get("login") == true) {
            showSignin()
        } else {
            showSignup()
        }


        findViewById<Button>(R.id.loginButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showSignin()
            }
        })

        findViewById<Button>(R.id.signupButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showSignup()
            }
        })

        findViewById<Button>(R.id.forgotPasswordButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                resetPassword()
            }
        })

    }

    fun resetPassword() {
        val intent = Intent(this, ResetPasswordActivity::class.java)
        startActivity(intent)
    }

    fun setupFacebookButton() {
        // The Facebook SDK is initialised before LoginManager is used below.
        FacebookSdk.sdkInitialize(this.applicationContext)
        callbackManager = CallbackManager.Factory.create()
        // Inside the nested anonymous objects, this would mean the callback object, so the
        // activity is kept here to reach signInFromOauth.
        val _this = this
        LoginManager.getInstance().registerCallback(callbackManager!!,

                object : FacebookCallback<LoginResult> {
                    override fun onSuccess(result: LoginResult) {
                        val token = AccessToken.getCurrentAccessToken()
                        if (token != null) {
                            Log.d("FB", "TOKEN received")
                        }

                        // The "me" request returns the fields named in the parameters below;
                        // onCompleted turns them into the arguments for signInFromOauth.
                        val request = GraphRequest.newMeRequest(
                                token,
                                object : GraphRequest.GraphJSONObjectCallback {
                                    override fun onCompleted(json: JSONObject, response: GraphResponse) {
                                        // The name is split on single spaces, so "A B C" gives
                                        // first "A" and last "C", and a one-word name gives the
                                        // same word for both.
                                        val full_name = (json.get("name") as String).split(" ")
                                        val first_name = full_name.first()
                                        val last_name = full_name.last()
                                        val email = json.get("email") as String

                                        // Falls back to an offset of 0 when Facebook returns no
                                        // timezone. A half-hour zone comes as a fraction (5.5).
                                        var timezone = 0
                                        if (!json.isNull("timezone")) {
                                            // toInt truncates toward zero, so 5.5 becomes 5 and
                                            // -3.5 becomes -3.
                                            timezone = (json.get("timezone") as Number).toInt()
                                        }

                                        val uid = json.get("id") as String

                                        val photoUrl = "https://graph.facebook.com/" + uid + "/picture?type=large"
                                        val color = "FF0000"

                                        _this.signInFromOauth(first_name, last_name, email, timezone, "facebook", uid, photoUrl, color)


                                    }

                                })

                        val parameters = Bundle()
                        // onCompleted reads "name", "email", "timezone" and "id", so they must
                        // stay in this field list.
                        parameters.putString("fields", "id,name,link,email,location,timezone")
                        request.setParameters(parameters)
                        request.executeAsync()
                    }

                    override fun onCancel() {
                        Log.d("FB", "CANCEL")
                    }

                    override fun onError(exception: FacebookException) {
                        Log.d("FB", "ERRIR")
                    }
                }
        )

        findViewById<Button>(R.id.facebookButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Asks only for the "email" read permission; the result comes back through
                // onActivityResult and then callbackManager.
                LoginManager.getInstance().logInWithReadPermissions(this@LoginSignupActivity, listOf("email"))
            }
        })

    }

    /**
     * timezone_offset comes from the caller, while timezone is the device's default zone ID.
     * Validation runs in provider mode whenever provider is non-empty, which is true for both
     * callers here ("facebook" and "google"), so only the email is checked.
     */
    fun signInFromOauth(first_name: String, last_name: String, email: String, timezone: Int, provider: String, uid: String, photo_url: String, color: String) {

        val user = User()

        user.first_name = first_name
        user.last_name = last_name
        user.email = email
        user.timezone_offset = timezone

        val tz = TimeZone.getDefault()
        user.timezone = tz.id

        user.provider = provider
        user.uid = uid
        user.photo_url = photo_url
        user.color = color

        if (!isValid(user, !provider.equals(""))) {
            // isValid has already shown the error, so returning here skips the loader and the
            // service call.
            return
        }

        startLoading()
        // With the activity as delegate, the service's reply goes to this activity's callbacks,
        // not to LoginFragment's.
        LoginService.delegate = this
        LoginService.providerLogin(user)

    }

    fun startLoading(){
        val loadingView = findViewById<MKLoader>(R.id.loadingView)
        // INVISIBLE hides the loader but keeps its layout space, so the form does not shift when
        // it is shown or hidden.
        loadingView.visibility = View.VISIBLE
    }

    fun stopLoading(){
        val loadingView = findViewById<MKLoader>(R.id.loadingView)
        loadingView.visibility = View.INVISIBLE
    }

    var googleSignInClient : GoogleSignInClient? = null

    fun setupGoogleButton() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()
        // requestEmail is what makes account.getEmail available in handleGoogleSignin.
        googleSignInClient = GoogleSignIn.getClient(this, gso)

        findViewById<Button>(R.id.googleButton).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                val signInIntent = googleSignInClient!!.getSignInIntent()
                startActivityForResult(signInIntent, RC_SIGN_IN)
            }
        })
     }

    private fun handleGoogleSignin(completedTask: Task<GoogleSignInAccount>?) {
        try {
            // getResult throws ApiException when the sign-in failed; that case is handled by the
            // catch below.
            val account = completedTask!!.getResult(ApiException::class.java)


            val uid = account!!.id!!
            val first_name = account.getGivenName()!!
            val last_name = account.getFamilyName()!!
            val email = account.getEmail()!!
            val photoUrl = "https://graph.facebook.com/" + uid + "/picture?type=large"
            val color = "FF0000"

            signInFromOauth(first_name, last_name, email, -8, "google", uid, photoUrl, color)
        } catch (e: ApiException) {

            Log.w("ERROR", "signInResult:failed code=" + e.statusCode)

            // This calls the override below, so the loader is also hidden.
            displayError("signInResult:failed code=" + e.statusCode)

            e.printStackTrace()
        }

    }

    /**
     * Shared by both success callbacks. The user is saved before redirectHome, which reads
     * currentUser() and asserts that it is not null.
     */
    fun saveAndNext(response : JSONObject?) {

        // create and save user
        val userJSONObject = response!!.get("user") as JSONObject
        val user = User(applicationContext, userJSONObject)
        user.save()

        // navigate to home or signup flow
        redirectHome()
    }

    override fun loggedIn(response: JSONObject?) {
        stopLoading()

        saveAndNext(response)
    }

    override fun passwordEmailSent(response: JSONObject?) {
        // Intentionally does nothing; this activity never asks for a password email.
        return;
    }

    override fun entityCreated(response: JSONObject) {
        stopLoading()

        saveAndNext(response)
    }

    override fun displayError(message:String){
        // Hiding the loader here means any path that reports an error, including isValid, clears
        // the loading state.
        super.displayError(message)
        stopLoading()
    }

    // ! Navigation -------------------------------------------------------------------------------*

    fun showSignin(){

        // Create new fragment and transaction
        val fragment = LoginFragment()
        // replace removes whichever form currently fills formContainer. The transaction is not
        // added to the back stack, so Back goes to onBackPressed rather than the previous form.
        val transaction = supportFragmentManager.beginTransaction()

        // Replace signup form with login
        transaction.replace(R.id.formContainer, fragment)

        // Commit the transaction
        transaction.commit()

    }

    fun showSignup(){

        val fragment = SignupFragment()
        val transaction = supportFragmentManager.beginTransaction()

        transaction.replace(R.id.formContainer, fragment)

        transaction.commit();
    }

    /**
     * has_signup_flow chooses HomeActivity when true and SignupFlowActivity when false. finish()
     * then removes this screen, so Back does not return to it.
     */
    fun redirectHome(){
        val user = currentUser()!!
        if(user.has_signup_flow) {
            val homeIntent = Intent(this, HomeActivity::class.java)
            startActivity(homeIntent)
        } else {
            val signupFlowIntent = Intent(this, SignupFlowActivity::class.java)
            startActivity(signupFlowIntent)
        }
        finish()
    }

    override fun onBackPressed() {
        // LaunchActivity is started first; super then handles Back, which closes this activity
        // because no form transaction was added to the back stack.
        val intent = Intent(this, LaunchActivity::class.java)
        startActivity(intent)
        super.onBackPressed()
    }

    // Collects every validation error and shows them together; provider sign-ins only need an email.
    fun isValid(user: User, fromProvider: Boolean): Boolean {

        // If email is an empty string, it gets both the "required" line and, outside provider
        // mode, the "invalid" line, because an empty string is not null and does not match the
        // pattern.
        val res = this.resources

        var body = ""

        if (user.email == null || user.email.equals("")) {
            body += res.getString(R.string.email_is_required) + "\n"
        }

        if (!fromProvider) {

            if (user.email != null && !Patterns.EMAIL_ADDRESS.matcher(user.email!!).matches()) {
                body += res.getString(R.string.email_is_invalid) + "\n"
            }

            if (user.first_name == null || user.first_name.equals("")) {
                body += res.getString(R.string.first_name_is_required) + "\n"
            }

            if (user.last_name == null || user.last_name.equals("")) {
                body += res.getString(R.string.last_name_is_required) + "\n"
            }

            if (user.password == null || user.password.equals("")) {
                body += res.getString(R.string.password_is_required) + "\n"
            }


        }

        // All collected lines are shown in a single displayError call, trailing newline included,
        // and the method then reports failure.
        if (!body.equals("")) {
            displayError(body)

            return false
        }

        return true
    }

}
