/*
 * Collects one calendar's identifying fields and its events into a body for the calendar data
 * resource. There is no JSON constructor, so callers fill the fields and then call toJson.
 * resourceName and resourcePlural both return "calendar_data".
 */
package quavatix.com.quavatix.models

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

public class CalendarData() : RestEntity {

    public var account_email: String = ""
    public var account_provider: String = ""
    public var calendar_identifier: String = ""
    public var calendar_title: String = ""
    public var events: ArrayList<CalendarItem> = ArrayList<CalendarItem>()

    override fun resourceName(): String {
        return "calendar_data"
    }

    override fun resourcePlural(): String {
        return "calendar_data"
    }

    override public fun getRemoteId(): String {
            // No server id is kept, so every instance returns the text "0".
            return "0"
        }

    override fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("account_email", this.account_email)
        jsonObject.put("account_provider", this.account_provider)
        jsonObject.put("calendar_identifier", this.calendar_identifier)
        jsonObject.put("calendar_title", this.calendar_title)

        val eventsJson = JSONArray()
        for (calendarItem in this.events) {
            eventsJson.put(calendarItem.toJson())
        }

        // The events key is sent only when at least one event exists; an empty list leaves it out.
        if (this.events.size > 0)
            jsonObject.put("events", eventsJson)

        return jsonObject
    }
}
