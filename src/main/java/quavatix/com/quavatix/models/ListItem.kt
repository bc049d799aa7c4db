/*
 * Models one item of a list as a RestEntity, read from server JSON and written back with toJson.
 * The JSON constructor reads id, title, list_id and checked, but not checked_by_id. finished gives
 * an order key for unchecked and checked items.
 */
package quavatix.com.quavatix.models

import org.json.JSONObject

class ListItem : RestEntity {
    var remote_id: Int? = null
    var title: String? = null
    var checked: Boolean = false
    var checked_by_id: Int? = null
    var list_id: Int? = null

    override fun getRemoteId(): String {
        return remote_id.toString()
    }

    override fun resourceName(): String {
        return "list_item"
    }

    override fun resourcePlural(): String {
        return "list_items"
    }

    constructor() : super()

    constructor(jsonObject: JSONObject) {
        this.remote_id = jsonObject.get("id") as Int
        this.title = jsonObject.get("title") as String
        this.list_id = jsonObject.get("list_id") as Int
        this.checked = jsonObject.get("checked") as Boolean
    }

    override fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("title", this.title)
        json.put("list_id", this.list_id)
        json.put("checked", this.checked)
        // In org.json, put with a null value removes the key, so an unset checked_by_id, title or
        // list_id is simply left out.
        json.put("checked_by_id", this.checked_by_id)
        // id is added only when remote_id is set, so an item without one is sent with no id key.
        if (this.remote_id != null) {
            json.put("id", this.remote_id!!)
        }
        return json
    }

    /**
     * As an ascending sort key this puts unchecked items (1) before checked ones (2).
     */
    fun finished() : Comparable<*> {
        if (this.checked) {
            return 2
        } else {
            return 1
        }
    }

}
