/*
 * Represents a titled list of items: it is parsed from JSON whose list_items array becomes
 * ListItem objects, and it is serialized back with those items under list_items_attributes.
 */
package quavatix.com.quavatix.models

import org.json.JSONArray
import org.json.JSONObject

class UserList : RestEntity {
    var remote_id: Int? = null
    var title: String? = null
    var unchecked_count: Int = 0
    var items: ArrayList<ListItem> = ArrayList()

    constructor()

    constructor(jsonObject: JSONObject) : this() {
        this.remote_id = jsonObject.get("id") as Int
        this.title = jsonObject.get("title") as String
        this.unchecked_count = jsonObject.get("unchecked_count") as Int
        val jsonArray = jsonObject.get("list_items") as JSONArray
        // For an empty array, the range 0..-1 has no values, so nothing is added; items keep the
        // JSON order.
        for (i in 0..(jsonArray.length() - 1)) {
            val item = jsonArray.get(i) as JSONObject
            val listItem = ListItem(item)
            items.add(listItem)
        }
    }

    override fun getRemoteId(): String {
        return remote_id.toString()
    }

    override fun resourceName(): String {
        return "list"
    }

    override fun resourcePlural(): String {
        return "lists"
    }

    /**
     * remote_id and unchecked_count are not sent, and a null title drops the key.
     */
    override fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("title", title)
        val itemsJsonArray = ArrayList<JSONObject>()
        for (item in items) {
            itemsJsonArray.add(item.toJson())
        }
        json.put("list_items_attributes", JSONArray(itemsJsonArray))

        return json
    }
}
