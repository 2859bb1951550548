package com.elrilix.whitelabel.util

import android.view.View

private const val DURATION = 200L

/**
 * Opens a drop-down list, or closes it when expanded is true. A closing list stays VISIBLE until
 * its animation ends and only then becomes GONE.
 */
fun animateDropDown(view: View, expanded: Boolean) {
    view.animate().cancel()
    if (expanded) {
        view.animate().alpha(0f).setDuration(DURATION).withEndAction { view.visibility = View.GONE }
    } else {
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setDuration(DURATION)
    }
}

/**
 * Turns a drop-down arrow up (open) or back down when expanded is true.
 */
fun animateDropDownArrow(arrow: View, expanded: Boolean) {
    arrow.animate().rotation(if (expanded) 0f else 180f).setDuration(DURATION)
}

/**
 * Swaps from one view to the other, or back when expanded is true.
 */
fun animateViewToView(from: View, to: View, expanded: Boolean) {
    val shown = if (expanded) from else to
    val hidden = if (expanded) to else from
    hidden.visibility = View.GONE
    shown.alpha = 0f
    shown.visibility = View.VISIBLE
    shown.animate().alpha(1f).setDuration(DURATION)
}
