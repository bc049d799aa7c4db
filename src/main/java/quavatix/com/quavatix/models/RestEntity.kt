/*
 * Contract for models sent as REST resources: id, names, JSON body.
 */
package quavatix.com.quavatix.models

import org.json.JSONObject

interface RestEntity{
    fun getRemoteId(): String
    fun resourceName(): String
    fun resourcePlural(): String
    fun toJson(): JSONObject
}
