/*
 * Runs the messenger screens as a single shared object: it opens the channel list, then a chat,
 * then photo, video or video-recording dialogs from inside a chat. `start` or `update` must supply
 * the activity before any screen is shown. The object is also the factory for the channel-list and
 * chat view models. It hands them references to its private show methods, so picking a channel or
 * a media item calls back into this object. A picked channel is saved as JSON in preferences, and
 * the chat view model is then rebuilt from that saved value. `isTrainerChat` decides whether a
 * chat opens through the trainer navigation graph or through a plain fragment transaction.
 */
package taldarel.coordinators

import android.content.SharedPreferences
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.taldarel.ptd.R
import taldarel.App
import taldarel.application.messages.channels.MessengerChannelsFragment
import taldarel.application.messages.channels.MessengerChannelsViewModel
import taldarel.application.messages.chat.MessengerChatFragment
import taldarel.application.messages.chat.MessengerChatPhotoViewerFragment
import taldarel.application.messages.chat.MessengerChatVideoViewerFragment
import taldarel.application.messages.chat.MessengerChatViewModel
import taldarel.application.messages.chat.MessengerVideoRecordFragment
import taldarel.model.Message
import taldarel.model.MessengerChannel

object MessengerCoordinator: Coordinator, ViewModelProvider.Factory {

    /**
     * Preference key under which `selectedChannel` keeps its JSON.
     */
    private const val KEY_SELECTED_CHANNEL = "ptd.selected.channel"

    /**
     * Set only by `start` and `update`; calling any show method first throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var activity: FragmentActivity

    /**
     * Cached view models: each is built on first access of its public getter and reused after
     * that.
     */
    private var messengerChannelsVM: MessengerChannelsViewModel? = null
    private var messengerChatVM: MessengerChatViewModel? = null
    /**
     * Set by the two entry methods and read later in `showChat` to choose how the chat opens.
     */
    private var isTrainerChat: Boolean = false

    val messengerChannelsViewModel: MessengerChannelsViewModel
        get() {
            if (messengerChannelsVM == null) {
                messengerChannelsVM = create(MessengerChannelsViewModel::class.java)
            }
            return messengerChannelsVM!!
        }

    val messengerChatViewModel: MessengerChatViewModel
        get() {
            if (messengerChatVM == null) {
                // `create` reads `selectedChannel` at this moment, so the cached chat view model
                // stays tied to the channel that was saved when it was built.
                messengerChatVM = create(MessengerChatViewModel::class.java)
            }
            return messengerChatVM!!
        }

    private val sharedPreferences: SharedPreferences?
        get() {
            // Looked up again on every access instead of being kept in a field.
            return PreferenceManager.getDefaultSharedPreferences(App.appContext)
        }
    
    override fun start(activity: FragmentActivity) {
        this.activity = activity
    }

    override fun update(activity: FragmentActivity) {
        this.activity = activity
    }

    fun showMessengerChannels() {
        isTrainerChat = false
        messengerChannelsViewModel.setTrainerChat(isTrainerChat)
        // Replaces the content of `mainContainer` and records the change on the back stack, so
        // Back returns to the previous screen.
        activity.supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left
            )
            .replace(R.id.mainContainer, MessengerChannelsFragment.newInstance())
            .addToBackStack(null)
            .commit()
    }

    fun showTrainerMessenger() {
        isTrainerChat = true
        messengerChannelsViewModel.setTrainerChat(isTrainerChat)
        Log.i("Messenger", isTrainerChat.toString())
        // The trainer path navigates with a navigation-graph action instead of a fragment
        // transaction.
        activity.findNavController(R.id.nav_host_fragment_content_trainer_dashboard).navigate(
            R.id.action_TrainerDashboard_to_MessengerChannels
        )
    }

    // Stored as JSON in the default shared preferences
    var selectedChannel: MessengerChannel
        get() {
            val prefs = sharedPreferences
            val json = prefs?.getString(KEY_SELECTED_CHANNEL, null)
            // Each read parses the saved JSON into a new `MessengerChannel` object.
            return Gson().fromJson(json, MessengerChannel::class.java)
        }
        set(value) {
            val json = Gson().toJson(value)
            sharedPreferences?.let {
                // `apply` writes to disk in the background, but later reads in this process
                // already see the new value.
                it.edit().putString(KEY_SELECTED_CHANNEL, json).apply()
            }
        }

    private fun showChat(channel: MessengerChannel) {
        Log.i("Messenger", isTrainerChat.toString())
        // Dropping the cached chat view model makes the next `messengerChatViewModel` access build
        // a new one from the channel saved on the next line.
        messengerChatVM = null
        selectedChannel = channel
        if (isTrainerChat) {
            activity.findNavController(R.id.nav_host_fragment_content_trainer_dashboard).navigate(
                R.id.action_MessengerChannels_to_MessengerChat
            )
        } else {
            activity.supportFragmentManager.beginTransaction()
                .replace(R.id.mainContainer, MessengerChatFragment.newInstance())
                .addToBackStack(null)
                .commit()
        }
    }

    private fun showChatVideo(item: Message) {
        // A message without a video URL opens nothing.
        item.videoURL?.let {
            val ft = activity.supportFragmentManager.beginTransaction()
            // `show(ft, tag)` commits this transaction; the back-stack entry lets Back close the
            // dialog.
            ft.addToBackStack(null)

            MessengerChatVideoViewerFragment(it).show(ft, "chat-video")
        }
    }

    private fun showChatPhoto(item: Message) {
        item.imageUrl?.let {
            val ft = activity.supportFragmentManager.beginTransaction()
            ft.addToBackStack(null)

            MessengerChatPhotoViewerFragment(it).show(ft, "chat-photo")
        }
    }

    private fun showChatVideoRecord() {
        val ft = activity.supportFragmentManager.beginTransaction()
        ft.addToBackStack(null)

        MessengerVideoRecordFragment.newInstance().show(ft, "chat-record-video")
    }

    /**
     * Every view model gets references to this object's private methods, so its events call back
     * here; any other class throws `IllegalArgumentException`.
     */
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return when {
            modelClass == MessengerChannelsViewModel::class.java -> 
                MessengerChannelsViewModel(::showChat) as T
            modelClass == MessengerChatViewModel::class.java -> 
                MessengerChatViewModel (selectedChannel, 
                                        ::showChatPhoto,
                                        ::showChatVideo,
                                        ::showChatVideoRecord) as T
            else -> throw IllegalArgumentException("No ViewModel registered for $modelClass")
        }
    }
}
