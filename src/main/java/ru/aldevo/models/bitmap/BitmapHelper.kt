/*
 * Stateless bitmap utilities: one scales a bitmap to fit a maximum size, one blends a bitmap over
 * another at a percentage, and one writes a bitmap to a file as JPEG.
 */
package ru.aldevo.models.bitmap

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import java.io.File
import java.io.FileOutputStream
import ru.garnora.models.common.Size
import ru.garnora.models.common.toSizeF
import ru.garnora.models.helpers.scaleToInrect

object BitmapHelper {

    fun generateScaledBitmap(source: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
        val oldSize = Size(source.width, source.height).toSizeF()
        // Each scale factor is the new size divided by the old size on that axis. If scaleToInrect
        // returns 200x100 for a 400x200 source, both factors are 0.5.
        val newSize = oldSize.scaleToInrect(Size(maxWidth, maxHeight).toSizeF())
        val scaleWidth = newSize.width / oldSize.width
        val scaleHeight = newSize.height / oldSize.height

        val matrix = Matrix()
        matrix.postScale(scaleWidth, scaleHeight)

        // The whole source is taken; the matrix does the scaling
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    fun overlayBitmap(background: Bitmap, foreground: Bitmap, intensity: Int): Bitmap {
        // Falls back to ARGB_8888 when the background reports no config. The result has the
        // background's size, and the foreground is drawn from the top-left corner and clipped to
        // it.
        val config = background.getConfig() ?: Bitmap.Config.ARGB_8888
        val resultBitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), config)
        val canvas = Canvas(resultBitmap)
        canvas.drawBitmap(background, 0f, 0f, null)

        val paint = Paint()
        // Intensity is a percentage mapped to 0..255 with integer division, so 50 gives 127.
        paint.setAlpha(intensity * 255 / 100)
        canvas.drawBitmap(foreground, 0f, 0f, paint)
        return resultBitmap
    }

    fun saveBitmap(bitmap: Bitmap, file: File, quality: Int = 97) {
        val out = FileOutputStream(file)
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        out.close()
    }
}
