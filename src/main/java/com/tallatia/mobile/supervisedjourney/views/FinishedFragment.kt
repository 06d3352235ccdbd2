/*
 * Shows the finished application meta entries in a vertical RecyclerView. The view model is
 * created once per fragment in onCreate. Each new view gets a fresh adapter in onViewCreated.
 * Every list the view model's LiveData sends replaces the adapter's items.
 */
package com.tallatia.mobile.supervisedjourney.views

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.tallatia.mobile.supervisedjourney.R
import com.tallatia.mobile.supervisedjourney.adapter.ApplicationMetaFinishedAdapter
import com.tallatia.mobile.supervisedjourney.databases.SupervisedJourneyDatabase
import com.tallatia.mobile.supervisedjourney.models.ApplicationMeta
import com.tallatia.mobile.supervisedjourney.viewmodels.FinishedViewModel

import java.util.ArrayList

class FinishedFragment : Fragment() {
    private lateinit var adapter: ApplicationMetaFinishedAdapter
    private lateinit var viewModel: FinishedViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This call runs only for its side effect, since its return value is thrown away. It runs
        // before the view model is fetched.
        SupervisedJourneyDatabase.getInstance(activity!!.applicationContext)
        // The view model is scoped to this fragment, so the same instance comes back after the
        // view is rebuilt.
        viewModel = ViewModelProviders.of(this).get(FinishedViewModel::class.java)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_finished, container, false)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter =
            ApplicationMetaFinishedAdapter(
                activity!!
            )

        getView()!!.findViewById<RecyclerView>(R.id.rv_finished).adapter = adapter
        getView()!!.findViewById<RecyclerView>(R.id.rv_finished).layoutManager =
            LinearLayoutManager(activity!!)

        // The observer is tied to viewLifecycleOwner, so it is removed when the view is destroyed.
        // A rebuilt view registers one new observer rather than piling up old ones.
        viewModel.getAllApplicationMetaFinished().observe(viewLifecycleOwner, Observer<List<ApplicationMeta>> { applicationMetaList ->
            adapter.setItems(applicationMetaList as ArrayList<ApplicationMeta>)
        })
    }
}
