// Stand-in for ChatKit's message models (com.stfalcon.chatkit), which no registry serves here:
// the members that the app's models implement.
package com.stfalcon.chatkit.commons.models

import java.util.Date

interface IUser {
    val id: String
    val name: String
    val avatar: String
}

interface IMessage {
    fun getId(): String
    fun getText(): String?
    fun getUser(): IUser
    fun getCreatedAt(): Date?
}
