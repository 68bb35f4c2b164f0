package taldarel.application.dashboard.trainer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.taldarel.ptd.R

import taldarel.coordinators.TrainerDashboardCoordinator

class TrainerAdminSwitchFragment : Fragment() {

    private lateinit var viewModel: TrainerAdminSwitchViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model comes from the coordinator instead of being created for each fragment
        // instance.
        viewModel = TrainerDashboardCoordinator.getTrainerAdminViewModel()
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_trainer_admin_switch, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view?.findViewById<Button>(R.id.open_admin)!!.setOnClickListener {
            // Hidden while the token request runs so the request cannot be started twice.
            view?.findViewById<Button>(R.id.open_admin)!!.visibility = View.GONE
            viewModel.fetchAdminToken { result ->
                // Once the user has left this screen the token is dropped.
                if (!isAdded) return@fetchAdminToken
                result.onSuccess { token ->
                    // Opens the web admin panel signed in with the fetched token
                    token?.also {
                        val url = "https://www.trainer-portal.example/v3/api/login_from_app.php?token=%s".format(it)
                        startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        )
                    }
                }
                // Runs whether the result is a success, a failure or a null token, so the button
                // always comes back while the screen is shown.
                view?.findViewById<Button>(R.id.open_admin)!!.visibility = View.VISIBLE
            }
        }

        view?.findViewById<Toolbar>(R.id.toolbar)!!.setNavigationOnClickListener {
            findNavController().navigateUp()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            TrainerAdminSwitchFragment().apply {
                arguments = Bundle().apply {
                }
            }
    }
}
