/*
 * Sends find, list, create, update and delete requests for a REST resource and passes results or
 * error messages to a delegate. Each operation reads apiController, copies userToken onto it,
 * builds a path from the overridable indexPath, createPath or updatePath, and supplies a
 * completion lambda. The lambda forwards a non-null response to the matching delegate callback.
 * Otherwise it tries to show the string "message" field of the error body and falls back to a
 * fixed message. Callbacks go through delegate(), which returns null here, so subclasses must
 * override it for anything to be reported.
 */
package quavatix.com.quavatix.services

import quavatix.com.quavatix.models.RestEntity
import com.android.volley.ServerError
import com.android.volley.VolleyError
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Locale
import org.json.JSONObject

open class RestEntityService {
    var delegate: RestEntityServiceDelegate? = null

    /**
     * Copied onto each controller before a request, because every read of apiController yields a
     * fresh instance without a token.
     */
    var userToken: String? = null

    // Subclasses return the delegate that receives their callbacks
    open fun delegate(): RestEntityServiceDelegate? {
        // Null here means the base class drops every callback, since every branch checks
        // delegate() for null first.
        return null
    }

    open fun indexPath(): String {
        return ""
    }

    /**
     * Also the middle segment of updatePath, so overriding it changes update and delete URLs too.
     */
    open fun createPath(entity: RestEntity): String {
        return entity.resourcePlural()
    }

    open fun updatePath(entity: RestEntity): String {
        // Example: with createPath "calendar_items" and remote id 5 this yields
        // "/api/calendar_items/5.json", passed whole to patch and delete.
        return "/api/${ createPath(entity) }/${ entity.getRemoteId() }.json"
    }

    val apiController: ApiController
        get() {
            // Builds a new controller and VolleyService on every read, so each method keeps one
            // local copy and sets its token there.
            val volleyService = VolleyService()
            return ApiController(volleyService)
        }

    fun find(id: Int, parameters: JSONObject?) {
        val apiController = this.apiController
        apiController.userToken = userToken
        // A caller-supplied object is changed in place by the locale put below, not copied.
        val params = parameters ?: JSONObject()
        params.put("locale", Locale.getDefault().language)

        apiController.get("/api/${ indexPath() }/${ id }.json", params) { response, error ->
            if (response != null) {
                delegate()?.entityFound(response)
            } else {
                // A parseable body message is shown as is; a parse failure gives Error [001], a
                // response without data Error [002], and a null error or no network response falls
                // through to Error [003].
                if (delegate() != null && error != null) {
                    val volleyError = error as VolleyError
                    if (volleyError.networkResponse != null) {
                        if (volleyError.networkResponse.data != null) {
                            try {
                                val body = String(volleyError.networkResponse.data, Charset.forName("UTF-8"))
                                // Throws if the body is not JSON or lacks a string "message"; the
                                // catch turns that into Error [001].
                                val message = JSONObject(body).get("message") as String
                                delegate!!.displayError(message)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                delegate()!!.displayError("Error [001]")
                            }

                            // Keeps the Error [003] fallback below from following a message
                            // already shown.
                            return@get
                        } else {
                            delegate()!!.displayError("Error [002]")
                            return@get
                        }
                    }
                }

                if (delegate() != null) {
                    delegate()!!.displayError("Error [003]")
                }
            }
        }
    }

