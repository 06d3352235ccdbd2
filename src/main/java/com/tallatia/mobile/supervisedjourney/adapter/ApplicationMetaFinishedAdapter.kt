/*
 * Shows a list of ApplicationMeta records as rows giving name, reference number and formatted
 * modification date. setItems hands the adapter a list, and onBindViewHolder reads rows from it by
 * position. The ViewHolder looks up the three TextViews once per inflated row, so binding only
 * sets their text. filteredItems starts as the same list object as items and nothing here assigns
 * it separately, so the two always refer to one list.
 */
package com.tallatia.mobile.supervisedjourney.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tallatia.mobile.core.Log
import com.tallatia.mobile.supervisedjourney.R
import com.tallatia.mobile.supervisedjourney.models.ApplicationMeta
import java.text.SimpleDateFormat

class ApplicationMetaFinishedAdapter(context: Context): RecyclerView.Adapter<ApplicationMetaFinishedAdapter.ApplicationMetaViewHolder>() {
    private var items: MutableList<ApplicationMeta> = ArrayList()
    /**
     * setItems stores the caller's list itself rather than a copy, so getItems hands back that
     * same object.
     */
    private var filteredItems: MutableList<ApplicationMeta> = items
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ApplicationMetaViewHolder {
        val itemView: View = inflater.inflate(R.layout.item_application_finished, parent, false)

        return ApplicationMetaViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ApplicationMetaViewHolder, position: Int) {
        val item = filteredItems[position]
        // A new formatter is built on every bind, using the device's default locale for the month
        // name and AM/PM marker.
        val date = SimpleDateFormat("MMM dd, yyyy HH:mm:ss a").format(item.dateModified)

        holder.nameItemView.text = item.name
        holder.referenceNumberItemView.text = item.referenceNumber
        holder.dateItemView.text = date

        // Tapping a row only logs its reference number; it opens nothing.
        holder.itemView.setOnClickListener { view: View ->
            Log.d("Adapter", item.referenceNumber)
        }
    }

    override fun getItemCount(): Int {
        return filteredItems.size
    }

    /**
     * Replaces the list and redraws every row, since no finer change notification is sent.
     */
    internal fun setItems(items: ArrayList<ApplicationMeta>) {
        this.items = items
        this.filteredItems = items
        notifyDataSetChanged()
    }

    internal fun getItems(): MutableList<ApplicationMeta> {
        return filteredItems
    }

    inner class ApplicationMetaViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val nameItemView: TextView = itemView.findViewById(R.id.tv_name)
        val referenceNumberItemView: TextView = itemView.findViewById(R.id.tv_reference_number)
        val dateItemView: TextView = itemView.findViewById(R.id.tv_date)
    }
}
