/*
 * The client dashboard fragment. It takes its shared view model from DashboardCoordinator and
 * routes every tap to it. It fills the names and images from UserPreferences through showUser.
 * userUpdated is the refresh entry point, which can first show the client-switch interlude. Taps
 * and refreshes need onActivityCreated to have run, since prefs is set there.
 */
package taldarel.application.dashboard

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.taldarel.ptd.R
import taldarel.application.settings.clientSelect.ClientSelectInterludeFragment
import taldarel.coordinators.DashboardCoordinator
import taldarel.store.UserPreferences

/**
 * Client home screen: who it is for (the signed-in client, or the client a trainer views as) and
 * their selected trainer.
 */
class DashboardFragment : Fragment() {

    companion object {
        /**
         * The arguments bundle is empty; the fragment needs no input.
         */
        @JvmStatic fun newInstance() = DashboardFragment().apply {
            arguments = Bundle().apply { }
        }
    }

    private lateinit var viewModel: DashboardViewModel
    private lateinit var prefs: UserPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The coordinator supplies one shared view model, so the flag displayClientSwitchInterlude
        // set elsewhere is seen here.
        viewModel = DashboardCoordinator.getDashboardViewModel()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dashboard, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // prefs is lateinit and set only here, so userUpdated or showUser before this point would
        // throw.
        prefs = UserPreferences()

        requireView().findViewById<ImageView>(R.id.user_profile_image).setOnClickListener {
            viewModel.didSelectSettings()
        }
        requireView().findViewById<View>(R.id.trainer_card).setOnClickListener {
            // With no selected trainer stored, the tap does nothing.
            prefs.getSelectedTrainer()?.let { viewModel.didSelectTrainer(it) }
        }
        requireView().findViewById<View>(R.id.messages).setOnClickListener {
            viewModel.didSelectMessenger()
        }
        requireView().findViewById<View>(R.id.exit).setOnClickListener {
            viewModel.didSelectExit()
        }
        requireView().findViewById<View>(R.id.switch_client).setOnClickListener {
            viewModel.didSelectClientSelect()
        }
        showUser()
    }

    /**
     * Re-reads the user and trainer. After a client switch the interlude shows the new client for
     * 1.5 s first.
     */
    fun userUpdated() {
        // Without a pending client switch, the refresh is immediate.
        if (!viewModel.displayClientSwitchInterlude) {
            showUser()
            return
        }
        // The flag is cleared before the delay, so a second call within the 1.5 s refreshes at
        // once without a second interlude.
        viewModel.displayClientSwitchInterlude = false
        val fragmentManager = requireActivity().supportFragmentManager
        val interlude = ClientSelectInterludeFragment.newInstance()
        // The interlude is added on top of mainContainer and covers the old client while the new
        // one loads.
        fragmentManager.beginTransaction().add(R.id.mainContainer, interlude).commit()
        // After 1500 ms the interlude is removed and the new client is shown. If the fragment's
        // view is gone by then, requireView in showUser throws.
        Handler(Looper.getMainLooper()).postDelayed({
            fragmentManager.beginTransaction().remove(interlude).commit()
            showUser()
        }, 1500)
    }

    private fun showUser() {
        val viewingAsClient = prefs.trainerViewingAsClient
        // A client being viewed by a trainer takes precedence over the signed-in user. With
        // neither, the names are cleared.
        val user = viewingAsClient ?: prefs.getCurrentUser()
        val trainer = prefs.getSelectedTrainer()

        // A null user sets a null text, which empties the field rather than keeping an old name.
        requireView().findViewById<TextView>(R.id.user_name).text = user?.fullname
        requireView().findViewById<TextView>(R.id.trainer_name).text = trainer?.fullName
        loadImage(R.id.user_profile_image, user?.profile_image)
        loadImage(R.id.trainer_image, trainer?.trainer_image)

        // Only a trainer viewing as a client can leave the client side or switch client
        val trainerControls = if (viewingAsClient != null) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.exit).visibility = trainerControls
        requireView().findViewById<View>(R.id.switch_client).visibility = trainerControls
    }

    /**
     * Each call builds a fresh placeholder tinted with colorPrimary. Glide loads the URL
     * centre-cropped into the view. No fallback or error drawable is set, so a null or failing URL
     * leaves the tinted placeholder.
     */
    private fun loadImage(viewId: Int, url: String?) {
        val placeholder = ContextCompat.getDrawable(requireContext(), R.drawable.icon_user)
        placeholder?.setTint(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
        val imageView = requireView().findViewById<ImageView>(viewId)
        // The image is clipped to the view's outline, so a shaped background also shapes the
        // picture.
        imageView.clipToOutline = true
        Glide.with(imageView)
            .load(url)
            .transform(CenterCrop())
            .placeholder(placeholder)
            .into(imageView)
    }
}
