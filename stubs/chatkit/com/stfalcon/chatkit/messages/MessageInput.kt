// Stand-in for the chat list library, which no registry serves: only what the app's chat calls.
package com.stfalcon.chatkit.messages

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

/**
 * The chat's input row: an attachment button, a text field and a send button. Send hands the text
 * to the input listener and clears the field when the listener accepts it.
 */
class MessageInput(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    fun interface InputListener {
        fun onSubmit(input: CharSequence): Boolean
    }

    fun interface AttachmentsListener {
        fun onAddAttachments()
    }

    /**
     * This button is always shown here. The library hides the attachment button unless its layout
     * attribute turns it on.
     */
    val attachmentButton = Button(context).apply { text = "+" }
    val inputEditText = EditText(context).apply { hint = "Message" }
    val sendButton = Button(context).apply { text = "Send" }

    private var inputListener: InputListener? = null
    private var attachmentsListener: AttachmentsListener? = null

    init {
        orientation = HORIZONTAL
        addView(attachmentButton)
        addView(inputEditText, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(sendButton)
        attachmentButton.setOnClickListener { attachmentsListener?.onAddAttachments() }
        sendButton.setOnClickListener {
            val text = inputEditText.text.toString()
            if (text.isNotBlank() && inputListener?.onSubmit(text) == true) inputEditText.setText("")
        }
    }

    fun setInputListener(listener: InputListener) {
        inputListener = listener
    }

    fun setAttachmentsListener(listener: AttachmentsListener) {
        attachmentsListener = listener
    }
}
