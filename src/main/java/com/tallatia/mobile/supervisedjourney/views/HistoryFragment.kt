/*
 * Shows a history list of application records in a RecyclerView, with three buttons that filter it
 * to all, complete or incomplete entries. The view model's LiveData feeds every list change into
 * the adapter, and the adapter's filter narrows what is shown. Each filter method highlights its
 * own button, greys out the other two, applies the matching filter to the adapter and records the
 * choice in filterState. onResume reads that field to reapply the last choice. The adapter is
 * created in onViewCreated, so no filter method may run before it.
 */
package com.tallatia.mobile.supervisedjourney.views

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.tallatia.mobile.supervisedjourney.R
import com.tallatia.mobile.supervisedjourney.adapter.ApplicationMetaHistoryAdapter
import com.tallatia.mobile.supervisedjourney.databases.SupervisedJourneyDatabase
import com.tallatia.mobile.supervisedjourney.models.ApplicationMeta
import com.tallatia.mobile.supervisedjourney.models.ApplicationStatus
import com.tallatia.mobile.supervisedjourney.viewmodels.HistoryViewModel
import org.jetbrains.anko.textColor

class HistoryFragment : Fragment() {

    private lateinit var adapter: ApplicationMetaHistoryAdapter
    private lateinit var viewModel: HistoryViewModel
    /**
     * Holds one of the companion constants and starts at STATE_ALL; it lives only as long as this
     * fragment instance and is not written to the saved-state bundle.
     */
    private var filterState = STATE_ALL
    /**
     * Throws if the view is null, that is before onCreateView returns or after the view is
     * destroyed.
     */
    private fun requireView(): View = view!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The returned instance is discarded; the call runs before the view model is obtained.
        SupervisedJourneyDatabase.getInstance(activity!!.applicationContext)

        viewModel = ViewModelProviders.of(this).get(HistoryViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = ApplicationMetaHistoryAdapter(activity!!)
        requireView().findViewById<RecyclerView>(R.id.rv_history).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rv_history).layoutManager = LinearLayoutManager(activity!!)

        // Observing with viewLifecycleOwner ties the observer to the view, so it is removed when
        // the view is destroyed.
        viewModel.getAllApplicationMetaHistory().observe(viewLifecycleOwner, object: Observer<List<ApplicationMeta>> {
            override fun onChanged(list: List<ApplicationMeta>?) {
                adapter.setItems(list as ArrayList<ApplicationMeta>)
            }
        })

        // Sets the initial selection; it must follow the adapter assignment above, because adapter
        // is lateinit.
        enableAll()

        requireView().findViewById<Button>(R.id.btn_all).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                enableAll()
            }
        })

        requireView().findViewById<Button>(R.id.btn_complete).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                enableComplete()
            }
        })

        requireView().findViewById<Button>(R.id.btn_incomplete).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                enableInComplete()
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // Reapplies the stored choice, e.g. after picking Complete, filterState is 2, so returning
        // to the screen calls enableComplete, which highlights that button again and refilters.
        when (filterState) {
            STATE_ALL -> {
                enableAll()
            }
            STATE_COMPLETE -> {
                enableComplete()
            }
            STATE_INCOMPLETE -> {
                enableInComplete()
            }
        }
    }

    /**
     * Each of these three methods sets exactly one button active and two inactive, then filters
     * and stores the new state.
     */
    private fun enableAll() {
        enableControl(requireView().findViewById<Button>(R.id.btn_all))

        disableControl(requireView().findViewById<Button>(R.id.btn_complete))
        disableControl(requireView().findViewById<Button>(R.id.btn_incomplete))

        adapter.filter.filter("")
        filterState = STATE_ALL
    }

    private fun enableComplete() {
        disableControl(requireView().findViewById<Button>(R.id.btn_all))
        enableControl(requireView().findViewById<Button>(R.id.btn_complete))
        disableControl(requireView().findViewById<Button>(R.id.btn_incomplete))

        adapter.filter.filter(ApplicationStatus.COMPLETE)
        filterState = STATE_COMPLETE
    }

    private fun enableInComplete() {
        disableControl(requireView().findViewById<Button>(R.id.btn_all))
        disableControl(requireView().findViewById<Button>(R.id.btn_complete))
        enableControl(requireView().findViewById<Button>(R.id.btn_incomplete))

        adapter.filter.filter(ApplicationStatus.INCOMPLETE)
        filterState = STATE_INCOMPLETE
    }

    /**
     * Inactive style is black text on a transparent background.
     */
    private fun disableControl(control: Button) {
        control.textColor = Color.BLACK
        control.background = resources.getDrawable(android.R.color.transparent)
    }

    /**
     * Active style is white text on the accent colour, the opposite of disableControl.
     */
    private fun enableControl(control: Button) {
        control.textColor = Color.WHITE
        control.background = resources.getDrawable(R.color.accent)
    }

    private fun createTestItems() {
        val item1 = ApplicationMeta()
        item1.referenceNumber = "RefNo 1"
        item1.name = "Test Complete"
        item1.statusId = "Complete"
        viewModel.create(item1)

        val item2 = ApplicationMeta()
        item2.referenceNumber = "RefNo 2"
        item2.name = "Test Incomplete"
        item2.statusId = ApplicationStatus.INCOMPLETE
        viewModel.create(item2)
    }

    companion object {
        /**
         * Only compared with each other in onResume, so the values just need to be distinct.
         */
        private const val STATE_ALL = 1
        private const val STATE_COMPLETE = 2
        private const val STATE_INCOMPLETE = 3
    }
}
