// Stand-in for the chat list library, which no registry serves: only what the app's chat calls.
package com.stfalcon.chatkit.messages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.stfalcon.chatkit.commons.ImageLoader
import com.stfalcon.chatkit.commons.models.IMessage
import com.stfalcon.chatkit.commons.models.MessageContentType

/**
 * Which holder class and layout show each kind of message: text, image, or a registered content
 * type, each incoming or outgoing. The holder classes take the row's view as their only argument.
 */
class MessageHolders {

    fun interface ContentChecker<MESSAGE : IMessage> {
        fun hasContentFor(message: MESSAGE, type: Byte): Boolean
    }

    abstract class BaseMessageViewHolder<MESSAGE : IMessage>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imageLoader: ImageLoader? = null

        abstract fun onBind(message: MESSAGE)
    }

    private class Config(val holder: Class<out BaseMessageViewHolder<*>>, val layout: Int)

    private class ContentType(
        val type: Byte,
        val checker: ContentChecker<IMessage>,
        val incoming: Config,
        val outgoing: Config
    )

    private val configs = mutableListOf<Config>()
    private val contentTypes = mutableListOf<ContentType>()
    /**
     * These configs start as null here. The library starts with its default holders and layouts,
     * so in this stub a message kind with nothing set makes viewTypeFor throw.
     */
    private var incomingText: Config? = null
    private var outgoingText: Config? = null
    private var incomingImage: Config? = null
    private var outgoingImage: Config? = null

    /**
     * Any type value is accepted here, while the library throws when the type is zero.
     */
    @Suppress("UNCHECKED_CAST")
    fun <MESSAGE : IMessage> registerContentType(
        type: Byte,
        incomingHolder: Class<out BaseMessageViewHolder<MESSAGE>>,
        incomingLayout: Int,
        outgoingHolder: Class<out BaseMessageViewHolder<MESSAGE>>,
        outgoingLayout: Int,
        checker: ContentChecker<MESSAGE>
    ): MessageHolders {
        contentTypes += ContentType(
            type,
            checker as ContentChecker<IMessage>,
            config(incomingHolder, incomingLayout),
            config(outgoingHolder, outgoingLayout)
        )
        return this
    }

    fun setIncomingTextConfig(holder: Class<out BaseMessageViewHolder<*>>, layout: Int): MessageHolders {
        incomingText = config(holder, layout)
        return this
    }

    fun setOutcomingTextConfig(holder: Class<out BaseMessageViewHolder<*>>, layout: Int): MessageHolders {
        outgoingText = config(holder, layout)
        return this
    }

    fun setIncomingImageConfig(holder: Class<out BaseMessageViewHolder<*>>, layout: Int): MessageHolders {
        incomingImage = config(holder, layout)
        return this
    }

    fun setOutcomingImageConfig(holder: Class<out BaseMessageViewHolder<*>>, layout: Int): MessageHolders {
        outgoingImage = config(holder, layout)
        return this
    }

    /**
     * The view type of a message: a registered content type first, then image, then text.
     */
    internal fun viewTypeFor(message: IMessage, outgoing: Boolean): Int {
        val contentType = contentTypes.firstOrNull { it.checker.hasContentFor(message, it.type) }
        val config = when {
            contentType != null -> if (outgoing) contentType.outgoing else contentType.incoming
            message is MessageContentType.Image && message.imageUrl != null -> if (outgoing) outgoingImage else incomingImage
            else -> if (outgoing) outgoingText else incomingText
        } ?: throw IllegalStateException("No holder set for message ${message.id}")
        return configs.indexOf(config)
    }

    internal fun createHolder(parent: ViewGroup, viewType: Int): BaseMessageViewHolder<*> {
        val config = configs[viewType]
        val view = LayoutInflater.from(parent.context).inflate(config.layout, parent, false)
        return config.holder.getConstructor(View::class.java).newInstance(view)
    }

    private fun config(holder: Class<out BaseMessageViewHolder<*>>, layout: Int) =
        Config(holder, layout).also { configs += it }
}
