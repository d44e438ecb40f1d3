/*
 * Reports the default display's usable size and its full physical size. Each value is computed
 * once, on first access.
 */
package ru.garnora.models.hardware

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.view.Display
import android.view.WindowManager

import ru.garnora.models.common.Size

class DisplayFacade(context: Context) {

    /**
     * The display is looked up when the object is constructed, so the context must already provide
     * the window service.
     */
    private val display: Display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay

    val size: Size by lazy {
        val size = Point()
        display.getSize(size)
        Size(size.x, size.y)
    }

    /**
     * On API 17 and up, getRealSize is used. On API 14 to 16, the hidden raw getters are called
     * through reflection. On older systems, or if both getters fail, the result is 0 by 0. If only
     * the height getter fails, the result keeps the width and has a height of 0.
     */
    val rawSize: Size by lazy {
        val size = Point()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                size.x = Display::class.java.getMethod("getRawWidth").invoke(display) as Int
                size.y = Display::class.java.getMethod("getRawHeight").invoke(display) as Int
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        Size(size.x, size.y)
    }
}
