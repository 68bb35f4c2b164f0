/*
 * Shows the selected trainer's profile as a full-screen dialog. onCreate picks the modal style and
 * restores the bio. onActivityCreated fills the name and image from the selected trainer in
 * UserPreferences. onStart sizes and animates the window. The toolbar's navigation button
 * dismisses it.
 */
package taldarel.application.dashboard.trainer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.taldarel.ptd.R
import kotlin.jvm.JvmStatic
import taldarel.store.UserPreferences

/**
 * Full-screen modal with the selected trainer's name and image. The bio comes from the
 * constructor, not from arguments, and is kept in the saved state for when the fragment is
 * recreated.
 */
class TrainerProfileFragment(private var bio: String = "") : DialogFragment() {

  companion object {
    /**
     * The bio goes through the constructor, and arguments stays empty. A recreated instance is
     * built with the default "" and gets its bio back only through onSaveInstanceState and
     * onCreate.
     */
    @JvmStatic fun newInstance(bio: String) = TrainerProfileFragment(bio).apply {
      arguments = Bundle().apply { }
    }
  }

  private lateinit var prefs: UserPreferences

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_trainer_profile, container, false)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // setStyle has to run here, before the dialog is created, or it has no effect on that dialog.
    setStyle(DialogFragment.STYLE_NORMAL, R.style.ModalDialog)
    // On first creation savedInstanceState is null, so the constructor's bio is kept. After
    // recreation the saved "bio" replaces the default "".
    bio = savedInstanceState?.getString("bio") ?: bio
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putString("bio", bio)
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    prefs = UserPreferences()
    val trainerNameSelectedTextView = requireView().findViewById<TextView>(R.id.trainer_profile_name)
    // The name comes from the selected trainer in preferences, not from the constructor, so it
    // shows whoever is selected at display time.
    trainerNameSelectedTextView.text = prefs.getSelectedTrainer()?.fullName

    val trainerBioSelectedTextView = requireView().findViewById<TextView>(R.id.trainer_profile_bio)
    trainerBioSelectedTextView.text = bio

    val trainerImageSelectedImageView = requireView().findViewById<ImageView>(R.id.trainer_profile_image)
    trainerImageSelectedImageView.clipToOutline = true

    val placeholder = ContextCompat.getDrawable(requireContext(), R.drawable.icon_user_large)
    placeholder?.setTint(ContextCompat.getColor(requireContext(), R.color.colorPrimary))

    trainerImageSelectedImageView?.let {
        Glide.with(
        requireView().findViewById<ImageView>(
          R.id.trainer_profile_image
        )
      )
        .load(prefs.getSelectedTrainer()?.trainer_image)
        .transform(CenterCrop())
        .placeholder(placeholder)
        .into(
          requireView().findViewById<ImageView>(
            R.id.trainer_profile_image
          )
        )
    }

    requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
      dismiss()
    }

    requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener {
      // Returning true consumes every menu item click without any action.
      true
    }
  }

  override fun onStart() {
    super.onStart()
    // The dialog is null when the fragment is not shown as a dialog. By onStart the window exists,
    // so MATCH_PARENT for both dimensions makes it fill the screen.
    val dialog = dialog
    if (dialog != null) {
      val width = ViewGroup.LayoutParams.MATCH_PARENT
      val height = ViewGroup.LayoutParams.MATCH_PARENT
      dialog.window?.setLayout(width, height)
      dialog.window?.setWindowAnimations(R.style.AppTheme_Slide)
    }
  }
}
