/*
 * Gives the shared REST entity service its calendar endpoints: creation and listing both use
 * "calendars", and sync posts the entity to a separate sync endpoint, reporting the outcome to the
 * same delegate.
 */
package quavatix.com.quavatix.services

import android.content.Context

import quavatix.com.quavatix.R
import quavatix.com.quavatix.models.RestEntity

import org.json.JSONObject

object CalendarService : RestEntityService() {
    override fun delegate(): RestEntityServiceDelegate? {
        return delegate
    }

    override fun createPath(entity: RestEntity): String {
        return "calendars"
    }

    override fun indexPath(): String {
        return "calendars"
    }

    fun sync(entity: RestEntity, applicationContext: Context) {
        val service = VolleyService()
        val controller = ApiController(service)
        // Example: this builds "/api/calendars/sync.json", and the body wraps the entity's JSON
        // under its resource name.
        val path = "/api/${createPath(entity)}/sync.json"
        val body = JSONObject()
        body.put(entity.resourceName(), entity.toJson())
        // Each call builds a fresh controller, so the token has to be copied onto it before
        // posting.
        controller.userToken = this.userToken
        controller.post(path, body, { response, errorResponse ->
            if (response != null) {
                // A response goes to entityCreated, and a null response shows the localized
                // calendar sync error. With no delegate set, the result is dropped.
                if (delegate() != null) {
                    delegate()!!.entityCreated(response)
                }
            } else {
                if (delegate() != null) {
                    delegate()!!.displayError(applicationContext.resources.getString(R.string.calendar_sync_error))
                }
            }

        })

    }
}
