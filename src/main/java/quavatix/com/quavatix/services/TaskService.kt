/*
 * Singleton for calendar items that reports to its delegate field; because updatePath builds on
 * createPath, find, all, create, update and delete all use "calendar_items".
 */
package quavatix.com.quavatix.services

import quavatix.com.quavatix.models.RestEntity
import org.json.JSONObject

object TaskService: RestEntityService() {

    override fun delegate(): RestEntityServiceDelegate? {
        return delegate
    }

    fun create(entity: RestEntity) {
        super.create(entity, JSONObject())
    }

    override fun indexPath(): String {
        return "calendar_items"
    }

    override fun createPath(entity: RestEntity): String {
        return "calendar_items"
    }
}
