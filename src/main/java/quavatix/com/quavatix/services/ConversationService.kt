/*
 * Gives the shared REST entity service its conversation endpoints: creation and listing both
 * resolve to "conversations", whatever entity is passed.
 */
package quavatix.com.quavatix.services

import quavatix.com.quavatix.models.RestEntity

object ConversationService : RestEntityService() {
    override fun delegate(): RestEntityServiceDelegate? {
        return delegate
    }

    override fun createPath(entity: RestEntity): String {
        return "conversations"
    }

    override fun indexPath(): String {
        return "conversations"
    }
}
