/*
 * Wraps any ServiceInterface and forwards each of post, get, patch and delete to it, along with
 * the path, the params and the completion handler, which it leaves unchanged. Right before each
 * call it copies its own userToken, null included, onto the wrapped service. As a result, the
 * request uses whatever token was last set on this controller.
 */
package quavatix.com.quavatix.services

import org.json.JSONObject

class ApiController(serviceInjection: ServiceInterface) : ServiceInterface {

    private val service: ServiceInterface = serviceInjection
    override var userToken: String? = null

    override fun post(path: String, params: JSONObject, completionHandler: (JSONObject?, Any?) -> Unit) {
        service.userToken = userToken
        service.post(path, params, completionHandler)
    }

    override fun get(path: String, params: JSONObject, completionHandler: (JSONObject?, Any?) -> Unit) {
        service.userToken = userToken
        service.get(path, params, completionHandler)
    }

    override fun patch(path: String, params: JSONObject, completionHandler: (JSONObject?, Any?) -> Unit) {
        service.userToken = userToken
        service.patch(path, params, completionHandler)
    }

    override fun delete(path: String, params: JSONObject, completionHandler: (JSONObject?, Any?) -> Unit) {
        service.userToken = userToken
        service.delete(path, params, completionHandler)
    }

}
