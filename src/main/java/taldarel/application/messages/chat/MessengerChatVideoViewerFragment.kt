/*
 * Plays one chat video in a full-screen dialog: a VideoView built in onCreateView gets url and
 * starts at once, with system playback controls.
 */
package taldarel.application.messages.chat

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.MediaController
import android.widget.VideoView

/**
 * A chat video, full screen, playing with the system's media controls.
 */
class MessengerChatVideoViewerFragment(url: String = "") : MessengerChatMediaViewerFragment(url) {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        VideoView(requireContext()).apply {
            // The controller is anchored to the video view so its control bar is placed over the
            // video.
            setMediaController(MediaController(requireContext()).also { it.setAnchorView(this) })
            setVideoURI(Uri.parse(url))
            start()
        }
}
