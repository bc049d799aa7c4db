/*
 * Adds sign-in and password-reset callbacks to the general REST delegate.
 */
package quavatix.com.quavatix.services

import org.json.JSONObject

interface LoginServiceDelegate : RestServiceDelegate {
    fun loggedIn(response: JSONObject?)
    fun passwordEmailSent(response: JSONObject?)
}
