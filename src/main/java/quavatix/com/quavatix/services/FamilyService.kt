/*
 * Gives the shared REST entity service its family endpoints, resolving both creation and listing
 * to "families".
 */
package quavatix.com.quavatix.services

import quavatix.com.quavatix.models.RestEntity

object FamilyService : RestEntityService() {
    override fun delegate(): RestEntityServiceDelegate? {
        return delegate
    }

    override fun createPath(entity: RestEntity): String {
        return "families"
    }

    override fun indexPath(): String {
        return "families"
    }
}
