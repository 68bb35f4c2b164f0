/*
 * Loads the channel list into LiveData and forwards a picked channel to the chat callback supplied
 * by the coordinator.
 */
package taldarel.application.messages.channels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import taldarel.api.ApiClient
import taldarel.api.enqueueResult
import taldarel.model.MessengerChannel

class MessengerChannelsViewModel(private val showChat: (MessengerChannel) -> Unit) : ViewModel() {

    /**
     * Stays empty until the first successful fetch.
     */
    val channels = MutableLiveData<List<MessengerChannel>>()

    /**
     * True when the messenger runs in the trainer dashboard's navigation graph.
     */
    var isTrainerChat = false
        private set

    /**
     * isTrainerChat is written only through this setter, which its private setter enforces.
     */
    fun setTrainerChat(trainerChat: Boolean) {
        isTrainerChat = trainerChat
    }

    fun fetchChannels() {
        // A failed fetch leaves the previous list in place. The success arrives on the main
        // thread, so value can be set directly.
        ApiClient.service.channels().enqueueResult { result ->
            result.onSuccess { channels.value = it }
        }
    }

    fun didSelectChannel(channel: MessengerChannel) = showChat(channel)
}
