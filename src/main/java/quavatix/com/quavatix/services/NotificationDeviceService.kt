/*
 * Sets the shared REST entity service's creation path to "notification_devices"; this object
 * overrides only createPath and leaves indexPath inherited.
 */
package quavatix.com.quavatix.services

import quavatix.com.quavatix.models.RestEntity

import org.json.JSONObject

object NotificationDeviceService : RestEntityService() {
    override fun delegate(): RestEntityServiceDelegate? {
        return delegate
    }

    override fun createPath(entity: RestEntity): String {
        return "notification_devices"
    }

    /**
     * Forwards to the inherited create with a new empty JSONObject as the second argument.
     */
    fun create(entity: RestEntity) {
        super.create(entity, JSONObject())
    }

}
