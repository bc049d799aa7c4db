/*
 * Models one member of a family, read from server JSON and written back as a RestEntity. It also
 * implements Person, whose properties are derived from the stored fields: id from remote_id,
 * userId from member_id and name from first and last name. The JSON constructor needs most keys
 * present with exact types, while assignable and phone_number may be absent. toJson sends the
 * names, both flags and, when set, the email.
 */
package quavatix.com.quavatix.models

import android.util.Log
import org.json.JSONObject

class FamilyMember : RestEntity, Person {
    var color: String? = null
    var remote_id: Int? = null
    var access: String? = null
    var family_id: Int? = null
    var member_id: Int? = null
    var member_type: String? = null
    var first_name: String? = null
    var last_name: String? = null
    var full_name: String? = null
    var email: String? = null
    var is_child: Boolean = false
    var assignable: Boolean = false
    var phone_number: String? = null
    var rgb_color: String? = null
    var initial: String? = null

    override val id: String
        get() = remote_id.toString()
    override val userId: String
        get() = member_id.toString()
    /**
     * These !! getters throw NullPointerException on an object built with the empty constructor
     * until initial, rgb_color and first_name are set.
     */
    override val initialLetter: String
        get() = initial!!
    override val rgbColor: String
        get() = rgb_color!!
    /**
     * Null parts are joined as the text "null", so a first_name of "A" with no last_name gives "A
     * null".
     */
    override val name: String
        get() = first_name + " " + last_name
    override val firstName: String
        get() = first_name!!
    /**
     * No avatar is stored for a member, so this is always empty.
     */
    override val avatar: String
        get() = ""

    override fun getRemoteId(): String {
        return remote_id.toString()
    }

    override fun resourceName(): String {
        return "family_member"
    }

    override fun resourcePlural(): String {
        return "family_members"
    }

    constructor() : super()

    constructor(jsonObject: JSONObject) {
        // The whole incoming object is logged at info level on every parse.
        Log.i("JSON::", jsonObject.toString())
        this.remote_id = jsonObject.get("id") as Int
        this.family_id = jsonObject.get("family_id") as Int
        this.member_id = jsonObject.get("member_id") as Int
        this.member_type = jsonObject.get("member_type") as String
        this.access = jsonObject.get("access") as String
        this.initial = jsonObject.get("initial") as String
        this.first_name = jsonObject.get("first_name") as String
        this.last_name = jsonObject.get("last_name") as String
        this.full_name = jsonObject.get("full_name") as String
        this.email = jsonObject.get("email") as String
        this.is_child = jsonObject.get("is_child") as Boolean
        // isNull is true for both a missing key and JSON null, so either case leaves assignable
        // false.
        if (!jsonObject.isNull("assignable")) {
          this.assignable = jsonObject.getBoolean("assignable")
        }
        // A missing, null or non-string phone_number is ignored and leaves the field null.
        try {
            this.phone_number = jsonObject.get("phone_number") as String
        } catch (e: Exception) { }
        this.rgb_color = jsonObject.get("rgb_color") as String
    }

    override fun toJson(): JSONObject {
        val json = JSONObject()
        // first_name and last_name must be set before calling, or !! throws; email is left out
        // when null so the key is not sent at all.
        json.put("first_name", this.first_name!!)
        json.put("last_name", this.last_name!!)
        json.put("is_child", this.is_child)
        json.put("assignable", this.assignable)
        if (this.email != null) {
          json.put("email", this.email)
        }
        return json
    }

}
