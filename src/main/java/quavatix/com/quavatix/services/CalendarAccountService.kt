/*
 * Singleton REST service for calendar accounts that adds a connect action, a GET request sent
 * through a newly built Volley-backed ApiController.
 */
package quavatix.com.quavatix.services

import quavatix.com.quavatix.models.CalendarAccount
import quavatix.com.quavatix.models.RestEntity

import org.json.JSONObject

object CalendarAccountService: RestEntityService() {

    override fun createPath(entity: RestEntity): String {
        return "calendar_accounts"
    }

    override fun indexPath(): String {
        return "calendar_accounts"
    }

    override fun delegate(): RestEntityServiceDelegate? {
        return delegate
    }

    fun connect(calendarAccount: CalendarAccount) {
        val service: ServiceInterface = VolleyService()
        val api: ApiController = ApiController(service)
        // For a remote_id of 42 this builds "/api/calendar_accounts/42/connect.json".
        val path: String = "/api/" + indexPath() + "/" + calendarAccount.remote_id + "/connect" + ".json"
        api.userToken = userToken
        // Any non-null response is reported as entityCreated; otherwise the error is ignored and a
        // fixed message is shown.
        api.get(path, JSONObject(), { response: JSONObject?, error : Any? ->
            if (response != null) {
                delegate()?.entityCreated(response)
            } else {
                delegate()?.displayError("Could not connect to calendar account.")
            }
        })
    }

}
