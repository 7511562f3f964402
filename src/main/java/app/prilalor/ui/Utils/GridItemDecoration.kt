package app.prilalor.ui.Utils

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Equal spacing, in pixels, around every cell of a grid with spanCount columns: the outer edges
 * and the gaps between cells are all spacing wide.
 */
class GridItemDecoration(private val spacing: Int, private val spanCount: Int) :
    RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION || spanCount <= 0) {
            outRect.set(0, 0, 0, 0)
            return
        }
        val column = position % spanCount
        // Each column gives up part of its left and right insets so that every gap adds up to
        // spacing and every cell keeps the same width.
        outRect.left = spacing - column * spacing / spanCount
        outRect.right = (column + 1) * spacing / spanCount
        outRect.top = if (position < spanCount) spacing else 0
        outRect.bottom = spacing
    }
}
