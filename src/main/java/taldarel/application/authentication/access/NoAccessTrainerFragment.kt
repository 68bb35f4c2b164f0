/*
 * A full-screen dialog whose only button closes it and hands the logout to a view model supplied
 * from outside.
 */
package taldarel.application.authentication.access

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.taldarel.ptd.R

/**
 * Tells a trainer that their access has ended; they can only log out.
 */
class NoAccessTrainerFragment : DialogFragment() {

    /**
     * Nothing here creates the view model, so setViewModel must run before the button is tapped,
     * or the tap throws.
     */
    private lateinit var viewModel: NoAccessTrainerViewModel

    fun setViewModel(viewModel: NoAccessTrainerViewModel) {
        this.viewModel = viewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AppTheme_FullScreenDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_no_access_trainer, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.log_out_btn).setOnClickListener {
            // The dialog is dismissed before the logout callback runs, so it is gone before any
            // screen change that follows.
            dismiss()
            viewModel.didSelectLogout()
        }
    }
}
