/*
 * Lists the user's channels with a text adapter and routes taps and Back through a view model
 * shared via MessengerCoordinator. The list refreshes every time the view is created.
 */
package taldarel.application.messages.channels

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taldarel.ptd.R
import taldarel.coordinators.MessengerCoordinator
import taldarel.model.MessengerChannel
import taldarel.shared.ui.TextListAdapter

/**
 * The user's channels; picking one opens its chat.
 */
class MessengerChannelsFragment : Fragment() {

    companion object {
        @JvmStatic fun newInstance() = MessengerChannelsFragment().apply {
            arguments = Bundle().apply { }
        }
    }

    private lateinit var viewModel: MessengerChannelsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The shared instance also carries isTrainerChat, which the coordinator sets, so this
        // fragment knows how it was opened.
        viewModel = MessengerCoordinator.messengerChannelsViewModel
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "Messages"
        // Inside the trainer's navigation graph Back goes through the NavController. Otherwise
        // this fragment sits on the activity's fragment back stack and is popped from there.
        toolbar.setNavigationOnClickListener {
            if (viewModel.isTrainerChat) {
                findNavController().navigateUp()
            } else {
                requireActivity().supportFragmentManager.popBackStack()
            }
        }

        // Rows show the channel name; a tap goes to the view model, which opens the chat.
        val adapter = TextListAdapter<MessengerChannel>({ it.name }) { viewModel.didSelectChannel(it) }
        view.findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
        // Observing with viewLifecycleOwner ends the observer with the view. A list already loaded
        // shows at once when the view returns, before the new fetch arrives.
        viewModel.channels.observe(viewLifecycleOwner) { adapter.update(it) }
        viewModel.fetchChannels()
    }
}
