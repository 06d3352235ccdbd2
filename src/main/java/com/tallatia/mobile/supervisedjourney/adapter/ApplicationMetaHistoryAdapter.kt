/*
 * Shows ApplicationMeta records as rows with name, reference number, a readable status label and
 * the formatted modification date, and can narrow the rows to one status. setItems stores the full
 * list in items and shows all of it. getFilter builds a subset on a worker thread, and
 * publishResults swaps it into filteredItems on the UI thread before the rows are redrawn.
 * getItemCount, onBindViewHolder and getItems all read filteredItems, so they agree on the current
 * filter. Calling setItems afterwards replaces both lists with the new one, which drops any active
 * filter.
 */
package com.tallatia.mobile.supervisedjourney.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import com.tallatia.mobile.core.Log
import com.tallatia.mobile.supervisedjourney.R
import com.tallatia.mobile.supervisedjourney.models.ApplicationMeta
import com.tallatia.mobile.supervisedjourney.models.ApplicationStatus
import java.text.SimpleDateFormat

class ApplicationMetaHistoryAdapter(context: Context): RecyclerView.Adapter<ApplicationMetaHistoryAdapter.ApplicationMetaViewHolder>(), Filterable {
    private var items: MutableList<ApplicationMeta> = ArrayList()
    /**
     * This is the shown subset of items. It is the same list as items until a non-empty filter's
     * result is published, and again after an empty one's.
     */
    private var filteredItems: MutableList<ApplicationMeta> = items
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ApplicationMetaViewHolder {
        val itemView: View = inflater.inflate(R.layout.item_application_history, parent, false)

        return ApplicationMetaViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ApplicationMetaViewHolder, position: Int) {
        val item = filteredItems[position]
        val date = SimpleDateFormat("MMM dd, yyyy HH:mm:ss a").format(item.dateModified)

        holder.nameItemView.text = item.name
        holder.referenceNumberItemView.text = item.referenceNumber

        // The status is lowercased before comparing with the ApplicationStatus constants. If it
        // matches none of them, no branch sets the text, so a recycled row keeps the label it
        // showed last.
        when {
            item.statusId.toLowerCase() == ApplicationStatus.COMPLETE -> holder.statusIdItemView.text = "Complete"
            item.statusId.toLowerCase() == ApplicationStatus.INCOMPLETE -> holder.statusIdItemView.text = "Incomplete"
            item.statusId.toLowerCase() == ApplicationStatus.ABANDONED -> holder.statusIdItemView.text = "Abandoned"
            item.statusId.toLowerCase() == ApplicationStatus.IN_PROGRESS -> holder.statusIdItemView.text = "In Progress"
        }

        holder.dateItemView.text = date

        holder.itemView.setOnClickListener { view: View ->
            Log.d("Adapter", item.referenceNumber)
        }
    }

    override fun getItemCount(): Int {
        return filteredItems.size
    }

    /**
     * This shows the whole new list even if a filter was active before.
     */
    internal fun setItems(items: ArrayList<ApplicationMeta>) {
        this.items = items
        this.filteredItems = items
        notifyDataSetChanged()
    }

    /**
     * This returns only the rows currently shown, which can be a filtered subset of items.
     */
    internal fun getItems(): MutableList<ApplicationMeta> {
        return filteredItems
    }

    inner class ApplicationMetaViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val nameItemView: TextView = itemView.findViewById(R.id.tv_name)
        val referenceNumberItemView: TextView = itemView.findViewById(R.id.tv_reference_number)
        val statusIdItemView: TextView = itemView.findViewById(R.id.tv_status_id)
        val dateItemView: TextView = itemView.findViewById(R.id.tv_date)
    }

    override fun getFilter(): Filter {
        return object: Filter() {
            /**
             * The filter text is compared with each item's statusId case-insensitively as a whole
             * string, not as a substring. For example, "Complete" keeps an item whose statusId is
             * "COMPLETE", but "comp" keeps neither that item nor any other.
             */
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val filterString = charSequence.toString()
                // Built off the UI thread; the shown list changes only in publishResults.
                val shown: MutableList<ApplicationMeta>

                if (filterString.isEmpty()) {
                    // Empty text restores the full list itself rather than a copy, so
                    // filteredItems again aliases items.
                    shown = items
                } else {
                    val filteredList = ArrayList<ApplicationMeta>()

                    for (item in items) {
                        if (item.statusId.toLowerCase() == filterString.toLowerCase()) {
                            filteredList.add(item)
                        }
                    }
                    shown = filteredList
                }

                val filterResults = FilterResults()
                filterResults.values = shown
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // The cast holds because performFiltering always stores a MutableList in values.
                filteredItems = filterResults.values as MutableList<ApplicationMeta>
                Log.d("Filter Size", filteredItems.size.toString())
                notifyDataSetChanged()
            }
        }
    }
}
