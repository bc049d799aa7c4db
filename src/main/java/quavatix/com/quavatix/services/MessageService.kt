/*
 * Gives the shared REST entity service its message endpoints, using "messages" for both creation
 * and listing.
 */
package quavatix.com.quavatix.services

import quavatix.com.quavatix.models.RestEntity

import org.json.JSONObject

object MessageService : RestEntityService() {
    override fun delegate(): RestEntityServiceDelegate? {
        return delegate
    }

    override fun createPath(entity: RestEntity): String {
        return "messages"
    }

    override fun indexPath(): String {
        return "messages"
    }

    /**
     * One-argument overload that forwards to the inherited create with a new empty JSONObject as
     * the second argument.
     */
    fun create(entity: RestEntity) {
        super.create(entity, JSONObject())
    }

}
