/*
 * A single callback for showing an error message to the user.
 */
package quavatix.com.quavatix.services

interface RestServiceDelegate {
    fun displayError(message: String)
}
