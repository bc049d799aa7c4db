/*
 * Holds one chat message that is read from server JSON and shown in ChatKit through IMessage. The
 * JSON constructor fills the fields; the date fields go through parseDateTime and the nested
 * author object becomes an Author. toJson sends back only the body and conversation id. The
 * ChatKit getters use !!, so created_at, author and body must be set before the chat UI reads the
 * message.
 */
package quavatix.com.quavatix.models

import android.util.Log

import com.stfalcon.chatkit.commons.models.IMessage
import com.stfalcon.chatkit.commons.models.IUser

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import org.json.JSONObject

class UserMessage : RestEntity, IMessage {
    var remote_id: Int? = null
    var conversation_id: Int? = null
    var author_id: Int? = null
    var to_id: Int? = null
    var body: String? = null
    var from_avatar_url: String? = null
    var photo_url: String? = null
    var created_at: Date? = null
    var updated_at: Date? = null
    var author: Author? = null

    override fun getRemoteId(): String {
        return remote_id.toString()
    }

    constructor() {}

    constructor(jsonObject: JSONObject): super(){
        remote_id = jsonObject.getInt("id")
        // These three ids must come as JSON strings: a numeric value fails the cast, and unlike
        // the date and author steps below, that exception is not caught here.
        conversation_id = (jsonObject.get("conversation_id") as String).toInt()
        author_id = (jsonObject.get("author_id") as String).toInt()
        to_id = (jsonObject.get("to_id") as String).toInt()
        body = jsonObject.get("body") as String
        from_avatar_url = jsonObject.get("from_avatar_url") as String
        photo_url = jsonObject.get("photo_url") as String
        // A date that is missing or cannot be parsed is printed and leaves the field null, so
        // construction still finishes.
        try {
            Log.i("OKOKOK:", jsonObject.get("created_at").toString())
            created_at = parseDateTime(jsonObject.get("created_at").toString())
        } catch (e: Exception){
            e.printStackTrace()
        }
        try {
            updated_at = parseDateTime(jsonObject.get("updated_at").toString())
        } catch (e : Exception){
            e.printStackTrace()
        }
        try {
            // A missing author, or one that is not a JSON object, leaves author null, and getUser
            // would then throw.
            var author_obj = jsonObject.get("author") as JSONObject
            author = Author(author_obj)
        } catch (e : Exception){
            e.printStackTrace()
        }
    }

    override fun resourceName(): String {
        return "message"
    }

    override fun resourcePlural(): String {
        return "messages"
    }

    /**
     * A JSON null arrives here as the text "null" through toString and yields null. For example,
     * "2018-03-05T14:20:00.000Z" is read as UTC and "2018-03-05T14:20:00" is read in local time.
     * The Z check ignores case.
     */
    fun parseDateTime(dateTime: String): Date? {
        if (dateTime != "null") {
            var simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            var simpleDateFormatUtc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            simpleDateFormatUtc.timeZone = TimeZone.getTimeZone("UTC")
            // A value containing Z uses the millisecond pattern and is read in UTC; one without it
            // is read in the device's time zone.
            if (dateTime.contains("Z", true)){
                return simpleDateFormatUtc.parse(dateTime)
            } else {
                return simpleDateFormat.parse(dateTime)
            }

        } else {
            return null
        }
    }

    override fun toJson(): JSONObject {
        var json = JSONObject()
        json.put("body", body.toString())
        // conversation_id must already be set, because !! throws on null.
        json.put("conversation_id", conversation_id!!.toInt())
        return json
    }

    /**
     * Formats created_at as a month abbreviation plus a two-digit day, for example "Mar 05", in
     * the default locale. It returns an empty string when there is no date.
     */
    fun parsedDate(): String {
        if (created_at == null){
            return ""
        }
        var simpleDateFormat = SimpleDateFormat("MMM dd")
        var date = simpleDateFormat.format(created_at!!)
        return date
    }

    /**
     * Gives the same value as getRemoteId. When remote_id is unset, both return the text "null".
     */
    override fun getId(): String {
        return remote_id.toString()
    }

    override fun getCreatedAt(): Date? {
        return created_at!!
    }

    override fun getUser(): IUser {
        return author!!
    }

    override fun getText(): String? {
        return body!!
    }



}
