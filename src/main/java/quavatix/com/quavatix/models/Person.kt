package quavatix.com.quavatix.models

import com.stfalcon.chatkit.commons.models.IUser

/**
 * Task compares getUserId() as text and also parses it as an Int.
 */
interface Person : IUser {
    fun getUserId(): String
    fun getFirstName(): String
    fun getRgbColor(): String
    fun getInitialLetter(): String
}
