/*
 * Reads a calendar item from JSON, with nested participants, owner and assignee, and writes it
 * back as a Task request body. Membership is kept twice: in the participant list and in
 * member_ids. The constructor fills both together, and removeParticipant updates both.
 * hasParticipant accepts a match in either one.
 */
package quavatix.com.quavatix.models

import org.json.JSONArray
import org.json.JSONObject

class Task() : RestEntity {

    var remote_id: Int? = null
    var title: String? = null
    var content: String? = null
    var type: String? = null
    var location: String? = null
    var visibility: String? = null

    var assignee_id: Int? = null

    var calendar_item_participants: ArrayList<CalendarItemParticipant>? = null
    var member_ids: IntArray = intArrayOf()

    var owner: Owner? = null
    var assignee: Owner? = null


    override fun getRemoteId(): String {
        return remote_id.toString()
    }

    override fun resourceName(): String {
        return "calendar_item"
    }

    override fun resourcePlural(): String {
        return "calendar_items"
    }

    constructor(jsonObject: JSONObject) : this() {
        member_ids = intArrayOf()
        remote_id = jsonObject.get("id") as Int
        title = jsonObject.get("title") as String
        content = jsonObject.get("content") as String
        type = jsonObject.get("type") as String
        location = jsonObject.get("location") as String
        visibility = jsonObject.get("visibility") as String
        calendar_item_participants = ArrayList()
        member_ids = intArrayOf()
        // isNull is true for a missing key or a JSON null, so in both cases the list and
        // member_ids stay empty.
        if (!jsonObject.isNull("calendar_item_participants")) {
            val array = jsonObject.get("calendar_item_participants") as JSONArray
            for (i in 0..(array.length() - 1)) {
                val subJson = array.get(i) as JSONObject
                val participant = CalendarItemParticipant(subJson)
                this.calendar_item_participants!!.add(participant)
                // member_ids follows the array order; participants with user ids 3 and 7 give [3,
                // 7].
                member_ids = member_ids.plus(participant.userId.toInt())
            }
        }
        if (!jsonObject.isNull("owner")) {
            val subJson = jsonObject.get("owner") as JSONObject
            owner = Owner(subJson)
        }
        if (!jsonObject.isNull("assignee")) {
            val subJson = jsonObject.get("assignee") as JSONObject
            assignee = Owner(subJson)
        }
    }

    override fun toJson(): JSONObject {
        val json = JSONObject()
        val members = JSONArray(member_ids)

        json.put("title", title)
        json.put("content", content)
        // The type is always sent as "Task", whatever type was parsed.
        json.put("type", "Task")
        // assignee_id is never set from JSON. In org.json, put with a null value drops the key, so
        // a null field is left out of the body.
        json.put("assignee_id", assignee_id)
        json.put("visibility", visibility)
        json.put("member_ids", members)


        return json
    }


    fun hasParticipant(person: Person): Boolean {
        // Without a participant list, only member_ids decides. person.userId must parse as an Int,
        // or toInt throws.
        if (calendar_item_participants == null) {
            if (member_ids.contains(person.userId.toInt())) {
                return true
            }
            return false
        }

        calendar_item_participants!!.forEach {
            if (it.userId == person.userId)
                return true
        }

        if (member_ids.contains(person.userId.toInt())) {
            return true
        }
        return false
    }

    fun removeParticipant(person: Person) {
        // Any exception, such as a non-numeric userId, is only printed. The person may then
        // already be gone from the participant list while member_ids stays unchanged.
        try {
            if (calendar_item_participants != null) {
                calendar_item_participants!!.removeAll { it.userId == person.userId }
            }

            if (member_ids.contains(person.userId.toInt())) {
                val list = member_ids.toMutableList()
                // On a MutableList<Int>, remove with an Int removes the first equal element, not
                // an index. A duplicated id therefore keeps its other copies.
                list.remove(person.userId.toInt())
                member_ids = list.toIntArray()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