    fun all(parameters: JSONObject?) {
        val apiController = this.apiController
        apiController.userToken = userToken

        // Unlike find, no locale is added; null parameters become an empty object.
        apiController.get("/api/${ indexPath() }.json", parameters ?: JSONObject()) { response, error ->
            if (response != null) {
                delegate()?.allFetched(response)
            } else if (delegate() != null) {
                // Any exception in this block lands in the outer catch, since the inner one
                // catches only UnsupportedEncodingException. That includes a body without a string
                // "message"; a missing network response, as without a connection, shows Error [005].
                try {
                    val volleyError = error as VolleyError
                    if (volleyError.networkResponse?.data != null) {
                        try {
                            val body = String(volleyError.networkResponse.data, Charset.forName("UTF-8"))
                            val message = JSONObject(body).get("message") as String
                            delegate!!.displayError(message)
                        } catch (e: UnsupportedEncodingException) {
                            e.printStackTrace()
                            delegate()!!.displayError("Error [004]")
                        }

                    } else {
                        delegate()!!.displayError("Error [005]")
                    }
                } catch (e: Exception) {
                    // Only a ServerError with status 500 counts as an internal error; any other
                    // failure here logs out before showing Error [006].
                    if (error is ServerError && error.networkResponse.statusCode == 500) {
                        e.printStackTrace()
                        delegate()!!.displayError("Internal Server Error.")
                    } else {
                        e.printStackTrace()
                        delegate()!!.logout()
                        delegate()!!.displayError("Error [006]")
                    }
                }
            }
        }
    }

    open fun create(entity: RestEntity, extra_params: JSONObject) {
        val apiController = this.apiController
        // Wraps the entity JSON under its resourceName key inside the caller's extra_params,
        // changing that object in place.
        extra_params.put(entity.resourceName(), entity.toJson())
        apiController.userToken = userToken

        apiController.post("/api/${ createPath(entity) }.json", extra_params) { response, error ->
            if (response != null) {
                delegate()?.entityCreated(response)
            } else if (delegate() != null) {
                // A null error, a missing network response or a response without data all reach
                // the generic message at the end.
                if(error != null ) {
                    val volleyError = error as VolleyError
                    if (volleyError.networkResponse != null) {
                        if (volleyError.networkResponse.data != null) {
                            try {
                                val body = String(volleyError.networkResponse.data, Charset.forName("UTF-8"))
                                val message = JSONObject(body).get("message") as String
                                delegate!!.displayError(message)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                delegate!!.displayError("Could not create ${entity.resourceName()}")
                            }

                            return@post
                        }
                    }
                }

                delegate()!!.displayError("Could not create ${entity.resourceName()}")
            }
        }
    }

    /**
     * Sends a PATCH whose fresh body holds only the entity JSON under its resourceName; unlike
     * create, no extra parameters can be added.
     */
    fun update(entity: RestEntity) {
        val apiController = this.apiController
        val extra_params = JSONObject()
        extra_params.put(entity.resourceName(), entity.toJson())
        apiController.userToken = userToken

        apiController.patch(updatePath(entity), extra_params) { it, error ->
            if (it != null) {
                delegate()?.entityUpdated(it)
            } else {
                if (delegate() != null) {
                    val volleyError = error as VolleyError
                    if (volleyError.networkResponse != null) {
                        if (volleyError.networkResponse.data != null) {
                            try {
                                val body = String(volleyError.networkResponse.data, Charset.forName("UTF-8"))
                                val message = JSONObject(body).get("message") as String
                                delegate!!.displayError(message)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                delegate()!!.displayError("Could not create ${entity.resourceName()}")
                            }

                            return@patch
                        }
                    }
                    delegate()!!.displayError("Could not create ${entity.resourceName()}")
                }
            }
        }
    }

    /**
     * Sends the entity JSON as the body of a DELETE to the same path update uses.
     */
    open fun delete(entity: RestEntity) {
        val apiController = this.apiController
        val extra_params = JSONObject()
        extra_params.put(entity.resourceName(), entity.toJson())
        apiController.userToken = userToken

        apiController.delete(updatePath(entity), extra_params) { response, error ->
            if (response != null) {
                delegate()?.entityDeleted(response)
            } else if (delegate() != null) {
                val volleyError = error as VolleyError
                // Both checked together, so any missing response or body goes straight to the
                // generic delete message.
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    try {
                        val body = String(volleyError.networkResponse.data, Charset.forName("UTF-8"))
                        val message = JSONObject(body).get("message") as String
                        delegate!!.displayError(message)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        delegate()!!.displayError("Could not delete ${entity.resourceName()}")
                    }

                } else {
                    delegate()!!.displayError("Could not delete ${entity.resourceName()}")
                }
            }
        }
    }
}
