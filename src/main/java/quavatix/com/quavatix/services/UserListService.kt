/*
 * Singleton for user lists that reports to its delegate field and uses "lists" as the path segment
 * for every operation.
 */
package quavatix.com.quavatix.services

import quavatix.com.quavatix.models.RestEntity
import org.json.JSONObject

object UserListService: RestEntityService() {

  override fun delegate(): RestEntityServiceDelegate? {
    return delegate
  }

  fun create(entity: RestEntity) {
      super.create(entity, JSONObject())
  }

  override fun indexPath(): String {
    return "lists"
  }

  override fun createPath(entity: RestEntity): String {
      return "lists"
  }
}
