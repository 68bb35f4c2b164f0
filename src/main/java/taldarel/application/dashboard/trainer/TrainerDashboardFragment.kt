/*
 * Builds the trainer's home dashboard, with the current user's name and profile image in the
 * header and each card's tap passed to the view model. The view model comes from
 * TrainerDashboardCoordinator in onCreate. The binding is inflated in onCreateView. All wiring
 * happens in onActivityCreated, once requireView() has a view to return. The About button opens
 * the onboarding dialog on top of the dashboard, held on the back stack.
 */
package taldarel.application.dashboard.trainer

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.taldarel.ptd.R
import com.taldarel.ptd.databinding.FragmentTrainerDashboardBinding
import taldarel.application.onboarding.trainer.OnboardingTrainerFragment
import taldarel.coordinators.TrainerDashboardCoordinator
import taldarel.store.UserPreferences
import kotlin.jvm.JvmStatic

class TrainerDashboardFragment : Fragment() {

  companion object {
    /**
     * The fragment takes no parameters, so the arguments bundle is left empty.
     */
    @JvmStatic fun newInstance() = TrainerDashboardFragment().apply {
      arguments = Bundle().apply { }
    }
  }

  private lateinit var binding: FragmentTrainerDashboardBinding
  private lateinit var prefs: UserPreferences
  private lateinit var onboarding: OnboardingTrainerFragment
  private lateinit var viewModel: TrainerDashboardViewModel

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // This is set here so the view model is ready before onActivityCreated binds it and calls it
    // from click listeners.
    viewModel = TrainerDashboardCoordinator.getTrainerViewModel()
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    binding = DataBindingUtil.inflate(inflater, R.layout.fragment_trainer_dashboard, container, false)
    // Without a lifecycle owner, LiveData used in the layout's binding expressions would not
    // refresh the views.
    binding.lifecycleOwner = this
    return binding.root
  }


  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    // Each time the activity is created, a new UserPreferences is made; the hidden action bar
    // below is given its background first.
    prefs = UserPreferences()

    (activity as AppCompatActivity).supportActionBar?.setShowHideAnimationEnabled(true)
    (activity as AppCompatActivity).supportActionBar?.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.colorSmoke)))
    (activity as AppCompatActivity).supportActionBar?.hide()

    val trainerNameTextView = requireView().findViewById<TextView>(R.id.trainer_name)
    // With no current user the text is set to null, which a TextView shows as empty.
    trainerNameTextView.text = prefs.getCurrentUser()?.fullname

    val trainerImageIconImageView = requireView().findViewById<ImageView>(R.id.trainer_profile_image)
    // The image is clipped to its view's outline, so the photo takes the shape of the view's
    // background.
    trainerImageIconImageView.clipToOutline = true


    val placeholder = ContextCompat.getDrawable(requireContext(), R.drawable.icon_user)
    // If the drawable cannot be loaded, placeholder is null and no tint is applied.
    placeholder?.setTint(ContextCompat.getColor(requireContext(), R.color.colorPrimary))

    trainerImageIconImageView?.let {
        // Glide is tied to the view's lifecycle. A null profile_image falls back to the
        // placeholder, which also shows while loading.
        Glide.with(requireView().findViewById<ImageView>(R.id.trainer_profile_image))
          .load(prefs.getCurrentUser()?.profile_image)
          .transform(CenterCrop())
          .placeholder(placeholder)
          .into(requireView().findViewById<ImageView>(R.id.trainer_profile_image))
    }

    requireView().findViewById<ImageView>(R.id.trainer_profile_image).setOnClickListener {
        viewModel.didSelectSettings()
    }

    requireView().findViewById<CardView>(R.id.trainer_client_select).setOnClickListener {
      viewModel.didSelectViewAsClient()
    }

    requireView().findViewById<CardView>(R.id.trainer_admin_switch).setOnClickListener {
      viewModel.didSelectAdminSwitch()
    }

    requireView().findViewById<CardView>(R.id.trainer_messenger).setOnClickListener {
      viewModel.didSelectMessenger()
    }

    requireView().findViewById<Button>(R.id.about).setOnClickListener {
      showTrainerOnboarding()
    }

    // The binding gets the view model only after the listeners are wired, so layout expressions
    // can read it.
    binding.viewModel = viewModel

    // The unread count is requested on every onActivityCreated, so it is fetched again each time
    // the view is rebuilt.
    viewModel.fetchUnreadMsgCount()
  }

  /**
   * Adding the transaction to the back stack before show() makes the dialog a back-stack entry.
   * Both Back and onDismiss pop that entry, so the dashboard is back on top.
   */
  private fun showTrainerOnboarding() {
    val beginTransaction = requireActivity().supportFragmentManager.beginTransaction()
    beginTransaction.addToBackStack(null)
    onboarding = OnboardingTrainerFragment(true)
    onboarding.onDismiss = {
      requireActivity().supportFragmentManager.popBackStack()
    }
    onboarding.show(beginTransaction, "onboaring")
  }
}
