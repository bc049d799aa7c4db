/*
 * Singleton service for user entities that supplies the create and update paths to
 * RestEntityService and starts creation with an empty JSON object.
 */
package quavatix.com.quavatix.services

import quavatix.com.quavatix.models.RestEntity
import org.json.JSONObject

object UserService:RestEntityService() {
    override fun delegate(): RestEntityServiceDelegate? {
        return super.delegate
    }
    override fun createPath(entity: RestEntity): String{
        return "user"
    }
    override fun updatePath(entity: RestEntity): String{
        return  "/api/user.json"
    }
    fun create(entity: RestEntity){
        super.create(entity,JSONObject());
    }
}
