package quavatix.com.quavatix.models

import org.json.JSONObject
import java.sql.Time

class NotificationDevice : RestEntity {
    /**
     * The remote id is a String here, unlike the Int ids of the other models.
     */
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
     * throws ClassCastException.
     */
    constructor(jsonObject: JSONObject) {
        this.remote_id = jsonObject.get("id") as String
        this.created_at = jsonObject.get("created_at") as Time
        this.updated_at = jsonObject.get("updated_at") as Time
        this.device_type = jsonObject.get("device_type") as String
        this.token = jsonObject.get("token") as String
        this.user_id = jsonObject.get("user_id") as Int
    }

    /**
     * Only the device type and token are sent; the id, user and timestamps are not.
     */
    override fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("device_type", this.device_type)
        json.put("token", this.token)
        return json
    }


}
