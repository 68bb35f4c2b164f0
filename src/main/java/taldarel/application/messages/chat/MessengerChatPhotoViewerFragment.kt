/*
 * Shows one chat photo in a full-screen dialog: Glide loads url into a bare ImageView, and a tap
 * anywhere on the image dismisses the dialog.
 */
package taldarel.application.messages.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide

/**
 * A chat photo, full screen; a tap closes it.
 */
class MessengerChatPhotoViewerFragment(url: String = "") : MessengerChatMediaViewerFragment(url) {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ImageView(requireContext()).apply {
            setOnClickListener { dismiss() }
            Glide.with(this).load(url).into(this)
        }
}
