/*
 * Lets ChatKit decide which messages use the video holders.
 */
package taldarel.model

import com.stfalcon.chatkit.messages.MessageHolders

/**
 * Tells the chat list which messages take the video holders.
 */
class ChatContentChecker : MessageHolders.ContentChecker<Message> {

    override fun hasContentFor(message: Message, type: Byte): Boolean {
        // Only content type 1 with a non-null videoURL matches; every other pair returns false.
        return type == CONTENT_TYPE_VIDEO && message.videoURL != null
    }

    companion object {
        const val CONTENT_TYPE_VIDEO: Byte = 1
    }
}
