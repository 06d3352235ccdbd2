/*
 * Supplies the three tabs of a pager: position 0 is in-progress, 1 is finished and any other
 * position is history, with each title read from TAB_TITLES at the same index.
 */
package com.tallatia.mobile.supervisedjourney.views

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import com.tallatia.mobile.supervisedjourney.R

/**
 * Order must match getItem's positions; getPageTitle indexes this array directly, so a position of
 * 3 or more throws.
 */
internal val TAB_TITLES = arrayOf(
    R.string.tab_in_progress,
    R.string.tab_finished
    ,R.string.tab_history
)

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
class SectionsPagerAdapter(private val context: Context, fm: FragmentManager) :
    FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        when(position){
            0-> return InProgressFragment()
            1-> return FinishedFragment()
            else-> return HistoryFragment()
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return context.resources.getString(TAB_TITLES[position])
    }

    override fun getCount(): Int {
        // Must equal the size of TAB_TITLES, or titles and fragments fall out of step.
        return 3
    }
}
