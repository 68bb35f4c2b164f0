/*
 * Reuses the client picker for the trainer dashboard. It swaps in that coordinator's view model
 * and then sets the toolbar title and back arrow after the base setup has run.
 */
package taldarel.application.settings.clientSelect

import android.os.Bundle

import androidx.appcompat.widget.Toolbar

import com.taldarel.ptd.R

import taldarel.coordinators.TrainerDashboardCoordinator

class ClientSelectTrainerDashboardFragment: ClientSelectFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Replaced after super.onCreate so that the base onActivityCreated binds this view model
        // and fetches with it.
        viewModel = TrainerDashboardCoordinator.getClientSelectViewModel()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view?.findViewById<Toolbar>(R.id.toolbar)!!.title = "View as a client"
        view?.findViewById<Toolbar>(R.id.toolbar)!!.navigationIcon = requireActivity().getDrawable(R.drawable.arrow_back)
    }
}
