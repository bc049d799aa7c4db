/*
 * Models a family and its members as a RestEntity. The JSON constructor reads id and builds one
 * FamilyMember per entry of family_members, and toJson sends name and invitee_emails.
 * sortFamilyMembers moves the current user's member to the front by combining
 * currentUserFamilyMember and familyMembersExcept. Both match a member by parsing its userId as an
 * Int and comparing it with the user's remote_id.
 */
package quavatix.com.quavatix.models

import org.json.JSONArray
import org.json.JSONObject

class Family : RestEntity {
    var remote_id: Int? = null
    var family_members: ArrayList<FamilyMember>? = null
    var name: String? = null
    var invitee_emails: ArrayList<String> = ArrayList<String>()

    override fun getRemoteId(): String {
        return remote_id.toString()
    }

    override fun resourceName(): String {
        return "family"
    }

    override fun resourcePlural(): String {
        return "families"
    }

    constructor() : super()

    // From JSON
    constructor(jsonObject: JSONObject) {
        // The cast needs id to be a JSON integer; the family_members array is required as well,
        // and an empty array leaves an empty list.
        remote_id = jsonObject.get("id") as Int
        family_members = ArrayList<FamilyMember>()
        val familyMembersJSON = jsonObject.get("family_members") as JSONArray
        for (i in 0..familyMembersJSON.length() - 1) {
            val familyMemberJSON = familyMembersJSON.get(i) as JSONObject
            val familyMember = FamilyMember(familyMemberJSON)
            family_members!!.add(familyMember)
        }
    }

    override fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("name", name)
        // invitee_emails is wrapped in a JSONArray so it is sent as a JSON list of strings.
        json.put("invitee_emails", JSONArray(invitee_emails))
        return json
    }

    /**
     * Returns the first member whose userId matches. family_members, currentUser and its remote_id
     * must be non-null, or !! throws; a non-numeric userId, such as "null" from an unset
     * member_id, makes toInt throw NumberFormatException.
     */
    fun currentUserFamilyMember(currentUser: User?): FamilyMember? {
        for (faMember in family_members!!) {
          if (faMember.userId.toInt() == currentUser!!.remote_id!!) {
            return faMember
          }
        }
        return null
    }

    /**
     * With members for users 5, 7 and 9 and current user 7, the list becomes 7, 5, 9, the others
     * keeping their order. If the user is not a member the list is left as is. A new list replaces
     * the old one.
     */
    fun sortFamilyMembers(currentUser: User?) {
        val currentFaMember: FamilyMember? = currentUserFamilyMember(currentUser)
        if (currentFaMember != null) {
            val otherFaMembers: ArrayList<FamilyMember> = familyMembersExcept(currentUser)
            family_members = ArrayList<FamilyMember>()
            family_members!!.add(currentFaMember)
            for (faMember in otherFaMembers) {
                family_members!!.add(faMember)
            }
        }
    }

    /**
     * Keeps every member whose userId differs, in the original order, under the same non-null
     * rules as currentUserFamilyMember.
     */
    fun familyMembersExcept(currentUser: User?) : ArrayList<FamilyMember> {
        val faMembers = ArrayList<FamilyMember>()
        for (faMember in family_members!!) {
            if (faMember.userId.toInt() != currentUser!!.remote_id!!) {
                faMembers.add(faMember)
            }
        }
        return faMembers
    }

}
