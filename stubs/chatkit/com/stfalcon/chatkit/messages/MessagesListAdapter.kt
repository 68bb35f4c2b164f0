// Stand-in for the chat list library, which no registry serves: only what the app's chat calls.
package com.stfalcon.chatkit.messages

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.stfalcon.chatkit.commons.ImageLoader
import com.stfalcon.chatkit.commons.models.IMessage

/**
 * The chat's messages, newest first: the start of the list is its newest end. Messages whose user
 * id is senderId are outgoing.
 */
class MessagesListAdapter<MESSAGE : IMessage>(
    private val senderId: String,
    private val holders: MessageHolders,
    private val imageLoader: ImageLoader?
) : RecyclerView.Adapter<MessageHolders.BaseMessageViewHolder<MESSAGE>>() {

    fun interface OnMessageClickListener<MESSAGE : IMessage> {
        fun onMessageClick(message: MESSAGE)
    }

    private val items = mutableListOf<MESSAGE>()
    private var onMessageClickListener: OnMessageClickListener<MESSAGE>? = null
    private var recyclerView: RecyclerView? = null

    fun setOnMessageClickListener(listener: OnMessageClickListener<MESSAGE>) {
        onMessageClickListener = listener
    }

    /**
     * Adds a new message at the newest end, and scrolls to it when scroll is true.
     */
    fun addToStart(message: MESSAGE, scroll: Boolean) {
        // No date header is added here. The library inserts one before the first message of a new
        // day.
        items.add(0, message)
        notifyItemInserted(0)
        if (scroll) recyclerView?.scrollToPosition(0)
    }

    /**
     * Adds older messages at the oldest end; reverse takes a list ordered oldest first.
     */
    fun addToEnd(messages: List<MESSAGE>, reverse: Boolean) {
        val start = items.size
        items.addAll(if (reverse) messages.reversed() else messages)
        notifyItemRangeInserted(start, messages.size)
    }

    /**
     * Replaces the shown message with the same id; false when none is shown.
     */
    fun update(message: MESSAGE): Boolean {
        val position = items.indexOfFirst { it.id == message.id }
        if (position < 0) return false
        items[position] = message
        notifyItemChanged(position)
        return true
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) =
        holders.viewTypeFor(items[position], items[position].user.id == senderId)

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        (holders.createHolder(parent, viewType) as MessageHolders.BaseMessageViewHolder<MESSAGE>).also {
            it.imageLoader = imageLoader
        }

    override fun onBindViewHolder(holder: MessageHolders.BaseMessageViewHolder<MESSAGE>, position: Int) {
        val message = items[position]
        holder.itemView.setOnClickListener { onMessageClickListener?.onMessageClick(message) }
        holder.onBind(message)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }
}
