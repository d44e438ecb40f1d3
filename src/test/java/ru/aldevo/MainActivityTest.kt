/*
 * Robolectric tests of the editor screen. Each test launches MainActivity and drives it with
 * clicks, seek bar changes, touch events, permission answers and picker results. It then lets the
 * Rx workers and main looper settle before checking views, bitmaps, started intents, toasts,
 * written files and analytics log lines. The editor moves through Volume, Color and Soft stages,
 * each with its own intensity bar. UnreadablePhotos swaps MediaStore's getBitmap for one that
 * throws, but only in the test that names it in @Config.
 */
package ru.aldevo

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import ru.aldevo.app.App
import ru.aldevo.views.MainActivity
import ru.garnora.models.filters.Filter
import ru.garnora.models.filters.FilterGroup
import java.io.File
import java.io.FileNotFoundException

/** A picked file that can't be read. */
@Implements(MediaStore.Images.Media::class)
class UnreadablePhotos {
    companion object {
        @JvmStatic
        @Implementation
        fun getBitmap(resolver: ContentResolver, uri: Uri): Bitmap = throw FileNotFoundException(uri.toString())
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Reads the centre pixel; for the 320x240 demo picture that is (160, 120).
     */
    private fun pixel(bitmap: Bitmap) = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)

    /** Opens the picker, answers it with the Uri and lets the app settle; gives the picker's request. */
    private fun MainActivity.pickPhoto(uri: Uri): Intent {
        // The open button starts the picker for a result. receiveResult then feeds RESULT_OK with
        // the Uri back into the activity, as if the user had picked that file.
        click(R.id.open_img_button)
        val chooser = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(uri))
        settle()
        // The recorded intent is a chooser, so the picker request the app built is unwrapped from
        // its EXTRA_INTENT.
        return chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun startShowsDemoPictureOnVolumeStageWithAllFilters() {
        val activity = start()

        assertEquals("Volume", activity.findViewById<TextView>(R.id.state_text_view).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.volume_block).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.back_button).visibility)
        val source = activity.image(R.id.source_image_view)
        // On start, the demo picture is shown at 320x240.
        assertEquals(320 to 240, source.width to source.height)
        // The filtered layer already holds the Volume LUT's render, so its pixels differ from the
        // source.
        assertTrue(activity.image(R.id.filtered_image_view).sameAs(source).not())
        // The counts are 6 filter groups and 21 filter items.
        assertEquals(6, activity.filterGroupsAdapter.itemCount)
        assertEquals(21, activity.filterItemsAdapter.itemCount)

        // Moving to the Color stage shows the filter row, and findViewHolderForAdapterPosition
        // needs the items to be laid out.
        activity.click(R.id.next_button)
        val labels = (0 until 21).map { (activity.filterItem(it) as TextView).text.toString() }
        // Position 0 has an empty label, and numbering restarts in each group: 1 to 3 in the first
        // group, then 1 to 4 in the next.
        assertEquals(listOf("", "1", "2", "3", "1", "2", "3", "4"), labels.take(8))
        // Each preview is its group's picture through the filter's LUT.
        fun preview(position: Int) = ((activity.filterItem(position).background as LayerDrawable)
                .getDrawable(0) as BitmapDrawable).bitmap
        // The group's preview source is decoded straight from resources, so the reference does not
        // depend on the app's own copy.
        val bw = BitmapFactory.decodeResource(activity.resources, FilterGroup.BLACK_AND_WHITE.previewSourceResourceId)
        // Position 2 is BLACK_AND_WHITE_2; its preview must be the LUT's output and must not be
        // the untouched source.
        assertTrue(preview(2).sameAs(lut(Filter.BLACK_AND_WHITE_2, bw)))
        assertFalse(preview(2).sameAs(bw))
        // Before any tap, position 0 is the selected filter.
        assertTrue(activity.filterItem(0).isSelected)
        assertFalse(activity.filterItem(1).isSelected)
    }

    @Test
    fun refusedStoragePermissionShowsSnackbarWithSettings() {
        // The controller is kept so the test can pause and resume the same activity later on.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        settle()
        // Storage has not been granted, so starting the editor requests WRITE_EXTERNAL_STORAGE and
        // nothing else.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())

        // The denial is delivered by calling onRequestPermissionsResult directly with the
        // request's own code and permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        settle()
        val text = activity.getString(R.string.storage_permission_denied_feedback)
        val root = activity.window.decorView
        assertNotNull(root.withText(text).firstOrNull())

        // No second ask while the snackbar is up.
        controller.pause().resume()
        settle()
        // An identical reference means no new permission request was recorded after resuming.
        assertTrue(request === shadowOf(activity).lastRequestedPermission)

        // single() fails unless exactly one view shows the settings button text.
        root.withText(activity.getString(R.string.permission_rationale_settings_button_text)).single().performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings intent targets this app's details page through a package: Uri.
        assertEquals("package:ru.aldevo", settings.dataString)
    }

    @Test
    fun grantedStoragePermissionAsksNothing() {
        // Granting the permission before launch means the editor must neither ask for it nor show
        // the denial snackbar.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = start()

        assertNull(shadowOf(activity).lastRequestedPermission)
        assertTrue(activity.window.decorView.withText(activity.getString(R.string.storage_permission_denied_feedback)).isEmpty())
    }

    @Test
    fun openedPhotoIsLoadedVolumedAndShownOnVolumeStage() {
        val activity = start()
        activity.click(R.id.next_button)
        // Robolectric's MediaStore answers every Uri with a blank 100x100 picture.
        val pick = activity.pickPhoto(Uri.parse("content://photos/1"))
        // The picker asks for any image type with ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", pick.action to pick.type)

        val source = activity.image(R.id.source_image_view)
        // Both layers switch to the picked 100x100 picture, replacing the 320x240 demo.
        assertEquals(100 to 100, source.width to source.height)
        assertEquals(100, activity.image(R.id.filtered_image_view).width)
        // Opening a photo from the Color stage brings the editor back to Volume.
        assertEquals(MainActivity.State.VOLUME, activity.currentState)
        assertEquals("Volume", activity.findViewById<TextView>(R.id.state_text_view).text.toString())
    }

    @Test
    @Config(shadows = [UnreadablePhotos::class])
    fun unreadablePhotoKeepsPictureAndSaysSo() {
        val activity = start()
        val shown = activity.image(R.id.source_image_view)
        activity.pickPhoto(Uri.parse("content://photos/broken"))

        // assertSame checks that the very same Bitmap object is still shown, so the failed load
        // replaced nothing.
        assertSame(shown, activity.image(R.id.source_image_view))
        assertEquals(activity.getString(R.string.image_not_opened), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun nextAndBackStepThroughStages() {
        val activity = start()
        // The Volume render is kept so it can be compared after stepping back.
        val volumeRender = activity.image(R.id.filtered_image_view)

        activity.click(R.id.next_button)
        assertEquals("Color", activity.findViewById<TextView>(R.id.state_text_view).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.back_button).visibility)
        // Only the block for the current stage is visible.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE),
                listOf(R.id.volume_block, R.id.color_block, R.id.soft_block).map { activity.findViewById<View>(it).visibility })

        activity.click(R.id.next_button)
        assertEquals(MainActivity.State.SOFT, activity.currentState)
        assertEquals("Soft", activity.findViewById<TextView>(R.id.state_text_view).text.toString())
        // Soft is the last stage, so the next button is hidden there.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.next_button).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.soft_block).visibility)
        // The Soft render must differ from the Volume render taken at the start.
        assertFalse(activity.image(R.id.filtered_image_view).sameAs(volumeRender))
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.transfer_image_view).visibility)

        // Back and on again at once: the shown Soft picture stays drawable until it is replaced.
        activity.findViewById<View>(R.id.back_button).performClick()
        activity.findViewById<View>(R.id.next_button).performClick()
        // Only the Rx workers are waited for. Results posted to the main looper stay queued, so
        // the draw below runs with whatever bitmaps the views hold at that moment.
        settle(runMainLooper = false)
        val root = activity.window.decorView
        root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
        // Draining the main looper now applies the queued results; the net effect of back and next
        // is to stay on Soft.
        settle()
        assertEquals(MainActivity.State.SOFT, activity.currentState)

        // Two steps back from Soft lead through Color to Volume, where the back button is hidden.
        activity.click(R.id.back_button)
        activity.click(R.id.back_button)
        assertEquals(MainActivity.State.VOLUME, activity.currentState)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.back_button).visibility)
        // Back on Volume, the shown render has the same pixels as the first Volume render.
        assertTrue(activity.image(R.id.filtered_image_view).sameAs(volumeRender))
    }

    @Test
    fun intensityBarsSetLayerAlphaAndNextStageBlendsByIt() {
        val activity = start()
        val source = activity.image(R.id.source_image_view)
        val volumed = activity.image(R.id.filtered_image_view)

        // Setting progress fires the bar's listener at once, so the intensity and alpha can be
        // read without settling.
        activity.findViewById<SeekBar>(R.id.volume_seek_bar).progress = 40
        assertEquals(40, activity.volumeIntensity)
        // Layer alpha is progress over 100, so 40 gives 0.4.
        assertEquals(0.4f, activity.findViewById<ImageView>(R.id.filtered_image_view).alpha, 0.001f)

        activity.click(R.id.next_button)
        // The next stage's input is the blend source + (volumed − source) × 102 / 255, with 102
        // being 40% of 255. For example, red 100 and 200 give 100 + 100 × 102 / 255 = 140.
        val expected = Color.red(pixel(source)) + (Color.red(pixel(volumed)) - Color.red(pixel(source))) * 102 / 255
        assertEquals(expected.toFloat(), Color.red(pixel(activity.image(R.id.normal_image_view))).toFloat(), 1f)
        // On the Color stage the filtered layer starts fully opaque.
        assertEquals(1f, activity.findViewById<ImageView>(R.id.filtered_image_view).alpha, 0.001f)

        activity.click(R.id.next_button)
        activity.findViewById<SeekBar>(R.id.soft_seek_bar).progress = 70
        assertEquals(70, activity.softIntensity)
        assertEquals(0.7f, activity.findViewById<ImageView>(R.id.filtered_image_view).alpha, 0.001f)
    }

    @Test
    fun pickedFilterRendersColorStageAndTogglesColorBar() {
        val activity = start()
        activity.findViewById<SeekBar>(R.id.volume_seek_bar).progress = 40
        activity.click(R.id.next_button)
        val colorBar = activity.findViewById<SeekBar>(R.id.color_seek_bar)
        // The colour bar stays hidden while the original filter, position 0, is selected.
        assertEquals(View.GONE, colorBar.visibility)
        // On the Color stage the normal layer holds the volume blend that every colour LUT works
        // on.
        val input = activity.image(R.id.normal_image_view)

        // Adapter positions follow Filter's declaration order, so position 4 is GREEN_1.
        activity.pickFilter(4)
        assertEquals(View.VISIBLE, colorBar.visibility)
        val green = activity.image(R.id.filtered_image_view)
        assertTrue(green.sameAs(lut(Filter.GREEN_1, input)))
        assertFalse(green.sameAs(input))
        colorBar.progress = 30
        assertEquals(30, activity.colorIntensity)

        // Position 1 is a black-and-white filter. It hides the colour bar and resets colour
        // intensity to 100.
        activity.pickFilter(1)
        // Each pick colours the same volume blend.
        assertTrue(activity.image(R.id.normal_image_view).sameAs(input))
        assertEquals(View.GONE, colorBar.visibility)
        assertEquals(100, activity.colorIntensity)
        val grey = pixel(activity.image(R.id.filtered_image_view))
        // A grey pixel has equal red and blue values.
        assertEquals(Color.red(grey), Color.blue(grey))

        // Position 9 shows the bar again and brings back the 30 set earlier, even though it is a
        // different filter from position 4.
        activity.pickFilter(9)
        assertEquals(30, activity.colorIntensity)
        assertEquals(View.VISIBLE, colorBar.visibility)
        // The row scrolls the tapped item to the middle, give or take an item margin.
        val row = activity.findViewById<View>(R.id.color_filters_scroll_view)
        val block = activity.findViewById<View>(R.id.color_block)
        // The block is drawn onto a throwaway canvas before any item or scroll positions are read.
        block.draw(Canvas(Bitmap.createBitmap(block.width, block.height, Bitmap.Config.ARGB_8888)))
        val item = activity.filterItem(9)
        // The item's centre must lie within 4 pixels of the visible centre, which is scrollX plus
        // half the row's width.
        assertEquals((item.left + item.right) / 2f, row.scrollX + row.width / 2f, 4f)
    }

    @Test
    fun quickFilterTapsShowTheLastTapped() {
        val activity = start()
        activity.click(R.id.next_button)
        val input = activity.image(R.id.normal_image_view)
        // The second tap comes before the first has rendered.
        for ((first, second) in listOf(4 to 9, 9 to 4, 12 to 2, 2 to 12, 5 to 17, 17 to 5, 8 to 14, 14 to 8)) {
            // The two taps go in back to back with no settling between them, so the first render
            // is still pending when the second tap lands.
            activity.filterItem(first).performClick()
            activity.filterItem(second).performClick()
            settle()
            // Filter.values()[second] relies on adapter positions matching filter ordinals, as
            // seen with position 4 above.
            assertTrue(activity.image(R.id.filtered_image_view).sameAs(lut(Filter.values()[second], input)))
        }
    }

    @Test
    fun holdingPictureHidesFilterLayers() {
        val activity = start()
        activity.findViewById<SeekBar>(R.id.volume_seek_bar).progress = 60
        val filtered = activity.findViewById<ImageView>(R.id.filtered_image_view)
        val normal = activity.findViewById<ImageView>(R.id.normal_image_view)

        // Pressing on the picture hides both the normal and the filtered layers.
        filtered.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        assertEquals(0f to 0f, normal.alpha to filtered.alpha)
        // Lifting the finger restores the normal layer to 1 and the filtered layer to the bar's
        // 0.6.
        filtered.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5f, 5f, 0))
        assertEquals(1f to 0.6f, normal.alpha to filtered.alpha)
    }

    @Test
    fun saveWritesFullSizeJpegToPictures() {
        val activity = start()
        // performClick without settling catches the progress dialog while the save is still
        // running.
        activity.findViewById<View>(R.id.save_img_button).performClick()
        assertTrue(activity.progressDialog.isShowing)
        settle()
        // This is a second save, so the folder may hold two files; each of them must match the
        // name pattern.
        activity.click(R.id.save_img_button)

        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Photo Filters")
        val saved = folder.listFiles()!!.filter { it.isFile }
        assertTrue(saved.isNotEmpty())
        assertTrue(saved.all { it.name.matches(Regex("\\d{8}_\\d{6}\\.jpg")) })
        val jpeg = saved[0].inputStream().use { BitmapFactory.decodeStream(it) }
        // The saved JPEG is full size, 320x240, and not a display-scaled copy.
        assertEquals(320 to 240, jpeg.width to jpeg.height)
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].absolutePath))
        assertEquals(activity.getString(R.string.image_saved), ShadowToast.getTextOfLatestToast())
        val hits = ShadowLog.getLogsForTag("Analytics").map { it.msg }
        assertTrue(hits.contains("{category=Main, action=SaveImage}"))
        // The processing hit records the size, the stage, both intensities and the colour filter
        // with its intensity.
        assertTrue(hits.contains("{category=Main, action=ProcessBitmap, label=Size: Size(width=320, height=240), " +
                "State: VOLUME, Volume: 0, Soft: 0, Filter: ORIGINAL 100}"))
        assertFalse(activity.progressDialog.isShowing)
    }

    @Test
    fun failedSaveClosesDialogAndSaysSo() {
        val activity = start()
        // A file stands where the app's picture folder goes.
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Photo Filters")
                .apply { parentFile!!.mkdirs(); writeText("x") }
        // With a plain file where the folder should be, no picture folder can be made there, so
        // the save fails.
        activity.click(R.id.save_img_button)

        assertFalse(activity.progressDialog.isShowing)
        assertEquals(activity.getString(R.string.image_not_saved), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareEmptiesTempFolderAndSendsJpeg() {
        val activity = start()
        // A stale file is planted in the temp folder before sharing.
        val stale = File(App.environment.tempPicturesDirectory, "old.jpg").apply { writeText("x") }
        activity.click(R.id.share_img_button)

        // Sharing empties the temp folder before writing the new JPEG.
        assertFalse(stale.exists())
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "image/jpeg", send.action to send.type)
        // EXTRA_STREAM holds a Uri whose path is read as a local file.
        val file = File(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!)
        assertEquals(App.environment.tempPicturesDirectory, file.parentFile)
        assertEquals(320, file.inputStream().use { BitmapFactory.decodeStream(it) }.width)
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg == "{category=Main, action=ShareImage}" })
    }
}
