/*
 * Lists a trainer's clients for picking: bindClients pushes the bound list into the adapter, each
 * row shows fullname and a center-cropped profile image, and a tap calls the callback set by
 * setDidSelect. The search list reuses all of this through its subclass.
 */
package taldarel.application.settings.clientSelect

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.databinding.BindingAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.taldarel.ptd.R
import taldarel.model.User

/**
 * The trainer's clients, a row each with name and image; tapping a row hands its client on.
 */
open class ClientSelectAdapter : RecyclerView.Adapter<ClientSelectAdapter.ClientHolder>() {

    class ClientHolder(view: View) : RecyclerView.ViewHolder(view)

    private var clients = listOf<User>()
    /**
     * Starts as a no-op, so taps before setDidSelect do nothing.
     */
    private var didSelect: (User) -> Unit = {}

    fun setDidSelect(didSelect: (User) -> Unit) {
        this.didSelect = didSelect
    }

    fun update(list: List<User>) {
        clients = list
        // The whole list is redrawn on every update, with no diffing.
        notifyDataSetChanged()
    }

    override fun getItemCount() = clients.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ClientHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_client, parent, false)
    )

    override fun onBindViewHolder(holder: ClientHolder, position: Int) {
        val client = clients[position]
        val context = holder.itemView.context
        holder.itemView.findViewById<TextView>(R.id.name).text = client.fullname
        val placeholder = ContextCompat.getDrawable(context, R.drawable.icon_user)
        // The user icon is tinted with the primary color and shown until the profile image loads.
        placeholder?.setTint(ContextCompat.getColor(context, R.color.colorPrimary))
        val image = holder.itemView.findViewById<ImageView>(R.id.image)
        Glide.with(image)
            .load(client.profile_image)
            .transform(CenterCrop())
            .placeholder(placeholder)
            .into(image)
        // Set again on every bind, so a recycled row hands on the client it now shows.
        holder.itemView.setOnClickListener { didSelect(client) }
    }
}

/**
 * Feeds a client list bound in fragment_client_select to its list's adapter.
 */
@BindingAdapter("clients")
fun bindClients(view: RecyclerView, clients: List<User>?) {
    (view.adapter as? ClientSelectAdapter)?.update(clients.orEmpty())
}
