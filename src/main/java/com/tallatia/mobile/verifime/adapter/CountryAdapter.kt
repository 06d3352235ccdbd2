/*
 * Feeds a spinner from an array of "|"-separated entries, showing only the text after the first
 * "|" in both the closed view and the dropdown. Both view methods reuse a recycled row when one is
 * passed in. They keep the row's TextView in a holder stored in the view's tag, so findViewById
 * runs only when a row is first inflated. getItem hands back the whole entry, unsplit.
 */
package com.tallatia.mobile.verifime.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class CountryAdapter(val context: Context, val list: Array<String>): BaseAdapter() {

    val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    val countryWithCodeList = list

    /**
     * Both platform layouts this adapter inflates, simple_spinner_item and
     * simple_spinner_dropdown_item, hold their text in android.R.id.text1, so one holder type
     * serves both.
     */
    private class ItemRowHolder(row: View?) {
        val countryTextView: TextView

        init {
            this.countryTextView = row?.findViewById(android.R.id.text1) as TextView
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: CountryAdapter.ItemRowHolder

        if (convertView == null) {
            view = this.layoutInflater.inflate(android.R.layout.simple_spinner_item, parent, false)
            holder = CountryAdapter.ItemRowHolder(view)
            view?.tag = holder
        } else {
            view = convertView
            // The cast relies on every recycled view having been inflated here, with its holder
            // set as the tag.
            holder = convertView.tag as CountryAdapter.ItemRowHolder
        }

        // Entries are "|"-separated; the displayed name is the second part
        holder.countryTextView.text = countryWithCodeList[position].split("|")[1]
        return view
    }

    /**
     * Returns the full entry with both parts, so a caller can read the part that is not displayed.
     */
    override fun getItem(position: Int): String {
        return this.countryWithCodeList[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getCount(): Int {
        return countryWithCodeList.size
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: CountryAdapter.ItemRowHolder

        if (convertView == null) {
            view = this.layoutInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false)
            holder = CountryAdapter.ItemRowHolder(view)
            view?.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as CountryAdapter.ItemRowHolder
        }

        val countryAndCode = countryWithCodeList[position]
        // For an entry such as "AU|Australia" this yields "Australia"; an entry with no "|" splits
        // into one element, so index 1 throws.
        val countryName = countryAndCode.split("|")[1]

        holder.countryTextView.text = countryName
        return view
    }




}
