/*
 * Singleton REST service for assignments, where both the create and the index paths are
 * "assignments" and create passes the entity on with an empty extra-parameter object.
 */
package quavatix.com.quavatix.services

import quavatix.com.quavatix.models.RestEntity

import org.json.JSONObject

object AssignmentService: RestEntityService() {

    override fun createPath(entity: RestEntity): String {
        return "assignments"
    }

    override fun indexPath(): String {
        return "assignments"
    }

    override fun delegate(): RestEntityServiceDelegate? {
        return delegate
    }

    fun create(entity: RestEntity) {
        super.create(entity, JSONObject())
    }

}
