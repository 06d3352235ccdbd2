// Stand-in for anko-support-v4 (not served here): the ViewPager onPageChangeListener DSL the app calls.
package org.jetbrains.anko.support.v4

import android.support.v4.view.ViewPager

fun ViewPager.onPageChangeListener(init: PageChangeListener.() -> Unit) =
    addOnPageChangeListener(PageChangeListener().apply(init))

class PageChangeListener : ViewPager.OnPageChangeListener {
    private var selected: ((Int) -> Unit)? = null

    fun onPageSelected(listener: (Int) -> Unit) {
        selected = listener
    }

    override fun onPageSelected(position: Int) {
        selected?.invoke(position)
    }

    // Scroll callbacks do nothing here, whereas Anko's listener also lets init set them.
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}
}
