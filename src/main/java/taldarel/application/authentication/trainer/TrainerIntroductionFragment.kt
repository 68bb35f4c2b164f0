/*
 * Shows a full-screen modal dialog telling a trainer that they are previewing the app as a client,
 * and how to get back to their own menu. The text is set once the host activity exists, and the
 * window is sized in onStart. Tapping the toolbar's navigation icon fires the optional onDismiss
 * callback, then closes the dialog.
 */
package taldarel.application.authentication.trainer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment

import com.taldarel.ptd.R

import taldarel.store.UserPreferences

class TrainerIntroductionFragment : DialogFragment() {

    private var prefs: UserPreferences? = null

    /**
     * Set by whoever shows the dialog; if it is left null, closing simply dismisses with no
     * callback.
     */
    var onDismiss: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_trainer_introduction, container, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate so the ModalDialog style is in place before the dialog is built.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.ModalDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        prefs = UserPreferences()

        // Each lookup ends in !!, so the layout must contain these ids or this throws a
        // NullPointerException.
        view?.findViewById<TextView>(R.id.trainer_intro_heading)!!.text = "Trainer Mode"
        view?.findViewById<TextView>(R.id.trainer_intro_info)!!.text =
            "You're currently previewing this app as one of your clients. Which means you can do everything they can, except access their messages and profile settings.\n\nTo access your own messages and more, head to your trainer menu via the 'exit' button positioned at the top-left of the Dashboard screen."

        view?.findViewById<Toolbar>(R.id.toolbar)!!.setNavigationOnClickListener {
            onDismiss?.invoke()
            this.dismiss()
        }

        // Returning true marks every menu item click as handled, with no action taken.
        view?.findViewById<Toolbar>(R.id.toolbar)!!.setOnMenuItemClickListener {
            true
        }
    }

    override fun onStart() {
        super.onStart()
        // Done in onStart because the dialog's window exists by then; MATCH_PARENT in both
        // directions makes the dialog cover the screen.
        dialog?.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        dialog?.window?.setWindowAnimations(R.style.AppTheme_Slide)
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            TrainerIntroductionFragment().apply {
                arguments = Bundle().apply {
                }
            }
    }
}
