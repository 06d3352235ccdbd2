/*
 * Shows in-progress applications in a RecyclerView, one row each with name, reference number,
 * last-modified date and two buttons. setItems hands in the list and redraws. onCreateViewHolder
 * inflates a row whose holder caches its views, and onBindViewHolder fills it from filteredItems.
 * Continue passes the row's reference number straight to the fragment, while abandon first shows a
 * translated yes/no dialog. filteredItems is only ever assigned the same list as items.
 */
package com.tallatia.mobile.supervisedjourney.adapter

import android.content.DialogInterface
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.tallatia.mobile.core.TallatiaCoreUtils
import com.tallatia.mobile.core.Log
import com.tallatia.mobile.supervisedjourney.R
import com.tallatia.mobile.supervisedjourney.models.ApplicationMeta
import com.tallatia.mobile.supervisedjourney.views.InProgressFragment
import com.tallatia.mobile.verifime.VerifiMe2Manager
import com.tallatia.mobile.verifime.utils.TranslationUtils
import java.text.SimpleDateFormat
import java.util.Locale

class ApplicationMetaInProgressAdapter(fragment: InProgressFragment) : RecyclerView.Adapter<ApplicationMetaInProgressAdapter.ApplicationMetaViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(fragment.context)
    private var items: List<ApplicationMeta> = ArrayList()
    /**
     * Read by getItemCount, getItems and onBindViewHolder; each assignment points it at items, so
     * both fields hold one list.
     */
    private var filteredItems: List<ApplicationMeta> = ArrayList()

    internal val mFragment: InProgressFragment

    init {
        this.filteredItems = this.items
        this.mFragment = fragment
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ApplicationMetaViewHolder {
        val itemView = inflater.inflate(R.layout.item_application_inprogress, parent, false)
        return ApplicationMetaViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ApplicationMetaViewHolder, position: Int) {
        val current = filteredItems[position]
        // Locale.US keeps month names and the AM/PM marker in English whatever the device language
        // is.
        val sdf = SimpleDateFormat("MMM dd, yyyy HH:mm:ss a", Locale.US)
        val dateSubmitted = sdf.format(current.dateModified)
        holder.nameItemView.text = current.name
        holder.referenceNumberItemView.text = current.referenceNumber
        holder.dateItemView.text = dateSubmitted
        // Tapping the row itself only logs the reference number; the buttons carry the actions.
        holder.itemView.setOnClickListener {
            Log.d("Adapter", current.referenceNumber)
        }

        holder.btnContinue.setOnClickListener {
            Log.d("ApplicationMetaInProgressAdapter", "CONTINUE: " + current.referenceNumber)
            mFragment.continueApplication(current.referenceNumber)
        }

        holder.btnAbandon.setOnClickListener {
            Log.d("ApplicationMetaInProgressAdapter", "ABANDON: " + current.referenceNumber)
            val activity = mFragment.activity
            val title = TranslationUtils.translate("sj_abandon_popup_title")
            val message = TranslationUtils.translate("sj_abandon_popup_message")
            val positiveText = TranslationUtils.translate("dialog_button_yes")
            val negativeText = TranslationUtils.translate("dialog_button_no")
            // Only the yes button reaches abandonApplication, and no listener is passed for the no
            // button.
            val positiveListener = DialogInterface.OnClickListener { dialog, which ->
                mFragment.abandonApplication(current.referenceNumber)
            }
            // The dialog colour comes from the VerifiMe2Manager style, and the !! throws if the
            // fragment has lost its activity by the time abandon is tapped.
            TallatiaCoreUtils.displayPopUpDialog(activity, title, message, positiveText, negativeText, positiveListener, null, true, VerifiMe2Manager.getInstance(mFragment.activity!!.applicationContext).style.primary_color)
        }
    }

    /**
     * The caller's list is kept by reference, not copied, so later changes to it show only after
     * another notify; notifyDataSetChanged rebinds every visible row.
     */
    internal fun setItems(items: ArrayList<ApplicationMeta>) {
        this.items = items
        this.filteredItems = this.items
        notifyDataSetChanged()
    }

    internal fun getItems(): List<ApplicationMeta> {
        return this.filteredItems
    }

    override fun getItemCount(): Int {
        return this.filteredItems.size
    }

    /**
     * Views are looked up once per holder here, so rebinding a recycled row skips findViewById.
     */
    inner class ApplicationMetaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameItemView: TextView
        val referenceNumberItemView: TextView
        val dateItemView: TextView
        val btnContinue: Button
        val btnAbandon: Button

        init {
            nameItemView = itemView.findViewById(R.id.tv_name)
            referenceNumberItemView = itemView.findViewById(R.id.tv_reference_number)
            dateItemView = itemView.findViewById(R.id.tv_date)
            btnContinue = itemView.findViewById(R.id.btn_inprogress_continue)
            btnAbandon = itemView.findViewById(R.id.btn_inprogress_abandon)
        }
    }
}
