/*
 * Contract for a token-carrying HTTP client: GET, POST, PATCH and DELETE take a path and JSON
 * parameters, then report a response or error.
 */
package quavatix.com.quavatix.services

import org.json.JSONObject

interface ServiceInterface {
    var userToken: String?

    fun get(path: String, params: JSONObject, completionHandler: (JSONObject?, Any?) -> Unit)
    fun post(path: String, params: JSONObject, completionHandler: (JSONObject?, Any?) -> Unit)
    fun patch(path: String, params: JSONObject, completionHandler: (JSONObject?, Any?) -> Unit)
    fun delete(path: String, params: JSONObject, completionHandler: (JSONObject?, Any?) -> Unit)
}
