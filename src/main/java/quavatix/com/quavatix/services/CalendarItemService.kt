/*
 * Singleton REST service for calendar items with accept and decline actions. Both go through
 * updateAssignment, which POSTs an empty body to an action path and reports the outcome to the
 * delegate.
 */
package quavatix.com.quavatix.services

import android.util.Log

import quavatix.com.quavatix.models.RestEntity

import com.android.volley.VolleyError

import java.nio.charset.Charset

import org.json.JSONObject

object CalendarItemService: RestEntityService() {

    override fun createPath(entity: RestEntity): String {
        return "calendar_items"
    }

    override fun indexPath(): String {
        return "calendar_items"
    }

    override fun delegate(): RestEntityServiceDelegate? {
        return delegate
    }

    fun create(entity: RestEntity) {
        super.create(entity, JSONObject())
    }

    fun decline(entity: RestEntity) {
        updateAssignment(entity, "decline")
    }

    fun accept(entity: RestEntity) {
        updateAssignment(entity, "accept")
    }

    fun updateAssignment(entity: RestEntity, type: String) {
        val service: ApiController = apiController
        // For remote id 7 and type "accept" this builds "/api/calendar_items/7/accept.json".
        val path: String = "/api/" + createPath(entity) + "/" + entity.getRemoteId() + "/" + type + ".json"
        service.userToken = userToken
        val params: JSONObject = JSONObject()
        service.post(path, params, {response: JSONObject?, error: Any? ->
            if (response != null) {
                delegate()?.entityUpdated(response!!)
            } else if (delegate() != null) {
                Log.i("ERROR::: ", error.toString())
                // Assumes the error object is a VolleyError.
                val err: VolleyError = error as VolleyError
                // The server's error body carries a "message" field to show to the user
                if (err.networkResponse?.data != null) {
                    try {
                        val body = err.networkResponse.data
                        val charset: Charset = Charset.forName("UTF-8")
                        // If the body is not JSON, has no "message" key or the value is not a
                        // string, the catch shows the generic text.
                        val json = JSONObject(String(body, charset)).get("message")
                        delegate()?.displayError(json as String)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        delegate()?.displayError("Could not create " + entity.resourceName())
                    }
                } else {
                    delegate()?.displayError("Could not create " + entity.resourceName())
                }
            }
        })
    }

}
