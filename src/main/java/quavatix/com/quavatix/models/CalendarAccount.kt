/*
 * Models a connected calendar account. The JSON constructor reads a server object into nullable
 * fields and turns the provider name into an internal form; toJson turns it back before building
 * the body to send. The companion object holds two status strings. getRemoteId returns the server
 * id as text, and resourceName and resourcePlural give the resource names.
 */
package quavatix.com.quavatix.models

import org.json.JSONObject

/**
 * A calendar account is a configuration of a calendar that the person integrated with them to the app
 *
 */
public class CalendarAccount() : RestEntity {
    /*---------------------------------------------------------------------------------------------
    | STATIC VARIABLES
    ----------------------------------------------------------------------------------------------*/
    companion object {
        val STATUS_CONNECTED    = "connected"
        val STATUS_DISCONNECTED = "disconnected"
    }

    /*---------------------------------------------------------------------------------------------
    | VARIABLES
    ----------------------------------------------------------------------------------------------*/
    public var remote_id: Int ?       = null
    public var user_id:  Int ?        = null
    public var provider_identifier:String ? = null
    public var provider: String ?         = null
    public var status: String ?      = null
    public var token: String ?         = null
    public var refresh_token: String ? = null
    public var server_auth_token: String ? = null
    public var email: String ? = null
    public var token_expires_at: String ? = null

    /*---------------------------------------------------------------------------------------------
    | CONSTRUCTORS
    ----------------------------------------------------------------------------------------------*/
    /**
     * Creates this object from a JSONObject
     *
     * @param jsonObject  a <CODE>JSONObject</CODE> with the data of the object
     */
    constructor(jsonObject: JSONObject) : this() {
        // id and user_id must be JSON integers, or the Int cast throws.
        this.remote_id       = (jsonObject.get("id") as Int)
        this.user_id         = (jsonObject.get("user_id") as Int)
        // isNull is true both for a missing key and for JSON null, so each optional field stays
        // null in either case.
        if (!jsonObject.isNull("provider_identifier")) { this.provider_identifier = jsonObject.getString("provider_identifier") }
        // provider is required; getString throws JSONException when it is missing or null.
        var provider_value: String = jsonObject.getString("provider")
        // The comparison ignores case, so "google" or "GOOGLE" also become "com.google". Any other
        // provider is kept as sent.
        if (provider_value.equals("Google", false)) {
            provider_value = "com.google"
        }
        this.provider        = provider_value
        if (!jsonObject.isNull("status")) { this.status = jsonObject.get("status") as String }
        if (!jsonObject.isNull("token")) { this.token = jsonObject.getString("token") }
        if (!jsonObject.isNull("refresh_token")) { this.refresh_token = jsonObject.getString("refresh_token") }
        if (!jsonObject.isNull("server_auth_token")) { this.server_auth_token = jsonObject.getString("server_auth_token") }
        if (!jsonObject.isNull("email")) { this.email = jsonObject.getString("email") }
        if (!jsonObject.isNull("token_expires_at")) { this.token_expires_at = jsonObject.getString("token_expires_at") }
    }

    /*---------------------------------------------------------------------------------------------
    | PUBLIC FUNCTIONS
    ----------------------------------------------------------------------------------------------*/
    override fun resourceName(): String {
        return "calendar_account"
    }

    override fun resourcePlural(): String {
        return "calendar_accounts"
    }

    override public fun getRemoteId(): String {
            return this.remote_id.toString()
        }

    override fun toJson(): JSONObject {
        val provider_name: String ?
        if (this.provider != null) {
            // Reverses the constructor's mapping: "com.google" goes out as "Google", and other
            // values pass through unchanged.
            when (this.provider) {
                "com.google" -> { provider_name = "Google" }
                else         -> { provider_name = this.provider }
            }
            // The mapped name is stored back into provider, so after toJson the object holds
            // "Google" rather than "com.google". A second call still sends "Google".
            this.provider = provider_name
        }

        val jsonObject = JSONObject()
        // org.json drops a key whose value is null, so unset fields are left out of the body.
        // remote_id and user_id are not sent.
        jsonObject.put("server_auth_token", this.server_auth_token)
        jsonObject.put("email", this.email)
        jsonObject.put("provider_identifier", this.provider_identifier)
        jsonObject.put("provider", this.provider)
        jsonObject.put("status", this.status)
        jsonObject.put("token", this.token)
        jsonObject.put("refresh_token", this.refresh_token)
        jsonObject.put("token_expires_at", this.token_expires_at)

        return jsonObject
    }
}
