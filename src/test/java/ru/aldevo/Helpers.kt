package ru.aldevo

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Lets the app settle: runs the main looper until the Rx worker threads are idle and no task is
 * left on it for a few rounds in a row.
 */
fun settle() {
    var quietRounds = 0
    while (quietRounds < 3) {
        val looper = shadowOf(Looper.getMainLooper())
        val busy = !looper.isIdle || Thread.getAllStackTraces().keys.any {
            it.name.startsWith("RxComputation") && it.state != Thread.State.WAITING && it.state != Thread.State.TIMED_WAITING
        }
        looper.idle()
        quietRounds = if (busy) 0 else quietRounds + 1
        Thread.sleep(20)
    }
}

/** The views under this one that show the given text. */
fun android.view.View.withText(text: String): List<android.view.View> =
        ArrayList<android.view.View>().also { findViewsWithText(it, text, android.view.View.FIND_VIEWS_WITH_TEXT) }
