/*
 * Links a participant to a calendar item and exposes it as a Person for display. The JSON
 * constructor copies every value as text, the Person properties read those strings, and toJson
 * sends only the link fields. id is the participant row's own id, while userId is participant_id.
 */
package quavatix.com.quavatix.models

import org.json.JSONObject

public class CalendarItemParticipant() : RestEntity, Person {

    public var remote_id            : String ? = null
    public var calendar_item_id     : String ? = null
    public var calendar_item_type   : String ? = null
    public var participant_id       : String ? = null
    public var participant_type     : String ? = null
    public var color               : String ? = null
    public var rgb_color           : String ? = null
    public var initial             : String ? = null
    public var first_name          : String ? = null
    public var last_name           : String ? = null

    constructor(jsonObject: JSONObject) : this() {
        // Each key must be present, or get throws JSONException. toString turns numbers into
        // decimal text (7 becomes "7") and JSON null into the text "null". As a result, none of
        // these fields is null after this constructor runs.
        this.remote_id        = jsonObject.get("id").toString()
        this.calendar_item_id  = jsonObject.get("calendar_item_id").toString()
        this.calendar_item_type    = jsonObject.get("calendar_item_type").toString()
        this.participant_id    = jsonObject.get("participant_id").toString()
        this.participant_type    = jsonObject.get("participant_type").toString()
        this.color    = jsonObject.get("color").toString()
        this.rgb_color    = jsonObject.get("rgb_color").toString()
        this.initial    = jsonObject.get("initial").toString()
        this.first_name    = jsonObject.get("first_name").toString()
        this.last_name    = jsonObject.get("last_name").toString()
    }

    override fun getRemoteId(): String {
            // Throws NullPointerException if the object was built with the empty constructor and
            // remote_id is still unset.
            return this.remote_id!!
        }

    override fun resourceName(): String {
        return "calendar_item_participant"
    }

    override fun resourcePlural(): String {
        return "calendar_item_participants"
    }

    override val id: String
        get() {
            return this.remote_id.toString()
        }

    override val userId: String
        get() {
            return this.participant_id.toString()
        }

    override val initialLetter: String
        get() {
            return this.initial!!
        }

    override val rgbColor: String
        get() {
            return this.rgb_color!!
        }

    override val name: String
        get() {
            // Joins the two names with one space; a part that is unset appears as the text "null".
            return this.first_name + " " + this.last_name
        }

    override val avatar: String
        get() {
            return ""
        }

    override val firstName: String
        get() {
            return this.first_name!!
        }

    override fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        // Only the participant link and the item type are sent; a null value leaves its key out.
        jsonObject.put("participant_id", this.participant_id)
        jsonObject.put("calendar_item_type", this.calendar_item_type)
        return jsonObject
    }
}
