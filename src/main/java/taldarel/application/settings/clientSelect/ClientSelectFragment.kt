/*
 * Shows a full-screen dialog with two lists: the clients from the view model, and search results
 * that take the clients list's place while the toolbar search field has focus. Picking a row in
 * either list does the same things in order: it stores that user in prefs.trainerViewingAsClient,
 * calls viewModel.didSelectClient(), resets RateLimiter and dismisses. onCreate must set viewModel
 * before onActivityCreated binds it and calls fetchClients. Subclasses can replace viewModel
 * between those two calls.
 */
package taldarel.application.settings.clientSelect

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.taldarel.ptd.R
import com.taldarel.ptd.databinding.FragmentClientSelectBinding

import taldarel.coordinators.DashboardCoordinator
import taldarel.shared.helpers.RateLimiter
import taldarel.store.UserPreferences

open class ClientSelectFragment: DialogFragment(), SearchView.OnQueryTextListener {

    private lateinit var clientsListView: RecyclerView
    private lateinit var searchListView: RecyclerView
    private lateinit var binding: FragmentClientSelectBinding

    private val adapter = ClientSelectAdapter()
    private val searchAdapter = ClientSelectSearchAdapter()
    /**
     * A subclass may reassign this after super.onCreate. Reading it before onCreate throws,
     * because it is lateinit.
     */
    lateinit var viewModel: ClientSelectViewModel

    private lateinit var prefs: UserPreferences

    /**
     * Stays null until a toolbar menu item is first clicked and its action view is captured.
     */
    private var searchView: SearchView? = null
    /**
     * While true, focus changes leave the visibility of both lists untouched. onResume sets it
     * back to false on every resume.
     */
    private var searchItemSelected: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_client_select, container, false)
        // Lets LiveData expressions in the layout update in step with this fragment's lifecycle.
        binding.lifecycleOwner = this

        return binding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called in onCreate so the style is in place before the dialog is created.
        setStyle(STYLE_NORMAL, R.style.AppTheme_FullScreenDialog)

        viewModel = DashboardCoordinator.getClientSelectViewModel()
    }

    override fun onResume() {
        super.onResume()
        searchItemSelected = false
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)

        prefs = UserPreferences()

        // The view exists by now because onCreateView has returned the binding root.
        clientsListView = view?.findViewById<RecyclerView>(R.id.clients_list_view)!!

        clientsListView.layoutManager = LinearLayoutManager(context)
        clientsListView.adapter = adapter

        // This handler matches the search list's handler below, so a row selected from either list
        // sets the client the same way.
        adapter.setDidSelect { user ->
            prefs.trainerViewingAsClient = user
            viewModel.didSelectClient()

            // reset rate limiter
            RateLimiter.resetAll()

            dismiss()
        }

        searchListView = view?.findViewById<RecyclerView>(R.id.resultsList)!!

        searchListView.layoutManager = LinearLayoutManager(context)
        searchListView.adapter = searchAdapter

        searchAdapter.setDidSelect { user ->
            prefs.trainerViewingAsClient = user
            viewModel.didSelectClient()

            // reset rate limiter
            RateLimiter.resetAll()

            dismiss()
        }

        // bind viewModel
        binding.viewModel = viewModel

        // This runs each time onActivityCreated runs, so a recreated view fetches the clients
        // again.
        viewModel.fetchClients()

        view?.findViewById<Toolbar>(R.id.toolbar)!!.inflateMenu(R.menu.search_action_dark)

        // findNavController throws IllegalStateException when the fragment has no NavController;
        // in that case the dialog just dismisses.
        view?.findViewById<Toolbar>(R.id.toolbar)!!.setNavigationOnClickListener {
            try {
                findNavController().navigateUp()
            } catch (e: IllegalStateException) {
                print("no nav controller")
                dismiss()
            }
        }

        // The search listeners are attached only when a menu item is clicked. Each click attaches
        // them again to that item's action view.
        view?.findViewById<Toolbar>(R.id.toolbar)!!.setOnMenuItemClickListener { item ->

            val searchView = item.actionView as SearchView
            this.searchView = searchView
            searchView.setOnQueryTextListener(this@ClientSelectFragment)

            this.searchView?.setOnQueryTextFocusChangeListener { _, focus ->

                if (!searchItemSelected) {

                    // Gaining focus swaps the search list in for the clients list. Losing focus
                    // swaps the clients list back.
                    if (focus) {
                        clientsListView.visibility = View.GONE
                        searchListView.visibility = View.VISIBLE

                        // Clears any results left from an earlier search before new text arrives.
                        searchAdapter.update(listOf())
                    } else {
                        clientsListView.visibility = View.VISIBLE
                        searchListView.visibility = View.GONE
                    }
                }
            }

            true
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.search_action_dark, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            R.id.action_search -> true
            android.R.id.home -> {
                // Home stores the first listed item as the viewed client, or null when listItems
                // has no value or is empty.
                val user = viewModel.listItems.value?.firstOrNull()
                // Unlike a row selection, this branch does not call didSelectClient or reset
                // RateLimiter.
                prefs.trainerViewingAsClient = user
                dismiss()

                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Every non-null change, including an empty string, is passed to viewModel.search. Returning
     * true marks the change as handled.
     */
    override fun onQueryTextChange(query: String?): Boolean {
        query?.let {
            viewModel.search(it)
        }

        return true
    }

    /**
     * Submitting does nothing extra, because searching already happens as the text changes.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        return true
    }

    override fun onStart() {
        super.onStart()

        val dialog = dialog
        // Sized in onStart because the dialog's window exists by then. MATCH_PARENT on both axes
        // fills the screen.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.window?.setWindowAnimations(R.style.AppTheme_Slide)
    }
}
