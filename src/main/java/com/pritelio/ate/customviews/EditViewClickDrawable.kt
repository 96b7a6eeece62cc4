package com.pritelio.ate.customviews

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText

/**
 * An EditText that reports taps on its compound drawables (e.g. the calendar icon of a date
 * field) to a DrawableClickListener. A tap on a drawable does not move the cursor or open the
 * keyboard.
 */
class EditViewClickDrawable : AppCompatEditText {

    interface DrawableClickListener {
        enum class DrawablePosition { TOP, BOTTOM, LEFT, RIGHT }

        fun onClick(target: DrawablePosition)
    }

    private var drawableClickListener: DrawableClickListener? = null

    // Extra tappable margin around each drawable: left, top, right, bottom, in pixels.
    private val paddingActionDrawable = Rect()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)

    fun setDrawableClickListener(listener: DrawableClickListener?) {
        drawableClickListener = listener
    }

    fun setPaddingActionDrawable(padding: Rect) {
        paddingActionDrawable.set(padding)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val listener = drawableClickListener
        if (listener != null && event.action == MotionEvent.ACTION_UP) {
            val position = drawableAt(event.x.toInt(), event.y.toInt())
            if (position != null) {
                listener.onClick(position)
                // The tap was the drawable's: let the EditText see it as cancelled.
                event.action = MotionEvent.ACTION_CANCEL
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * The drawable under (x, y), in view coordinates, widened by paddingActionDrawable.
     */
    private fun drawableAt(x: Int, y: Int): DrawableClickListener.DrawablePosition? {
        val drawables = compoundDrawables
        val left = drawables[0]
        val top = drawables[1]
        val right = drawables[2]
        val bottom = drawables[3]

        if (left != null) {
            val w = left.bounds.width()
            val h = left.bounds.height()
            if (hit(x, y, Rect(paddingLeft, (height - h) / 2, paddingLeft + w, (height + h) / 2))) {
                return DrawableClickListener.DrawablePosition.LEFT
            }
        }
        if (right != null) {
            val w = right.bounds.width()
            val h = right.bounds.height()
            if (hit(x, y, Rect(width - paddingRight - w, (height - h) / 2, width - paddingRight, (height + h) / 2))) {
                return DrawableClickListener.DrawablePosition.RIGHT
            }
        }
        if (top != null) {
            val w = top.bounds.width()
            val h = top.bounds.height()
            if (hit(x, y, Rect((width - w) / 2, paddingTop, (width + w) / 2, paddingTop + h))) {
                return DrawableClickListener.DrawablePosition.TOP
            }
        }
        if (bottom != null) {
            val w = bottom.bounds.width()
            val h = bottom.bounds.height()
            if (hit(x, y, Rect((width - w) / 2, height - paddingBottom - h, (width + w) / 2, height - paddingBottom))) {
                return DrawableClickListener.DrawablePosition.BOTTOM
            }
        }
        return null
    }

    private fun hit(x: Int, y: Int, area: Rect): Boolean {
        area.left -= paddingActionDrawable.left
        area.top -= paddingActionDrawable.top
        area.right += paddingActionDrawable.right
        area.bottom += paddingActionDrawable.bottom
        return area.contains(x, y)
    }
}
