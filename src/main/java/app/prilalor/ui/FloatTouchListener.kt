@file:Suppress("DEPRECATION")

package app.prilalor.ui

import android.app.Activity
import android.graphics.Rect
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.AbsoluteLayout
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Set on the full-size AbsoluteLayout that holds a floating view. A touch that starts on the
 * floating view drags it by rewriting its AbsoluteLayout.LayoutParams x/y, kept inside bounds; a
 * touch that never moves past the touch slop is a tap: it goes to FloatButtonCallback.onTouch and
 * then to the parent's click listener. On release the view snaps to the nearer side, edgePadding
 * from the edge, and the new place goes to FloatButtonCallback.onPositionChanged. Touches that
 * start elsewhere are not consumed here; they pass to the views below only if the parent itself is
 * not clickable.
 *
 * bounds is the parent's area in screen coordinates; its left edge and statusBarHeight (the
 * parent's top on screen) turn raw touch positions into the parent's coordinates.
 */
class FloatTouchListener(
    activity: Activity,
    private val bounds: Rect?,
    private val floatView: View?,
    private val params: AbsoluteLayout.LayoutParams?,
    private val statusBarHeight: Int,
    private val edgePadding: Int
) : View.OnTouchListener {

    interface FloatButtonCallback {
        fun onTouch()

        /**
         * x and y are the view's new top-left corner in the parent, gravityX is Gravity.LEFT or
         * Gravity.RIGHT (the side it snapped to), and percentY is y as a fraction (0 to 1) of the
         * height the view can move through.
         */
        fun onPositionChanged(x: Int, y: Int, gravityX: Int, percentY: Float)
    }

    private val touchSlop = ViewConfiguration.get(activity).scaledTouchSlop

    private var floatButtonCallback: FloatButtonCallback? = null

    /** True from a down on the floating view until the matching up or cancel. */
    private var tracking = false
    private var dragging = false
    private var downRawX = 0f
    private var downRawY = 0f
    private var downX = 0
    private var downY = 0

    fun setFloatButtonCallback(cb: FloatButtonCallback) {
        floatButtonCallback = cb
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val view = floatView ?: return false
        val layoutParams = params ?: return false
        val area = bounds ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val left = area.left + layoutParams.x
                val top = statusBarHeight + layoutParams.y
                tracking = event.rawX >= left && event.rawX < left + view.width &&
                        event.rawY >= top && event.rawY < top + view.height
                if (tracking) {
                    dragging = false
                    downRawX = event.rawX
                    downRawY = event.rawY
                    downX = layoutParams.x
                    downY = layoutParams.y
                }
                return tracking
            }
            MotionEvent.ACTION_MOVE -> {
                if (!tracking) {
                    return false
                }
                val dx = event.rawX - downRawX
                val dy = event.rawY - downRawY
                if (!dragging && hypot(dx, dy) > touchSlop) {
                    dragging = true
                }
                if (dragging) {
                    moveTo(
                        view, layoutParams,
                        (downX + dx.toInt()).coerceIn(0, maxX(area, view)),
                        (downY + dy.toInt()).coerceIn(0, maxY(area, view))
                    )
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                if (!tracking) {
                    return false
                }
                tracking = false
                if (dragging) {
                    snapToSide(area, view, layoutParams)
                } else {
                    floatButtonCallback?.onTouch()
                    // The tap was consumed here, so the parent's own click listener, if it has
                    // one, is run for it.
                    v.performClick()
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                if (!tracking) {
                    return false
                }
                tracking = false
                if (dragging) {
                    snapToSide(area, view, layoutParams)
                }
                return true
            }
        }
        return tracking
    }

    private fun maxX(area: Rect, view: View): Int = max(0, area.width() - view.width)

    private fun maxY(area: Rect, view: View): Int = max(0, area.height() - view.height)

    /**
     * Puts the view edgePadding from the side its centre is nearer to, and at least edgePadding
     * from the top and bottom where the height allows.
     */
    private fun snapToSide(area: Rect, view: View, layoutParams: AbsoluteLayout.LayoutParams) {
        val maxX = maxX(area, view)
        val maxY = maxY(area, view)
        val toLeft = layoutParams.x + view.width / 2 < area.width() / 2
        val x = if (toLeft) min(edgePadding, maxX) else max(0, maxX - edgePadding)
        val y = if (maxY >= 2 * edgePadding) {
            layoutParams.y.coerceIn(edgePadding, maxY - edgePadding)
        } else {
            layoutParams.y.coerceIn(0, maxY)
        }
        moveTo(view, layoutParams, x, y)
        val percentY = if (maxY > 0) y.toFloat() / maxY else 0f
        floatButtonCallback?.onPositionChanged(
            x, y, if (toLeft) Gravity.LEFT else Gravity.RIGHT, percentY
        )
    }

    private fun moveTo(view: View, layoutParams: AbsoluteLayout.LayoutParams, x: Int, y: Int) {
        layoutParams.x = x
        layoutParams.y = y
        // Setting the params again requests a new layout at the new place.
        view.layoutParams = layoutParams
    }
}
