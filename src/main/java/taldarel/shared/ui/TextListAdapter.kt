/*
 * A generic one-line list: label turns each item into its text, update swaps in the items, and a
 * tap hands the row's item to didSelect.
 */
package taldarel.shared.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * A list of one line of text per item; tapping a row hands its item to didSelect.
 */
class TextListAdapter<T>(
    private val label: (T) -> String?,
    private val didSelect: (T) -> Unit
) : RecyclerView.Adapter<TextListAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    private var items = listOf<T>()

    fun update(items: List<T>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
    )

    /**
     * The cast holds because simple_list_item_1 is a single TextView; a null label shows an empty
     * row.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        (holder.itemView as TextView).text = label(item)
        // Set again on every bind, so a recycled row hands on its current item.
        holder.itemView.setOnClickListener { didSelect(item) }
    }
}
