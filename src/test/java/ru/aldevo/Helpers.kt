package ru.aldevo

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.aldevo.views.MainActivity
import ru.garnora.models.bitmap.renderscript.RenderScriptJpegBitmapProcessor
import ru.garnora.models.common.Size
import ru.garnora.models.filters.Filter

/**
 * Lets the app settle: runs the main looper until the Rx worker threads are idle and no task is
 * left on it for a few rounds in a row. Without runMainLooper, only the workers are waited for.
 */
fun settle(runMainLooper: Boolean = true) {
    var quietRounds = 0
    while (quietRounds < 3) {
        val looper = shadowOf(Looper.getMainLooper())
        val busy = (runMainLooper && !looper.isIdle) || Thread.getAllStackTraces().keys.any {
            it.name.startsWith("RxComputation") && it.state != Thread.State.WAITING && it.state != Thread.State.TIMED_WAITING
        }
        if (runMainLooper) looper.idle()
        quietRounds = if (busy) 0 else quietRounds + 1
        Thread.sleep(20)
    }
}

/** The views under this one that show the given text. */
fun View.withText(text: String): List<View> = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }

/** Launches the editor as Android would and lets it settle. */
fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }

fun MainActivity.click(id: Int) {
    findViewById<View>(id).performClick()
    settle()
}

/** The filter row's item at this adapter position. */
fun MainActivity.filterItem(position: Int): View =
        findViewById<RecyclerView>(R.id.filters_recycler_view).findViewHolderForAdapterPosition(position)!!.itemView

fun MainActivity.pickFilter(position: Int) {
    filterItem(position).performClick()
    settle()
}

/** The picture an image view shows. */
fun MainActivity.image(id: Int): Bitmap = (findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap

/** The input run through the filter's LUT by the app's own processor. */
fun lut(filter: Filter, input: Bitmap): Bitmap = RenderScriptJpegBitmapProcessor(RuntimeEnvironment.getApplication(), Size(input.width, input.height))
        .apply { this.filter = filter; sourceBitmap = input }.run()
