/*
 * Represents an author as a user resource. The JSON constructor fills nullable fields from a
 * server object, the Person properties turn them into strings for display, and toJson builds the
 * body sent back. id, userId and getRemoteId all return the same remote_id text. resourceName
 * reports the user resource, not an author one.
 */
package quavatix.com.quavatix.models

import org.json.JSONObject

/**
 * An Author is a special version of a user
 *
 */
public class Author() : RestEntity, Person  {
    /*---------------------------------------------------------------------------------------------
    | VARIABLES
    ----------------------------------------------------------------------------------------------*/
    public var color:      String ?      = null
    public var remote_id:  Int ?       = null
    public var initial:    String ?      = null
    public var first_name: String ?      = null
    public var last_name:  String ?      = null
    public var full_name:  String ?      = null
    public var rgb_color:  String ?      = null

    /*---------------------------------------------------------------------------------------------
    | CONSTRUCTORS
    ----------------------------------------------------------------------------------------------*/
    /**
     * Creates this object from a JSONObject.
     *
     * @param jsonObject  a <CODE>JSONObject</CODE> with the data of the object
     */
    constructor(jsonObject: JSONObject) : this() {
        // id must arrive as a JSON integer, or the Int cast throws.
        this.remote_id = (jsonObject.get("id") as Int)
        // When initial is missing or JSON null, first_name, last_name and full_name are not read
        // and stay null. The name getters then return the text "null".
        if (jsonObject.has("initial") && !jsonObject.isNull("initial")) {
            this.initial    = (jsonObject.get("initial") as String)
            this.first_name = (jsonObject.get("first_name") as String)
            this.last_name  = (jsonObject.get("last_name") as String)
            this.full_name  = (jsonObject.get("full_name") as String)
        }
        // rgb_color is read in every case, so a missing key throws JSONException.
        this.rgb_color  = (jsonObject.get("rgb_color") as String)
    }

    /*---------------------------------------------------------------------------------------------
    | PUBLIC FUNCTIONS
    ----------------------------------------------------------------------------------------------*/
    override val id: String
        get() {
            return this.remote_id.toString()
        }

    override val userId: String
        get() {
            return this.remote_id.toString()
        }

    override val initialLetter: String
        get() {
            // Calling toString on a null String? gives "null" rather than throwing.
            return this.initial.toString()
        }

   override val rgbColor: String
       get() {
           return this.rgb_color.toString()
       }

    override val name: String
        get() {
            return this.full_name.toString()
        }

    override fun getRemoteId(): String {
            return this.remote_id.toString()
        }

    override val avatar: String
        get() {
            // No avatar data is held, so this returns an empty string.
            return ""
        }

    override val firstName: String
        get() {
            return this.first_name.toString()
        }

    override fun resourceName(): String {
        return "user"
    }

    override fun resourcePlural(): String {
        return "users"
    }

    override fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        // first_name, last_name and rgb_color must be set, or !! throws NullPointerException.
        // Neither the id nor full_name is sent.
        jsonObject.put("first_name", this.first_name!!)
        jsonObject.put("last_name", this.last_name!!)
        jsonObject.put("rgb_color", this.rgb_color!!)

        return jsonObject
    }
}
