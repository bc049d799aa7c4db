/*
 * Gathers calendar items under a calendar account so they can be uploaded as a batch. Callers set
 * calendar_account and calendar_items and then call toJson. The JSON constructor reads back only
 * the server id of a created batch. getRemoteId returns that id, or the text "null" when none was
 * read.
 */
package quavatix.com.quavatix.models

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

/**
 * A Calendar Item Batch  object.
 *
 */
public class CalendarItemBatch() : RestEntity {

    /*---------------------------------------------------------------------------------------------
    | VARIABLES
    ----------------------------------------------------------------------------------------------*/
    public var remote_id: String ? = null
    public var calendar_account: String ? = null
    public var calendar_items: ArrayList<CalendarItem>? = null

    /*---------------------------------------------------------------------------------------------
    | CONSTRUCTORS
    ----------------------------------------------------------------------------------------------*/
    /**
     * Creates this object from a JSONObject.
     *
     * @param jsonObject  a <CODE>JSONObject</CODE> with the data of the object*/
    constructor(jsonObject: JSONObject) : this() {
        // id must be a JSON integer and is stored as its decimal text; for example, 42 becomes
        // "42".
        this.remote_id        = (jsonObject.get("id") as Int).toString()
    }

    /*---------------------------------------------------------------------------------------------
    | PUBLIC FUNCTIONS
    ----------------------------------------------------------------------------------------------*/
    override fun getRemoteId(): String {
            return this.remote_id.toString()
        }

    override fun resourceName(): String {
        return "calendar_item_batch"
    }

    override fun resourcePlural(): String {
        return "calendar_item_batches"
    }

    override fun toJson(): JSONObject {
        val jsonObject = JSONObject()

        val calendarItemsArray: JSONArray = JSONArray()
        // A null list is sent as an empty array, so calendar_items is always present in the body.
        if (this.calendar_items != null) {
            for (calendarItem in this.calendar_items!!) {
                calendarItemsArray.put(calendarItem.toJson())
            }
        }
        jsonObject.put("calendar_items", calendarItemsArray)
        // When calendar_account is null, org.json leaves this key out.
        jsonObject.put("calendar_account", this.calendar_account)

        return jsonObject
    }
}
