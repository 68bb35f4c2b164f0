/*
 * Feeds a RecyclerView with fixed trainer onboarding pages: each pair in steps becomes one
 * item_onboarding_trainer_step view, its first string as heading and second as body, in list
 * order.
 */
package taldarel.application.onboarding.trainer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taldarel.ptd.R

/**
 * The onboarding pages, one per step: a heading and a text about what the trainer side offers.
 */
class OnboardingTrainerAdapter(val isAboutDisplay: Boolean) : RecyclerView.Adapter<OnboardingTrainerAdapter.StepHolder>() {

    class StepHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Order here is display order, and adding a pair adds a page, since the item count is the
     * list's size.
     */
    val steps = listOf(
        "Your trainer dashboard" to "Everything you do as a trainer starts here: your clients, your messages and your admin panel.",
        "View as a client" to "Pick one of your clients and see the app exactly as they do.",
        "Messages" to "Chat with your clients, one to one or in groups, and share photos and videos.",
        "Admin panel" to "Open the web admin panel, already signed in, to manage your programs and clients."
    )

    override fun getItemCount() = steps.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = StepHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_onboarding_trainer_step, parent, false)
    )

    override fun onBindViewHolder(holder: StepHolder, position: Int) {
        // Views are looked up on every bind; position always indexes steps, from 0 to 3.
        holder.itemView.findViewById<TextView>(R.id.heading).text = steps[position].first
        holder.itemView.findViewById<TextView>(R.id.text).text = steps[position].second
    }
}
