/*
 * Button that draws its background inset while pressed and puts the original drawable back on
 * release.
 */
package ru.garnora.views.common

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.util.AttributeSet
import android.widget.Button
import ru.aldevo.R

class IconButton @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) : Button(context, attributeSet){

    private val pressedDelta: Int
    /**
     * Saved at press time so that release restores the exact drawable rather than the inset
     * wrapper.
     */
    private lateinit var fullBackground: Drawable

    init {
        val styleAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.IconButton)
        // inset applied while pressed
        pressedDelta = styleAttributes.getDimensionPixelSize(R.styleable.IconButton_pressedDelta,4)
        styleAttributes.recycle()
    }



    override fun setPressed(pressed: Boolean){
        super.setPressed(pressed)

        if(pressed){
            fullBackground = background
            // The wrapper draws the saved drawable inset by pressedDelta pixels on every side, 4
            // by default.
            background = InsetDrawable(background,pressedDelta)
        }else if(::fullBackground.isInitialized){
            // A touch cancelled before any press has nothing to restore.
            background = fullBackground
        }

    }


}
