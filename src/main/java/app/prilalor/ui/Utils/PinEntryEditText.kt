package app.prilalor.ui.Utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.InputFilter
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import kotlin.math.min

/**
 * A one-time-code field: one underline per character up to the field's maxLength (4 when the
 * layout sets none), with each typed digit centred over its line. The text itself is the
 * EditText's own, so getText/setText work as usual; the cursor always stays at the end.
 */
class PinEntryEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    private val density = resources.displayMetrics.density
    private val maxChars: Int =
        attrs?.getAttributeIntValue(ANDROID_NAMESPACE, "maxLength", DEFAULT_MAX_CHARS)
            ?.takeIf { it > 0 } ?: DEFAULT_MAX_CHARS
    private val slotSpacing = 8 * density
    private val maxSlotWidth = 48 * density
    private val lineGap = 8 * density
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
    }

    init {
        // The underlines replace the usual background line.
        background = null
        isCursorVisible = false
        filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxChars))
        // Room below the digits for the underlines.
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom + lineGap.toInt())
    }

    override fun onDraw(canvas: Canvas) {
        val chars = text?.toString() ?: ""
        val available = width - paddingLeft - paddingRight
        val slotWidth = min(maxSlotWidth, (available - slotSpacing * (maxChars - 1)) / maxChars)
        val totalWidth = slotWidth * maxChars + slotSpacing * (maxChars - 1)
        var x = paddingLeft + (available - totalWidth) / 2f
        val lineY = height - paddingBottom + lineGap / 2f
        val textY = baseline.toFloat()

        val textPaint = paint
        textPaint.color = currentTextColor
        val widths = FloatArray(chars.length)
        textPaint.getTextWidths(chars, 0, chars.length, widths)

        for (i in 0 until maxChars) {
            // Filled slots take the text colour; empty ones the hint colour.
            linePaint.color = if (i < chars.length) currentTextColor else currentHintTextColor
            canvas.drawLine(x, lineY, x + slotWidth, lineY, linePaint)
            if (i < chars.length) {
                canvas.drawText(chars, i, i + 1, x + (slotWidth - widths[i]) / 2f, textY, textPaint)
            }
            x += slotWidth + slotSpacing
        }
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        // Digits are entered and removed only at the end, one slot after another.
        val length = text?.length ?: 0
        if (selStart != length || selEnd != length) {
            setSelection(length)
            return
        }
        super.onSelectionChanged(selStart, selEnd)
    }

    companion object {
        private const val ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android"
        private const val DEFAULT_MAX_CHARS = 4
    }
}
