/*
 * Holds one server notification that may point to a conversation, calendar item, list or
 * assignment. The constructor requires "id" and reads every other key only when it is present and
 * not null. Absent keys keep their defaults: message "", unread false, and null for the rest.
 * toJson returns an empty object.
 */
package quavatix.com.quavatix.models

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

class UserNotification : RestEntity {
    var message: String = ""
    var remote_id: Int? = null
    var unread = false
    var created_at: Date? = null
    var conversation_id: Int? = null
    var calendar_item_id: Int? = null
    var list_id: Int? = null
    var status: String? = null
    var assignee_id: Int? = null
    var assignment_id: Int? = null
    var assignable_id: Int? = null

    override public fun getRemoteId(): String {
        return remote_id.toString()
    }

    constructor() {}

    constructor(jsonObject: JSONObject): super() {
        remote_id = jsonObject.getInt("id")
        // isNull is true both for a missing key and for a JSON null, so the typed getters below
        // are reached only for real values.
        if (!jsonObject.isNull("message")) {
            message = jsonObject.getString("message")
        }
        if (!jsonObject.isNull("unread")) {
            unread = jsonObject.getBoolean("unread")
        }
        if (!jsonObject.isNull("created_at")) {
            // A date string that does not match parseDateTime's pattern throws ParseException, and
            // this constructor does not catch it.
            created_at = parseDateTime(jsonObject.get("created_at").toString())
        }
        if (!jsonObject.isNull("conversation_id")) {
            conversation_id = jsonObject.getInt("conversation_id")
        }
        if (!jsonObject.isNull("calendar_item_id")) {
            calendar_item_id = jsonObject.getInt("calendar_item_id")
        }
        if (!jsonObject.isNull("list_id")) {
            list_id = jsonObject.getInt("list_id")
        }
        if (!jsonObject.isNull("status")) {
            status = jsonObject.getString("status")
        }
        if (!jsonObject.isNull("assignee_id")) {
            assignee_id = jsonObject.getInt("assignee_id")
        }
        if (!jsonObject.isNull("assignment_id")) {
            assignment_id = jsonObject.getInt("assignment_id")
        }
        if (!jsonObject.isNull("assignable_id")) {
            assignable_id = jsonObject.getInt("assignable_id")
        }
    }

    override fun toJson(): JSONObject {
        var json = JSONObject()

        return json
    }

    /**
     * Expects a space before a numeric offset, for example "2018-03-05T14:20:00 +0000". The text
     * "null" and the empty string both give null.
     */
    fun parseDateTime(dateTime: String): Date? {
        if (dateTime != "null" && dateTime != "") {
            var simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z", Locale.getDefault())
            return simpleDateFormat.parse(dateTime)
        } else {
            return null
        }
    }

    override fun resourceName(): String {
        return "notification"
    }

    override fun resourcePlural(): String {
        return "notifications"
    }
}
