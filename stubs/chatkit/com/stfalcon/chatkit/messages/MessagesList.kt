// Stand-in for the chat list library, which no registry serves: only what the app's chat calls.
package com.stfalcon.chatkit.messages

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The chat list view: its layout runs from the bottom, so the newest message sits above the input.
 */
class MessagesList(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    /**
     * This needs a LinearLayoutManager set beforehand, while the library creates its own.
     */
    override fun setAdapter(adapter: Adapter<*>?) {
        (layoutManager as? LinearLayoutManager)?.reverseLayout = true
        super.setAdapter(adapter)
    }
}
