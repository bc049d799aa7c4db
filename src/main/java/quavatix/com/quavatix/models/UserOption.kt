package quavatix.com.quavatix.models

/**
 * Holds one pickable entry that either wraps a User or, with no user, shows a label or a "new
 * option" marker. The name, initial and color values are derived from that choice.
 */
class UserOption {

    var label: String = ""
    var user: User?= null
    var selected = false
    var isNewOption = false

    constructor() {}

    constructor(user: User?, selected: Boolean) {
        this.user = user
        this.selected = selected
    }

    val name: String
        get() = if (user != null) {
            "${user!!.first_name} ${user!!.last_name}"
        } else {
            label
        }

    val initial: String
        get() = if (user != null) {
            // Needs a non-null, non-empty first_name. For example, "ana" gives "A".
            user!!.first_name!!.substring(0,1).toUpperCase()
        } else if (isNewOption){
            "+"
        }  else {
            ""
        }

    val color: String
        get() {
            if (isNewOption){
                return "#FFFFFF"
            } else{
                return "#FF0000"
            }
        }
}
