package app.prilalor.ui.Utils

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/**
 * Page indicator for a horizontal list: one short line per item in a strip below the items, the
 * line of the item nearest the list's centre drawn in the active colour.
 */
class LinePagerIndicatorDecoration : RecyclerView.ItemDecoration() {

    private val density = Resources.getSystem().displayMetrics.density
    private val indicatorHeight = (16 * density).toInt()
    private val indicatorItemLength = 16 * density
    private val indicatorItemPadding = 4 * density
    private val paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 2 * density
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        // Room for the indicator strip below every item.
        outRect.bottom = indicatorHeight
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        val itemCount = parent.adapter?.itemCount ?: return
        if (itemCount == 0) {
            return
        }
        val totalLength = indicatorItemLength * itemCount + indicatorItemPadding * (itemCount - 1)
        val startX = (parent.width - totalLength) / 2f
        val y = parent.height - indicatorHeight / 2f
        val active = activePosition(parent)

        for (i in 0 until itemCount) {
            paint.color = if (i == active) COLOR_ACTIVE else COLOR_INACTIVE
            val x = startX + i * (indicatorItemLength + indicatorItemPadding)
            c.drawLine(x, y, x + indicatorItemLength, y, paint)
        }
    }

    /**
     * The adapter position of the child whose centre is nearest the list's centre.
     */
    private fun activePosition(parent: RecyclerView): Int {
        val centre = parent.width / 2f
        var best = RecyclerView.NO_POSITION
        var bestDistance = Float.MAX_VALUE
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val distance = abs((child.left + child.right) / 2f - centre)
            if (distance < bestDistance) {
                bestDistance = distance
                best = parent.getChildAdapterPosition(child)
            }
        }
        return best
    }

    companion object {
        private const val COLOR_ACTIVE = 0xFF616161.toInt()
        private const val COLOR_INACTIVE = 0xFFBDBDBD.toInt()
    }
}
