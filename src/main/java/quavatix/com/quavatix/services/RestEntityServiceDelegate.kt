/*
 * Callbacks a RestEntityService reports to: one per operation result, plus error display and
 * logout.
 */
package quavatix.com.quavatix.services

import org.json.JSONObject

interface RestEntityServiceDelegate {
    fun entityFound(response: JSONObject)
    fun entityCreated(response: JSONObject)
    fun entityUpdated(response: JSONObject)
    fun entityDeleted(response: JSONObject)
    fun allFetched(response: JSONObject)
    fun displayError(message: String)
    fun logout()
}
