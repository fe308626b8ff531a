/*
 * Makes the right compound drawable of an EditText act as a button. When the view is built, the
 * drawables are resized to a square icon size. init reads the iconHeight and pressedDrawableRight
 * attributes from the attrs kept by the three-argument constructor, and falls back to a measured
 * height when no icon size is given. A touch inside the right icon's horizontal band shows the
 * pressed image. On release, onTouchEvent restores the normal image and calls buttonClickListener,
 * which setOnButtonClickListener can fill from a lambda.
 */
package com.branerio.lightcontrol.util

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.v7.widget.AppCompatEditText
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.branerio.lightcontrol.R

/**
 * 右侧带按钮图标的EditText
 */
class IconEditText : AppCompatEditText {

    companion object {
        private const val DEFAULT_ICON_HEIGHT = 0
    }

    /**
     * Kept so that init, which runs after the super constructor, can read the styled attributes.
     */
    private var attrs: AttributeSet? = null
    private var drawableRight: Drawable? = null
    private var pressedDrawableRight: Drawable? = null

    /**
     * Zero means the size was not set in XML, and init replaces it with a measured value.
     */
    private var iconHeight = DEFAULT_ICON_HEIGHT

    var buttonClickListener: OnButtonClickListener? = null

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, android.R.attr.editTextStyle)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        this.attrs = attrs
        init()
    }

    private fun init() {
        val array = context.obtainStyledAttributes(attrs, R.styleable.IconEditText)
        // 图标高度
        iconHeight = array.getDimensionPixelOffset(R.styleable.IconEditText_iconHeight, iconHeight)
        // With no iconHeight attribute, the view is measured without limits and the icon is made
        // 50 px shorter than that height; e.g. a measured height of 130 gives an 80 px icon.
        if (iconHeight == DEFAULT_ICON_HEIGHT) {
            measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            iconHeight = measuredHeight - 50
        }
        // 按下时的右侧图标
        pressedDrawableRight = array.getDrawable(R.styleable.IconEditText_pressedDrawableRight)
        pressedDrawableRight?.bounds = Rect(0, 0, iconHeight, iconHeight)
        // recycle releases the TypedArray, so every attribute must be read before this line.
        array.recycle()
        val drawableLeft = compoundDrawables[0]
        drawableLeft?.let {
            // The left icon is shifted right by the left padding, and the gap to the text is twice
            // that padding.
            it.bounds = Rect(paddingLeft, 0, iconHeight + paddingLeft, iconHeight)
            compoundDrawablePadding = paddingLeft * 2
        }
        drawableRight = compoundDrawables[2]
        drawableRight?.bounds = Rect(0, 0, iconHeight, iconHeight)
        // setCompoundDrawables uses each drawable's current bounds, which is why all bounds are
        // set before this call.
        setCompoundDrawables(drawableLeft, compoundDrawables[1], drawableRight, compoundDrawables[3])
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (drawableRight != null) {
            // The hit test checks only x, using a band as wide as the icon that ends at the right
            // padding; e.g. width 600, paddingRight 20 and icon 60 accept 520 < x < 580 at any
            // height.
            if (event!!.x > width - paddingRight - drawableRight!!.bounds.width() && event.x < width - paddingRight) {
                when {
                    event.action == MotionEvent.ACTION_DOWN && pressedDrawableRight != null -> setCompoundDrawables(compoundDrawables[0],
                            compoundDrawables[1], pressedDrawableRight, compoundDrawables[3])
                    // A release inside the band consumes the event, so the base EditText does not
                    // receive this ACTION_UP.
                    event.action == MotionEvent.ACTION_UP -> {
                        setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], drawableRight, compoundDrawables[3])
                        buttonClickListener?.onButtonClick(this)
                        return true
                    }
                }
            }
        }
        // Touches outside the band, and other actions such as MOVE, get the normal EditText
        // handling.
        return super.onTouchEvent(event)
    }

    fun setOnButtonClickListener(buttonClick: (IconEditText) -> Unit) {
        buttonClickListener = object : OnButtonClickListener {
            override fun onButtonClick(view: IconEditText) {
                // The lambda receives this view; the view argument passed to the wrapper is
                // ignored.
                buttonClick(this@IconEditText)
            }
        }
    }

    interface OnButtonClickListener {
        fun onButtonClick(view: IconEditText)
    }
}
