/*
 * Singleton for notifications that reports to its delegate field and uses "notifications" as its
 * path segment. It adds clearAll, which requests the clear_all endpoint with the device language
 * and repeats find's error handling.
 */
package quavatix.com.quavatix.services

import quavatix.com.quavatix.models.RestEntity
import com.android.volley.VolleyError
import java.nio.charset.Charset
import java.util.Locale
import org.json.JSONObject

object UserNotificationService: RestEntityService() {
    override fun delegate(): RestEntityServiceDelegate? {
        return delegate
    }

    override fun indexPath(): String {
        return "notifications"
    }

    override fun createPath(entity: RestEntity): String {
        return "notifications"
    }

    /**
     * Issues a GET to "/api/notifications/clear_all.json" and hands the reply to allFetched, the
     * same callback used when listing notifications.
     */
    fun clearAll() {
        val apiController = this.apiController
        apiController.userToken = userToken
        val extra_params = JSONObject()
        extra_params.put("locale", Locale.getDefault().language)

        apiController.get("/api/${ indexPath() }/clear_all.json", extra_params) { response, error ->
            if (response != null) {
                delegate()?.allFetched(response)
            } else {
                // A parseable body message is shown as is; a parse failure gives Error [001], a
                // response without data Error [002], and a null error or no network response Error
                // [003].
                if (delegate() != null && error != null) {
                    val volleyError = error as VolleyError
                    if (volleyError.networkResponse != null) {
                        if (volleyError.networkResponse.data != null) {
                            try {
                                val body = String(volleyError.networkResponse.data, Charset.forName("UTF-8"))
                                val message = JSONObject(body).get("message") as String
                                delegate!!.displayError(message)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                delegate()!!.displayError("Error [001]")
                            }

                            // Prevents the Error [003] fallback from following a message already
                            // shown.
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
}
