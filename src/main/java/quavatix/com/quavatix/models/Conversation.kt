/*
 * Models a conversation as a RestEntity. The JSON constructor fills every field from a server
 * object, and toJson sends back only user_id. The resource names and getRemoteId let the REST
 * layer address one conversation. last_messaged_at is parsed from UTC text by parseDateTime and
 * shown by lastDate as a short month and day.
 */
package quavatix.com.quavatix.models

import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class Conversation : RestEntity {
    var remote_id: Int? = null
    var name: String? = null
    var unread: Boolean = false
    var last_message: String? = null
    var user_id: String? = null
    var initial: String? = null
    var rgb_color: String? = null
    var last_messaged_at: Date? = null

    /**
     * With remote_id unset this returns the text "null", since toString on a null Int? gives that.
     */
    override fun getRemoteId(): String {
        return remote_id.toString()
    }

    override fun resourceName(): String {
        return "conversation"
    }

    override fun resourcePlural(): String {
        return "conversations"
    }

    constructor() : super() {}

    constructor(jsonObject: JSONObject) {
        this.remote_id = jsonObject.getInt("id")
        // Each `as String` cast throws JSONException if the key is missing, or ClassCastException
        // if it holds JSON null or another type, so these keys are all required.
        this.name = jsonObject["name"] as String
        this.unread = jsonObject["unread"] as Boolean
        this.last_message = jsonObject["last_message"] as String
        this.user_id = jsonObject["user_id"] as String
        this.initial = jsonObject["initial"] as String
        this.rgb_color = jsonObject["rgb_color"] as String
        // Any failure here is swallowed, including a missing key, so a bad or absent timestamp
        // leaves last_messaged_at null instead of failing the whole object.
        try {
            this.last_messaged_at = parseDateTime(jsonObject["last_messaged_at"].toString())
        } catch (e: Exception) {
        }
    }

    /**
     * A JSON null reaches here as the text "null" and maps to a null date. The trailing Z marks
     * UTC, so the time is read in UTC.
     */
    fun parseDateTime(dateTime: String): Date? {
        if (dateTime != "null") {
            val currentDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            currentDateFormat.timeZone = TimeZone.getTimeZone("UTC")
            return currentDateFormat.parse(dateTime)
        } else {
            return null
        }
    }

    /**
     * Only user_id goes into the body; the other fields are filled only by the JSON constructor.
     */
    override fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("user_id", this.user_id)
        return json
    }

    fun lastDate(): String {
        if (this.last_messaged_at == null) {
            return ""
        }

        // This uses the device's default time zone and locale, not UTC, so an instant on 17 March
        // gives text like "Mar 17" in an English locale.
        val myFormat = SimpleDateFormat("MMM dd")
        return myFormat.format(this.last_messaged_at!!)
    }
}
