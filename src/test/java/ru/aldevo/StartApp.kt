package ru.aldevo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.FileOutputStream

/**
 * The start, not a test (surefire's patterns leave it out): Robolectric creates App from the
 * manifest and launches the launcher activity; once the app has settled, the window is drawn to
 * target/main-screen.png and what the screen holds is printed.
 * Run it with: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun launch() {
        val activity = start()

        val window = activity.window.decorView
        val screen = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(screen))
        FileOutputStream(File("target/main-screen.png")).use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }

        fun picture(id: Int) = (activity.findViewById<ImageView>(id).drawable as BitmapDrawable?)?.bitmap
                ?.let { "${it.width}x${it.height}" }
        println("stage: ${activity.findViewById<TextView>(R.id.state_text_view).text}")
        println("source picture: ${picture(R.id.source_image_view)}, filtered: ${picture(R.id.filtered_image_view)}")
        println("filters: ${activity.filterItemsAdapter.itemCount}, groups: ${activity.filterGroupsAdapter.itemCount}")
        println("screen: ${screen.width}x${screen.height}, drawn to target/main-screen.png")
    }
}
