/*
 * Runs one channel's chat for its screen: history is loaded once, a handler on the main looper
 * polls every three seconds while started, and posted messages come back through the same deliver
 * path as polled ones. shownIds and lastRevision are shared by all three paths, so whichever path
 * sees a message first makes it new and every later sighting an update. Photo, video and recording
 * taps go straight to the constructor's callbacks.
 */
package taldarel.application.messages.chat

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ViewModel
import okhttp3.MultipartBody
import okhttp3.RequestBody
import taldarel.api.ApiClient
import taldarel.api.enqueueResult
import taldarel.model.Message
import taldarel.model.MessengerChannel
import taldarel.model.User
import taldarel.store.UserPreferences

/**
 * One channel's chat. While started it polls the API for messages changed since the newest
 * revision it has seen: a message it has not shown goes to didAddNewMessage, one it has shown to
 * didUpdateMessage.
 */
class MessengerChatViewModel(
    val channel: MessengerChannel,
    private val showPhoto: (Message) -> Unit,
    private val showVideo: (Message) -> Unit,
    private val showVideoRecord: () -> Unit
) : ViewModel() {

    /**
     * The signed-in user's id; the chat list shows their messages as outgoing.
     */
    val sender: String = UserPreferences().getCurrentUser()?.id ?: ""

    var didAddNewMessage: ((Message) -> Unit)? = null
    var didUpdateMessage: ((Message) -> Unit)? = null

    private val shownIds = mutableSetOf<String>()
    private var lastRevision = 0L
    private var polling = false
    private val handler = Handler(Looper.getMainLooper())
    private val poll = Runnable { fetchNewMessages() }

    fun fetchChannelHistory(callback: (Result<List<Message>>) -> Unit) {
        // A null revision asks for the whole channel; these messages are only remembered, so they
        // reach the screen through callback and never through didAddNewMessage.
        ApiClient.service.messages(channel.id, null).enqueueResult { result ->
            result.onSuccess { it.forEach(::remember) }
            callback(result)
        }
    }

    fun start() {
        if (!polling) {
            polling = true
            // The first poll runs one interval, 3000 ms, after start; the flag keeps a second
            // start from queueing another chain.
            handler.postDelayed(poll, POLL_INTERVAL_MS)
        }
    }

    fun stop() {
        polling = false
        handler.removeCallbacks(poll)
    }

    fun postTextMessage(text: String, user: User?) {
        ApiClient.service.postMessage(channel.id, mapOf("text" to text)).enqueueResult { result ->
            result.onSuccess(::deliver)
        }
    }

    fun postMediaMessage(filePart: MultipartBody.Part, typePart: RequestBody, user: User?, isVideo: Boolean) {
        ApiClient.service.postMediaMessage(channel.id, filePart, typePart).enqueueResult { result ->
            result.onSuccess(::deliver)
        }
    }

    fun didSelectPhoto(message: Message) = showPhoto(message)

    fun didSelectVideo(message: Message) = showVideo(message)

    fun didSelectRecordVideo() = showVideoRecord()

    private fun fetchNewMessages() {
        ApiClient.service.messages(channel.id, lastRevision).enqueueResult { result ->
            result.onSuccess { it.forEach(::deliver) }
            // The next poll is queued only after this response and only while polling, so a stop
            // during a request ends the chain; a failed poll is still rescheduled.
            if (polling) handler.postDelayed(poll, POLL_INTERVAL_MS)
        }
    }

    private fun deliver(message: Message) {
        // Example: history remembered ids a and b at revisions 4 and 7, so polls ask from 7; b at
        // revision 9 is an update, a new c at 8 is added, and lastRevision becomes 9.
        if (message.id in shownIds) {
            didUpdateMessage?.invoke(message)
        } else {
            didAddNewMessage?.invoke(message)
        }
        remember(message)
    }

    private fun remember(message: Message) {
        shownIds += message.id
        lastRevision = maxOf(lastRevision, message.revision)
    }

    companion object {
        const val POLL_INTERVAL_MS = 3000L
    }
}
