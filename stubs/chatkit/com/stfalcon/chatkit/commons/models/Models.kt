// Stand-in for the chat list library, which no registry serves: only what the app's chat calls.
package com.stfalcon.chatkit.commons.models

/**
 * The library's IUser also has a name and an avatar.
 */
interface IUser {
    val id: String
}

/**
 * A message of the chat list: the list tells messages apart by id, and outgoing ones by their
 * user's id.
 */
interface IMessage {
    val id: String
    val user: IUser
}

interface MessageContentType {
    /**
     * A message that may carry an image; one with an image URL takes the image holders.
     */
    interface Image {
        val imageUrl: String?
    }
}
