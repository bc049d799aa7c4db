/*
 * Gives the shared REST entity service its list endpoints, resolving both creation and listing to
 * "lists".
 */
package quavatix.com.quavatix.services

import quavatix.com.quavatix.models.RestEntity

object ListService : RestEntityService() {
    override fun delegate(): RestEntityServiceDelegate? {
        return delegate
    }

    override fun createPath(entity: RestEntity): String {
        return "lists"
    }

    override fun indexPath(): String {
        return "lists"
    }
}
