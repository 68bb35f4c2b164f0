/*
 * Robolectric tests of the client dashboard, both as a client and as a trainer viewing as a
 * client. Each test signs a session user in, seeds the stub server, launches the dashboard and
 * drives it by clicks. It waits with idleUntil for asynchronous loads, then checks the shown text
 * and the stored preferences.
 */
package taldarel

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.taldarel.ptd.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import taldarel.application.dashboard.DashboardActivity
import taldarel.application.dashboard.trainer.TrainerDashboardActivity
import taldarel.application.messages.chat.MessengerChatFragment
import taldarel.application.settings.clientSelect.ClientSelectFragment
import taldarel.coordinators.TrackingCoordinator
import taldarel.model.ScheduleEventLogbookType
import taldarel.model.Trainer
import taldarel.model.TrackingMenuItem
import taldarel.model.User
import taldarel.model.UserType
import taldarel.store.UserPreferences

@RunWith(RobolectricTestRunner::class)
class ClientDashboardTest : SessionTest() {

    @Before
    fun setUp() {
        // Every test starts with a selected trainer stored, so the dashboard has a trainer to
        // show.
        UserPreferences().setSelectedTrainer(session.selectedTrainer)
    }

    @Test
    fun aClientSeesThemselvesAndTheirTrainerWhoseProfileShowsTheBio() {
        session.signIn(session.client)
        val activity = session.launch()
        assertEquals("Colin Client", text(activity, R.id.user_name))
        assertEquals("Tara Trainer", text(activity, R.id.trainer_name))
        // The exit button is hidden for a client signed in as themselves.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.exit).visibility)

        activity.findViewById<View>(R.id.trainer_card).performClick()
        // The profile is checked twice, in the running activity and after recreation, so the
        // tagged profile fragment must come back with its bio.
        for (shown in listOf({ activity }, session::recreate)) {
            val fragments = shown().supportFragmentManager
            idleUntil { fragments.findFragmentByTag("trainerProfile")?.view != null }
            val profile = fragments.findFragmentByTag("trainerProfile")!!.requireView()
            assertEquals("Ten years of strength coaching.", profile.findViewById<TextView>(R.id.trainer_profile_bio).text)
        }
    }

    @Test
    fun messagesOpenTheChannelsAndAChat() {
        session.signIn(session.client)
        // One channel with one trainer message: the channel list should show one row and the chat
        // one message.
        val channel = session.stub.addChannel("Tara", listOf(session.trainer, session.client))
        session.stub.addMessage(channel.id, session.trainer, "Welcome!")
        val activity = session.launch()
        activity.findViewById<View>(R.id.messages).performClick()
        idleUntil { activity.findViewById<RecyclerView>(R.id.list)?.adapter?.itemCount == 1 }
        activity.findViewById<RecyclerView>(R.id.list).row(0).performClick()
        idleUntil { (activity.supportFragmentManager.findFragmentById(R.id.mainContainer) as? MessengerChatFragment)?.view != null }
        val list = activity.findViewById<RecyclerView>(R.id.chatListView)
        idleUntil { list.adapter!!.itemCount == 1 }
    }

    @Test
    fun aTrainerViewingAsAClientSwitchesClientAndExits() {
        val other = User("client-2", "Dana Doe", null, null, UserType.client)
        session.signIn(session.trainer)
        session.stub.addClient(session.trainer, other)
        // Set before launch so the dashboard opens as the trainer viewing this client.
        UserPreferences().trainerViewingAsClient = session.client
        val activity = session.launch()

        activity.findViewById<View>(R.id.switch_client).performClick()
        // Waits until the picker's clients have been fetched, so its rows exist before the tap.
        idleUntil { activity.supportFragmentManager.fragments.any { it is ClientSelectFragment && it.viewModel.listItems.value != null } }
        val select = activity.supportFragmentManager.fragments.first { it is ClientSelectFragment }
        select.requireView().findViewById<RecyclerView>(R.id.clients_list_view).row(0).performClick()
        // The picked client's name first appears in a fullname view, then that view goes away, and
        // the dashboard shows the new name.
        idleUntil { activity.findViewById<TextView>(R.id.fullname)?.text == "Dana Doe" }
        idleUntil { activity.findViewById<TextView>(R.id.fullname) == null }
        assertEquals("Dana Doe", text(activity, R.id.user_name))

        // Exiting finishes the activity, leads to the trainer dashboard and clears the
        // viewing-as-client record.
        activity.findViewById<View>(R.id.exit).performClick()
        idleUntil { activity.isFinishing }
        assertTrue(session.follow(activity) is TrainerDashboardActivity)
        assertNull(UserPreferences().trainerViewingAsClient)
    }

    @Test
    fun aPickedTrainerIsStoredAndShown() {
        session.signIn(session.client)
        val activity = session.launch() as DashboardActivity
        val other = Trainer("trainer-2", "Sam Strong", null, null)
        // The picker gets the stored trainer and a second one; row 1 is the second, since the list
        // keeps the given order.
        activity.coordinator.showTrainerSelect(listOf(session.selectedTrainer, other))
        idleUntil { activity.supportFragmentManager.fragments.lastOrNull()?.view?.findViewById<RecyclerView>(R.id.list) != null }
        activity.supportFragmentManager.fragments.last().requireView().findViewById<RecyclerView>(R.id.list).row(1).performClick()
        idleUntil { text(activity, R.id.trainer_name) == "Sam Strong" }
        // Data class equality: every field of the stored trainer must match.
        assertEquals(other, UserPreferences().getSelectedTrainer())
    }

    @Test
    fun theNoAccessTrainerDialogLogsOut() {
        session.signIn(session.trainer)
        UserPreferences().trainerViewingAsClient = session.client
        val activity = session.launch() as DashboardActivity
        activity.coordinator.showNoAccessTrainer()
        idleUntil { activity.supportFragmentManager.findFragmentByTag("NoAccessTrainer")?.view != null }
        activity.supportFragmentManager.findFragmentByTag("NoAccessTrainer")!!.requireView()
            .findViewById<View>(R.id.log_out_btn).performClick()
        // Logging out finishes the activity, leads to InitialActivity and clears the signed-in
        // user.
        idleUntil { activity.isFinishing }
        assertTrue(session.follow(activity) is InitialActivity)
        assertNull(UserPreferences().getCurrentUser())
    }

    @Test
    fun theTabBarCoordinatorOpensNoAccessForAClientAndSelectsTracking() {
        session.signIn(session.client)
        val activity = session.launch() as DashboardActivity
        activity.coordinator.showNoAccessClient()
        idleUntil { activity.supportFragmentManager.findFragmentByTag("NoAccessClient")?.view != null }
        // ProgressPhoto from the schedule must select the ProgressPhotos tracking item in
        // TrackingCoordinator.
        activity.coordinator.showTrackingSection(ScheduleEventLogbookType.ProgressPhoto)
        assertEquals(TrackingMenuItem.ProgressPhotos, TrackingCoordinator.selectedTrackingMenuItem)
    }

    /**
     * Reads a view's text as a String; an absent view fails the test with an exception.
     */
    private fun text(activity: FragmentActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()
}
