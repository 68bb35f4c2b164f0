package taldarel.application.messages.chat

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.MediaController
import android.widget.VideoView
import androidx.fragment.app.DialogFragment
import com.taldarel.ptd.R

/**
 * A chat video, full screen, playing with the system's media controls.
 */
class MessengerChatVideoViewerFragment(private var url: String = "") : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AppTheme_FullScreenDialog)
        url = savedInstanceState?.getString("url") ?: url
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("url", url)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        VideoView(requireContext()).apply {
            setMediaController(MediaController(requireContext()).also { it.setAnchorView(this) })
            setVideoURI(Uri.parse(url))
            start()
        }
}
