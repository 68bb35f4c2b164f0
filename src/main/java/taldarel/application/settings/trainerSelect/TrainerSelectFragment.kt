/*
 * A full-screen dialog listing the trainers it is given, by fullName, in a plain text list; the
 * toolbar's navigation closes it without a pick, and a tap hands the trainer to the view model
 * before the dialog closes.
 */
package taldarel.application.settings.trainerSelect

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taldarel.ptd.R
import taldarel.model.Trainer
import taldarel.shared.ui.TextListAdapter

/**
 * Lists the client's trainers; picking one hands it to the view model and closes the list.
 */
class TrainerSelectFragment(
    private val trainers: List<Trainer>,
    private val viewModel: TrainerSelectViewModel
) : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set in onCreate, before the dialog is built, or the full-screen
        // theme is not applied.
        setStyle(STYLE_NORMAL, R.style.AppTheme_FullScreenDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "Select your trainer"
        toolbar.setNavigationOnClickListener { dismiss() }

        val adapter = TextListAdapter<Trainer>({ it.fullName }) { trainer ->
            viewModel.didSelectTrainer(trainer)
            dismiss()
        }
        // The list is filled before it is attached, in the order given, so row n shows
        // trainers[n].
        adapter.update(trainers)
        view.findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
    }
}
