@file:JvmName("SectionsPagerAdapterKt")

package com.tallatia.mobile.supervisedjourney.views

import com.tallatia.mobile.supervisedjourney.R

/**
 * Order follows getItem positions 0, 1 and 2.
 */
internal val TAB_TITLES = arrayOf(
    R.string.tab_in_progress,
    R.string.tab_finished
    ,R.string.tab_history
)
