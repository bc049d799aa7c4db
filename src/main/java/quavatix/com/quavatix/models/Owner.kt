/*
 * Holds a user read from a JSON object and presents it both as a REST resource named "user" and as
 * a chat user through Person. Each Person and IUser property is built from a nullable field with
 * toString, so an unset field reads as the text "null" instead of failing. The JSON constructor
 * casts every key directly, so a missing key or a JSON null throws.
 */
package quavatix.com.quavatix.models

import org.json.JSONObject

class Owner() : RestEntity, Person {
    var remote_id: Int? = null
    var initial: String? = null
    var first_name: String? = null
    var last_name: String? = null
    var full_name: String? = null
    var rgb_color: String? = null
    var color: String? = null

    /**
     * remote_id backs id, userId and getRemoteId alike, so all three return the same string.
     */
    override val id: String get() {
        return remote_id.toString()
    }

    override val name: String get() {
        return full_name.toString()
    }

    override val avatar: String get() {
        return ""
    }

    override val rgbColor: String get() {
        return rgb_color.toString()
    }

    override val initialLetter: String get() {
        return initial.toString()
    }

    override fun resourceName(): String {
        return "user"
    }

    override fun resourcePlural(): String {
        return "users"
    }

    override val userId: String get() {
        return remote_id.toString()
    }

    override val firstName: String get() {
        return first_name.toString()
    }

    override fun getRemoteId(): String {
        return remote_id.toString()
    }

    constructor(jsonObject: JSONObject) : this() {

        remote_id = jsonObject.get("id") as Int
        initial = jsonObject.get("initial") as String
        first_name = jsonObject.get("first_name") as String
        last_name = jsonObject.get("last_name") as String
        full_name = jsonObject.get("full_name") as String
        rgb_color = jsonObject.get("rgb_color") as String

    }

    override fun toJson(): JSONObject {
        val json = JSONObject()

        // The !! operators make toJson throw if any of these three fields was never set, as with
        // an Owner built by the no-argument constructor.
        json.put("first_name", this.first_name!!)
        json.put("last_name", this.last_name!!)
        json.put("rgb_color", this.rgb_color!!)

        return json
    }
}
