/*
 * Holds one account's profile, counters and family settings, built from server JSON by either of
 * two constructors and turned back into JSON for requests. The constructors read keys with strict
 * casts, so a missing key or a value of another JSON type throws instead of leaving the field
 * null. In the context constructor, timezone_offset and has_signup_flow are the only keys that
 * tolerate JSON null. toJson sends just the profile and signup fields, and toAuthor reuses that
 * output, adding id, name and colour keys before building an Author. As a SugarRecord, the object
 * can also be stored through that ORM.
 */
package quavatix.com.quavatix.models

import android.content.Context
import android.util.Log

import com.orm.SugarRecord

import org.json.JSONObject

class User : SugarRecord, RestEntity {
    var remote_id: Int? = null
    var family_id: Int? = null
    var access_token: String? = null
    var email: String? = null
    var first_name: String? = null
    var last_name: String? = null
    var color: String? = null
    var photo_url: String? = null
    var location: String? = null
    var phone_number: String? = null
    var uid: String? = null
    var provider: String? = null
    var joined_family: Boolean? = null
    var badge_count: Int? = null
    var unread_messages_count: Int? = null
    var unread_notifications_count: Int? = null
    var family_access: String? = null
    var family_subscription: Boolean? = null
    var timezone_offset: Int? = null
    var timezone: String? = null
    /**
     * Stays false unless the context constructor finds a non-null value or the plain constructor
     * reads one.
     */
    var has_signup_flow: Boolean = false
    var first_platform: String? = ""
    var locale: String = ""
    /**
     * No constructor sets these; toJson leaves them out while they are null.
     */
    var password: String? = null
    var password_confirmation: String? = null

    constructor() : super()

    constructor(applicationContext: Context, userJson: JSONObject) : super() {
        // Logs the payload with access_token removed by loggableJson.
        Log.i("JSON", loggableJson(userJson));
        // JSONObject.get throws JSONException for an absent key, and a value of another type fails
        // the cast; for example, JSON null arrives as JSONObject.NULL and fails the Int cast.
        this.remote_id = userJson.get("id") as Int
        this.family_id = userJson.get("family_id") as Int
        this.access_token = userJson.get("access_token") as String
        this.email = userJson.get("email") as String
        this.first_name = userJson.get("first_name") as String
        this.last_name = userJson.get("last_name") as String
        this.color = userJson.get("color") as String
        this.photo_url = userJson.get("photo_url") as String
        this.location = userJson.get("location") as String
        this.phone_number = userJson.get("phone_number") as String
        this.uid = userJson.get("uid") as String
        this.provider = userJson.get("provider") as String
        this.joined_family = userJson.get("joined_family") as Boolean
        this.badge_count = userJson.get("badge_count") as Int
        this.unread_messages_count = userJson.get("unread_messages_count") as Int
        this.unread_notifications_count = userJson.get("unread_notifications_count") as Int
        this.family_access = userJson.get("family_access") as String
        this.family_subscription = userJson.get("family_subscription") as Boolean
        // isNull is true for both a missing key and JSON null, so the offset stays null instead of
        // throwing.
        if (!userJson.isNull("timezone_offset")) {
            this.timezone_offset = userJson.getInt("timezone_offset")
        }
        // toString accepts any JSON type: a number 3 becomes "3", and JSON null becomes the text
        // "null".
        this.timezone = userJson.get("timezone").toString()
        if (!userJson.isNull("has_signup_flow")) {
            this.has_signup_flow = userJson.getBoolean("has_signup_flow")
        }
        this.first_platform = userJson.get("first_platform") as String
        Log.i("JSON", loggableJson(userJson));

        this.locale = userJson.get("locale") as String
    }

    /**
     * Parses the same keys without logging, leaving first_name, last_name and timezone null; here
     * has_signup_flow must be present and boolean.
     */
    constructor(jsonObject: JSONObject) : super() {
        this.remote_id = jsonObject.get("id") as Int
        this.family_id = jsonObject.get("family_id") as Int
        this.access_token = jsonObject.get("access_token") as String
        this.email = jsonObject.get("email") as String
        this.color = jsonObject.get("color") as String
        this.photo_url = jsonObject.get("photo_url") as String
        this.location = jsonObject.get("location") as String
        this.phone_number = jsonObject.get("phone_number") as String
        this.provider = jsonObject.get("provider") as String
        this.uid = jsonObject.get("uid") as String
        this.joined_family = jsonObject.get("joined_family") as Boolean
        this.badge_count = jsonObject.get("badge_count") as Int
        this.unread_messages_count = jsonObject.get("unread_messages_count") as Int
        this.unread_notifications_count = jsonObject.get("unread_notifications_count") as Int
        this.family_access = jsonObject.get("family_access") as String
        this.family_subscription = jsonObject.get("family_subscription") as Boolean
        // Expects the offset as a string, so "-300" gives -300, while a JSON number fails the
        // String cast.
        this.timezone_offset = (jsonObject.get("timezone_offset") as String).toInt()
        this.has_signup_flow = jsonObject.get("has_signup_flow") as Boolean
        this.first_platform = jsonObject.get("first_platform") as String
        this.locale = jsonObject.get("locale") as String
    }

    // Copy of the JSON for logging, without the access token
    private fun loggableJson(json: JSONObject): String {
        // Copies through text so that removing the token leaves the caller's object untouched.
        val copy = JSONObject(json.toString())
        copy.remove("access_token")
        return copy.toString()
    }

    override fun getRemoteId(): String {
        // A null remote_id yields the string "null".
        return remote_id.toString()
    }

    override fun resourceName(): String {
        return "user"
    }

    override fun resourcePlural(): String {
        return "users"
    }

    override fun toJson(): JSONObject {
        // With org.json, putting a null value removes the key, so unset fields such as password
        // are absent from the body.
        val json = JSONObject()
        json.put("first_name", first_name)
        json.put("last_name", last_name)
        json.put("email", email)
        json.put("password", password)
        json.put("password_confirmation", password_confirmation)
        json.put("uid", uid)
        json.put("provider", provider)
        json.put("timezone", timezone)
        json.put("first_platform", first_platform)
        json.put("has_signup_flow", has_signup_flow)
        json.put("locale", locale)
        return json
    }

    fun toAuthor(): Author {
        val json = toJson()
        json.put("id", remote_id!!)
        // Both names are needed: Ann and Lee give full_name "Ann Lee" and initial "A". An empty
        // first_name makes first() throw.
        if (first_name != null && last_name != null) {
            json.put("full_name", "${first_name!!} ${last_name!!}")
            json.put("initial", "${first_name!!.first()}")
        }
        json.put("rgb_color", color!!)


        return Author(json)
    }
}
