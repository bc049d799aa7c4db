/*
 * Models a device registered for notifications as a RestEntity. The JSON constructor reads all
 * fields, turning the UTC timestamps into java.sql.Time through parseTime, and toJson sends only
 * device_type and token. Unlike the other models' ids, remote_id is kept as text.
 */
package quavatix.com.quavatix.models

import org.json.JSONObject
import java.sql.Time
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class NotificationDevice : RestEntity {
    var remote_id: String? = null
    var created_at: Time? = null
    var updated_at: Time? = null
    var device_type: String? = null
    var token: String? = null
    var user_id: Int? = null


    override fun getRemoteId(): String {
        return remote_id.toString()
    }

    override fun resourceName(): String {
        return "notification_device"
    }

    override fun resourcePlural(): String {
        return "notification_devices"
    }

    constructor() : super() { }

    /**
     * Every key is required. A missing key throws JSONException, and a value of another type
     * throws ClassCastException. The timestamps come as UTC text, as "2026-12-17T16:30:24.000Z".
     */
    constructor(jsonObject: JSONObject) {
        // toString accepts an id sent as a number or a string, so 12 and "12" both give "12".
        this.remote_id = jsonObject.get("id").toString()
        this.created_at = parseTime(jsonObject.getString("created_at"))
        this.updated_at = parseTime(jsonObject.getString("updated_at"))
        this.device_type = jsonObject.get("device_type") as String
        this.token = jsonObject.get("token") as String
        this.user_id = jsonObject.get("user_id") as Int
    }

    /**
     * Locale.US keeps parsing the same under any device locale. For "2026-12-17T16:30:24.000Z" the
     * Time holds that instant's epoch milliseconds, date included; text in another shape makes
     * parse throw ParseException.
     */
    private fun parseTime(dateTime: String): Time {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return Time(format.parse(dateTime)!!.time)
    }

    /**
     * Only device_type and token are sent; id, timestamps and user_id are filled only by the JSON
     * constructor.
     */
    override fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("device_type", this.device_type)
        json.put("token", this.token)
        return json
    }


}
