/*
 * Adds id, first name, colour and initial to a chat-kit user.
 */
package quavatix.com.quavatix.models

import com.stfalcon.chatkit.commons.models.IUser

interface Person : IUser {
    val userId: String
    val firstName: String
    val rgbColor: String
    val initialLetter: String
}
