/*
 * Checks rules the editor's pictures, filter row, paths, icon button and demo choice must keep,
 * driven through the running app. shared() sends the full-size picture through Share and decodes
 * the JPEG that was sent. assertAlike compares that JPEG with a reference built by lut() and
 * BitmapHelper, allowing 4 per channel for JPEG loss. The pipeline test moves through the stages
 * in order, so each reference builds on the one before.
 */
package ru.aldevo

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.InsetDrawable
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.widget.SeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.aldevo.app.App
import ru.aldevo.models.bitmap.BitmapHelper
import ru.aldevo.views.MainActivity
import ru.garnora.models.filters.Filter
import ru.garnora.views.common.IconButton
import java.io.File
import java.util.Random

/** What the editor's pictures, rows, paths and buttons must obey, run through the app. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /** Shares the picture and reads back the JPEG that was sent. */
    private fun MainActivity.shared(): Bitmap {
        // Each share pops the next started intent, a chooser whose EXTRA_INTENT carries the JPEG's
        // Uri.
        click(R.id.share_img_button)
        val send = shadowOf(this).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        return File(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!).inputStream().use { BitmapFactory.decodeStream(it) }
    }

    /** Pictures alike within JPEG's loss, compared at the shape's centre and at a corner. */
    private fun assertAlike(expected: Bitmap, actual: Bitmap) {
        // Two points are compared: the centre, and (5, 5) near a corner.
        for ((x, y) in listOf(expected.width / 2 to expected.height / 2, 5 to 5)) {
            val e = expected.getPixel(x, y)
            val a = actual.getPixel(x, y)
            // Shifts of 0, 8 and 16 take the blue, green and red bytes of the ARGB int; alpha is
            // not compared.
            for (shift in listOf(0, 8, 16)) assertEquals(e shr shift and 0xff, a shr shift and 0xff, 4)
        }
    }

    /**
     * Lets Int values and an Int delta use JUnit's float assertEquals.
     */
    private fun assertEquals(expected: Int, actual: Int, delta: Int) = assertEquals(expected.toFloat(), actual.toFloat(), delta.toFloat())

    @Test
    fun processedPictureFollowsStageAndIntensities() {
        val activity = start()
        val full = activity.image(R.id.source_image_view)
        val volume = activity.findViewById<SeekBar>(R.id.volume_seek_bar)

        // Intensity 0 gives the input, 100 the LUT's result, others the blend.
        assertAlike(full, activity.shared())
        // At 100 the shared picture is the Volume LUT's output.
        volume.progress = 100
        val volumed = lut(Filter.VOLUME, full)
        assertAlike(volumed, activity.shared())
        volume.progress = 50
        // At 50 it is an even blend of the input and the Volume result.
        val half = BitmapHelper.overlayBitmap(full, volumed, 50)
        assertAlike(half, activity.shared())

        // The Color stage stops after the colour LUT, whatever the soft bar says.
        activity.findViewById<SeekBar>(R.id.soft_seek_bar).progress = 100
        // The soft bar was set to 100 before moving on, yet the Color stage's output below ignores
        // it.
        activity.click(R.id.next_button)
        activity.pickFilter(1)
        // The colour LUT applies to the 50% volume blend, not to the raw picture.
        val grey = lut(Filter.BLACK_AND_WHITE_1, half)
        assertAlike(grey, activity.shared())

        activity.click(R.id.next_button)
        // On Soft, the SOFT LUT works on the colour result.
        assertAlike(lut(Filter.SOFT, grey), activity.shared())
    }

    @Test
    fun groupHeaderSpansItsFilters() {
        val activity = start()
        activity.click(R.id.next_button)
        val headers = activity.findViewById<RecyclerView>(R.id.filter_groups_recycler_view)

        // B&W, the second group, holds filters 1 to 3.
        val header = headers.findViewHolderForAdapterPosition(1)!!.itemView
        val first = activity.filterItem(1)
        val last = activity.filterItem(3)
        // The header's left and right edges match the left edge of the group's first item and the
        // right edge of its last.
        assertEquals(first.left to last.right, header.left to header.right)
    }

    @Test
    fun overlayAndScaling() {
        val black = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        val white = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        // Black (0) and white (255) at 50 blend to 127, within 1.
        assertEquals(127, Color.red(BitmapHelper.overlayBitmap(black, white, 50).getPixel(1, 1)), 1)

        // Into 320x470, the factors are 0.32 and 0.94; the smaller one wins, so 1000x500 becomes
        // 320x160.
        val wide = BitmapHelper.generateScaledBitmap(Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888), 320, 470)
        assertEquals(320 to 160, wide.width to wide.height)
        // Into 320x200, the factors are 1.6 and 0.5; 0.5 wins, so 200x400 becomes 100x200.
        val tall = BitmapHelper.generateScaledBitmap(Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888), 320, 200)
        assertEquals(100 to 200, tall.width to tall.height)
    }

    @Test
    fun picturePathsAndTempFolderCleaning() {
        start()
        val picture = App.pathService.buildPicturePath()
        assertEquals(App.environment.picturesDirectory, picture.parentFile)
        assertEquals("Photo Filters", picture.parentFile!!.name)
        assertTrue(picture.name.matches(Regex("\\d{8}_\\d{6}\\.jpg")))

        val temp = App.pathService.buildTempPicturePath()
        assertEquals(File(App.environment.picturesDirectory, ".temp"), temp.parentFile)
        // Temp files sit in .temp under the pictures folder, named temp, then digits, then the
        // same pattern as saved pictures.
        assertTrue(temp.name.matches(Regex("temp\\d+\\d{8}_\\d{6}\\.jpg")))

        // The Rx call must complete after emitting exactly one Unit;
        // toList().toBlocking().single() fails otherwise.
        assertEquals(listOf(Unit), App.environment.cleanTempPictureDirectory().toList().toBlocking().single())
        // The temp path built above is gone after cleaning.
        assertFalse(temp.exists())
    }

    @Test
    fun iconButtonInsetsWhilePressed() {
        val activity = start()
        val button = activity.findViewById<IconButton>(R.id.save_img_button)
        val background = button.background

        // A touch cancelled before the button was ever pressed leaves it as it is.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 5f, 5f, 0))
        // assertSame checks that the original background object is kept, not a copy.
        assertSame(background, button.background)
        button.isPressed = true
        // While pressed, the button shows an InsetDrawable.
        assertTrue(button.background is InsetDrawable)
        button.isPressed = false
        // Releasing the button puts the same original background back.
        assertSame(background, button.background)
    }

    @Test
    fun demoChoiceStaysInRange() {
        start()
        for (pick in listOf(0, 25)) {
            // Random is replaced so nextInt returns the given pick whatever bound it is called
            // with, and selectRandomDemo must still return a demo.
            App.demoService.random = object : Random() {
                override fun nextInt(bound: Int) = pick
            }
            assertNotNull(App.demoService.selectRandomDemo())
        }
    }
}
