package taldarel.model

import com.stfalcon.chatkit.commons.models.IMessage
import com.stfalcon.chatkit.commons.models.MessageContentType

/**
 * A chat message. The server raises revision on every change, so a message with a known id and a
 * higher revision is an update.
 */
data class Message(
    override val id: String,
    val text: String?,
    override val user: User,
    override val imageUrl: String?,
    val videoURL: String?,
    val revision: Long
) : IMessage, MessageContentType.Image
