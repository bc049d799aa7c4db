/*
 * Holds one assignment record. The secondary constructor reads it from a server JSON object, and
 * toJson writes it back out. resourceName and resourcePlural give the singular and plural resource
 * names. The server id is kept in remote_id and returned as text by getRemoteId, but toJson leaves
 * it out.
 */
package quavatix.com.quavatix.models

import org.json.JSONObject

/**
 * A Task's assignment
 *
 */
public class Assignment() : RestEntity {
    /*---------------------------------------------------------------------------------------------
    | VARIABLES
    ----------------------------------------------------------------------------------------------*/
    public var remote_id:      Int ?      = null
    public var assignable_id:  Int ?    = null
    public var assignable_type:    String ?  = null
    public var assignee_id:   Int ?    = null
    public var invitation_id: Int ?    = null
    public var status:       String ?     = null

    /*---------------------------------------------------------------------------------------------
    | CONSTRUCTORS
    ----------------------------------------------------------------------------------------------*/
    /**
     * Creates this object from a JSONObject.
     *
     * @param jsonObject  a <CODE>JSONObject</CODE> with the data of the object
     */
    constructor(jsonObject: JSONObject) : this() {
        // Every key must be present and must hold a JSON string. A missing key makes get throw
        // JSONException, and a number or JSON null fails the String cast. For example, "id": "12"
        // gives remote_id 12.
        this.remote_id = (jsonObject.get("id") as String).toInt()
        this.assignable_id = (jsonObject.get("assignable_id") as String).toInt()
        this.assignable_type = (jsonObject.get("assignable_type") as String)
        this.assignee_id   = (jsonObject.get("assignee_id") as String).toInt()
        this.invitation_id = (jsonObject.get("invitation_id") as String).toInt()
        this.status        = (jsonObject.get("status") as String)
    }

    /*---------------------------------------------------------------------------------------------
    | PUBLIC FUNCTIONS
    ----------------------------------------------------------------------------------------------*/
    override fun getRemoteId(): String {
            // When remote_id is unset, this returns the text "null", not an empty string.
            return this.remote_id.toString()
        }

    override fun resourceName(): String {
        return "assignment"
    }

    override fun resourcePlural(): String {
        return "assignments"
    }

    override fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        // assignable_id, assignable_type, assignee_id and status must all be set first, or the !!
        // throws NullPointerException. Ids are sent as decimal strings, the same form the
        // constructor reads.
        jsonObject.put("assignable_id", this.assignable_id!!.toString())
        jsonObject.put("assignable_type", this.assignable_type!!)
        jsonObject.put("assignee_id", this.assignee_id!!.toString())
        jsonObject.put("status", this.status!!)
        // invitation_id is the only optional field; when it is null, its key is left out.
        if (this.invitation_id != null) { jsonObject.put("invitation_id", this.invitation_id!!.toString()) }

        return jsonObject
    }
}
