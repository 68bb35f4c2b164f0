/*
 * Base of the full-screen chat media dialogs: subclasses build their view from url, which is
 * carried across recreation in the saved bundle under the key "url".
 */
package taldarel.application.messages.chat

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.taldarel.ptd.R

/**
 * A chat photo or video, full screen. Its URL is kept in the saved state for when the fragment is
 * recreated.
 */
abstract class MessengerChatMediaViewerFragment(protected var url: String) : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AppTheme_FullScreenDialog)
        // A recreated subclass starts with its default empty URL, so the saved one wins; on first
        // creation the bundle is null and the constructor's URL stays.
        url = savedInstanceState?.getString("url") ?: url
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("url", url)
    }
}
