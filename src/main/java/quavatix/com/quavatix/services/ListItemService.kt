/*
 * Gives the shared REST entity service its list item endpoints: creation and listing both resolve
 * to "list_items", whatever entity is passed.
 */
package quavatix.com.quavatix.services

import quavatix.com.quavatix.models.RestEntity

object ListItemService : RestEntityService() {
    override fun delegate(): RestEntityServiceDelegate? {
        return delegate
    }

    override fun createPath(entity: RestEntity): String {
        return "list_items"
    }

    override fun indexPath(): String {
        return "list_items"
    }
}
