/*
 * Sends sign-in and password-reset requests and hands each outcome to the one delegate stored in
 * this object. Every call builds a fresh VolleyService and ApiController and posts a JSON body.
 * The callback then routes a non-null response to loggedIn or passwordEmailSent, and a null one to
 * displayError. The delegate is read when the callback runs, not when the request starts. If it is
 * null at that moment, the result is discarded without notice.
 */
package quavatix.com.quavatix.services

import quavatix.com.quavatix.models.User

import java.util.TimeZone

import android.util.Log

import org.json.JSONObject

object LoginService {
    /**
     * The object is a singleton, so every caller shares this listener; assigning a new one
     * replaces the previous one.
     */
    var delegate: LoginServiceDelegate? = null

    fun login(email: String?, password: String?) {
        val service = VolleyService()
        val controller = ApiController(service)
        val body = JSONObject()
        body.put("email", email)
        body.put("password", password)

        //Add the timezone
        val tz = TimeZone.getDefault()
        // Adds the device's default zone id, such as "America/New_York", next to the credentials.
        body.put("timezone", tz.id)

        controller.post("/api/tokens.json", body) { response, errorResponse ->
            if (response != null) {
//          TODO: Handle error cases better in the login screen
                if (delegate != null) {
                    delegate!!.loggedIn(response)
                }
            } else {
                if (delegate != null) {
                    Log.i("ERROR::: ", errorResponse.toString())
                    // The error response is only logged; the user always sees the same fixed
                    // credentials message, whatever the failure.
                    delegate!!.displayError("Invalid email and/or password")
                }
            }
        }
    }

    fun providerLogin(user: User) {
        val service = VolleyService()
        val controller = ApiController(service)
        // Starts from the user's own JSON and adds the provider field. It posts to the same tokens
        // endpoint as login, so it shares the loggedIn path and the same error text.
        val body = user.toJson()
        body.put("provider", user.provider)

        controller.post("/api/tokens.json", body) { response, errorResponse ->
            if (response != null) {
//          TODO: Handle error cases better in the login screen
                if (delegate != null) {
                    delegate!!.loggedIn(response)
                }
            } else {
                if (delegate != null) {
                    Log.i("ERROR::: ", errorResponse.toString())
                    delegate!!.displayError("Invalid email and/or password")
                }
            }
        }
    }

    fun resetPassword(email: String?) {
        val service = VolleyService()
        val controller = ApiController(service)
        val body = JSONObject()
        body.put("email", email)

        // Unlike the sign-in calls, this posts outside the /api prefix, and success goes to
        // passwordEmailSent.
        controller.post("/forgot-password.json", body) { response, errorResponse ->
            if (response != null) {
//          TODO: Handle error cases better in the login screen
                if (delegate != null) {
                    delegate!!.passwordEmailSent(response)
                }
            } else {
                if (delegate != null) {
                    delegate!!.displayError("Invalid email address")
                }
            }
        }
    }
}
