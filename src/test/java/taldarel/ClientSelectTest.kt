/*
 * Drives the trainer's client picker under Robolectric. Each test signs in as the trainer, adds
 * two clients to the trainer on the stub server, launches from InitialActivity, and then opens the
 * picker. The picker counts as open only once both its view model and its list adapter hold two
 * items. Picking a row should store the chosen client in UserPreferences, show the interlude
 * fragment, and then finish the activity in favour of DashboardActivity. Searching should filter a
 * separate results list.
 */
package taldarel

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.taldarel.ptd.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import taldarel.application.dashboard.DashboardActivity
import taldarel.application.settings.clientSelect.ClientSelectFragment
import taldarel.application.settings.clientSelect.ClientSelectInterludeFragment
import taldarel.model.User
import taldarel.model.UserType
import taldarel.store.UserPreferences

@RunWith(RobolectricTestRunner::class)
class ClientSelectTest : SessionTest() {
    private lateinit var activity: FragmentActivity
    /**
     * The second client. Row 1 of the picker is expected to be this one, so the test relies on the
     * list keeping the order in which the clients were added.
     */
    private val other = User("client-2", "Dana Doe", "dana@example.com", null, UserType.client)

    @Before
    fun setUp() {
        // Sign-in must come before launch, because launch routes by the stored session.
        session.signIn(session.trainer)
        session.stub.addClient(session.trainer, session.client)
        session.stub.addClient(session.trainer, other)
        activity = session.launch()
    }

    @Test
    fun pickingAClientShowsTheInterludeThenTheClientDashboard() {
        val clients = openClientSelect().requireView().findViewById<RecyclerView>(R.id.clients_list_view)
        // Position 1 is the second client added in setUp.
        clients.row(1).performClick()
        idleUntil { activity.navFragment() is ClientSelectInterludeFragment }

        // Picking must store the chosen client as the one the trainer views as, before the
        // interlude shows that client's name.
        assertEquals("Dana Doe", UserPreferences().trainerViewingAsClient?.fullname)
        assertEquals("Dana Doe", activity.navFragment()!!.requireView().findViewById<TextView>(R.id.fullname).text)
        // The interlude ends by finishing the activity. follow then builds the activity that was
        // started, which must be the client dashboard showing the picked client's name.
        idleUntil { activity.isFinishing }
        val dashboard = session.follow(activity)
        assertTrue(dashboard is DashboardActivity)
        idleUntil { dashboard.findViewById<TextView>(R.id.user_name)?.text == "Dana Doe" }
    }

    @Test
    fun searchNarrowsTheList() {
        val fragment = openClientSelect()
        val toolbar = fragment.requireView().findViewById<Toolbar>(R.id.toolbar)
        val item = toolbar.menu.findItem(R.id.action_search)
        toolbar.menu.performIdentifierAction(R.id.action_search, 0)
        val searchView = item.actionView as SearchView
        searchView.requestFocus()
        searchView.setQuery("dan", false)
        val results = fragment.requireView().findViewById<RecyclerView>(R.id.resultsList)
        // Filtering can finish on a later looper pass, so the test waits for the count instead of
        // reading it at once. The query "dan" matches only the second client.
        idleUntil { results.adapter!!.itemCount == 1 }
        assertEquals("Dana Doe", results.row(0).findViewById<TextView>(R.id.name).text)

        // A query that matches no one must empty the results rather than leave the previous match.
        searchView.setQuery("nobody", false)
        idleUntil { results.adapter!!.itemCount == 0 }
    }

    private fun openClientSelect(): ClientSelectFragment {
        activity.findViewById<View>(R.id.trainer_client_select).performClick()
        // Waits on the view model first, since the adapter can only reach two items after the
        // clients have loaded from the stub.
        idleUntil { (activity.navFragment() as? ClientSelectFragment)?.viewModel?.listItems?.value?.size == 2 }
        val fragment = activity.navFragment() as ClientSelectFragment
        // The view model holding two items does not by itself mean the adapter has them yet, so
        // the test waits again on the RecyclerView.
        idleUntil { fragment.requireView().findViewById<RecyclerView>(R.id.clients_list_view).adapter!!.itemCount == 2 }
        return fragment
    }
}
