/*
 * Gives the shared REST entity service its family member endpoints, using "family_members" for
 * both creation and listing.
 */
package quavatix.com.quavatix.services

import quavatix.com.quavatix.models.RestEntity

import org.json.JSONObject

object FamilyMemberService : RestEntityService() {
    override fun delegate(): RestEntityServiceDelegate? {
        return delegate
    }

    override fun createPath(entity: RestEntity): String {
        return "family_members"
    }

    override fun indexPath(): String {
        return "family_members"
    }

    /**
     * One-argument overload that forwards to the inherited create with a new empty JSONObject as
     * the second argument.
     */
    fun create(entity: RestEntity) {
        super.create(entity, JSONObject())
    }

}
