/*
 * ChatKit view holders that bind a Message into a row. Each incoming and outgoing pair subclasses
 * one base without adding anything, so both directions bind alike. The layout must supply the view
 * ids each base looks up, or findViewById returns null and binding throws.
 */
package taldarel.application.messages.chat

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.stfalcon.chatkit.messages.MessageHolders
import com.taldarel.ptd.R
import taldarel.model.Message

/**
 * The chat list's rows. A text row shows the text, a group row also the sender's name, a photo
 * row the image; a video row shows its label from the layout.
 */
open class TextMessageViewHolder(itemView: View) : MessageHolders.BaseMessageViewHolder<Message>(itemView) {
    /**
     * The row's layout must contain messageText.
     */
    override fun onBind(message: Message) {
        itemView.findViewById<TextView>(R.id.messageText).text = message.text
    }
}

class IncomingTextMessageViewHolder(itemView: View) : TextMessageViewHolder(itemView)

class OutgoingTextMessageViewHolder(itemView: View) : TextMessageViewHolder(itemView)

class IncomingGroupTextMessageViewHolder(itemView: View) : TextMessageViewHolder(itemView) {
    override fun onBind(message: Message) {
        super.onBind(message)
        // The sender's full name goes into messageUserName, after the text row has been bound.
        itemView.findViewById<TextView>(R.id.messageUserName).text = message.user.fullname
    }
}

open class PhotoMessageViewHolder(itemView: View) : MessageHolders.BaseMessageViewHolder<Message>(itemView) {
    override fun onBind(message: Message) {
        // The image loads only when ChatKit has given this holder an imageLoader; with none, the
        // view is left as it is.
        imageLoader?.loadImage(itemView.findViewById<ImageView>(R.id.image), message.imageUrl)
    }
}

class IncomingPhotoMessageViewHolder(itemView: View) : PhotoMessageViewHolder(itemView)

class OutgoingPhotoMessageViewHolder(itemView: View) : PhotoMessageViewHolder(itemView)

open class VideoMessageViewHolder(itemView: View) : MessageHolders.BaseMessageViewHolder<Message>(itemView) {
    /**
     * Binds nothing; the row shows only what its layout holds.
     */
    override fun onBind(message: Message) {}
}

class IncomingVideoMessageViewHolder(itemView: View) : VideoMessageViewHolder(itemView)

class OutcomingVideoMessageViewHolder(itemView: View) : VideoMessageViewHolder(itemView)
