/*
 * Compute resized SizeF values that keep an aspect ratio, mostly by mapping one origin-anchored
 * RectF onto another with an Android Matrix and reading the mapped right and bottom as the new
 * size.
 */
package ru.garnora.models.helpers

import android.graphics.Matrix
import android.graphics.RectF
import ru.garnora.models.common.SizeF

/**
 * Returns the largest size whose height/width equals aspectFactor and that fits inside this one;
 * e.g. 100x40 with factor 0.5 starts from 100x50, is scaled by min(1, 0.8) and gives 80x40.
 */
fun SizeF.cropToAspectRatio(aspectFactor: Float): SizeF {
    val src = RectF(0f, 0f, this.width, this.height)
    val dst = RectF(0f, 0f, this.width, this.width * aspectFactor)

    val matrix = Matrix()
    matrix.setRectToRect(dst, src, Matrix.ScaleToFit.START)
    matrix.mapRect(dst)

    return SizeF(dst.right, dst.bottom)
}

/**
 * The matrix fits the target into this size by the smaller ratio, and its inverse scales by the
 * larger one, so the result covers targetSize; e.g. 100x50 against 200x200 gives 400x200.
 */
fun SizeF.scaleToExrect(targetSize: SizeF): SizeF{
    val src = RectF(0f, 0f, this.width, this.height)
    val dst = RectF(0f, 0f, targetSize.width, targetSize.height)

    val matrix = Matrix()
    matrix.setRectToRect(dst, src, Matrix.ScaleToFit.START)
    matrix.invert(matrix)
    matrix.mapRect(src)

    return SizeF(src.right, src.bottom)
}

fun SizeF.scaleToNotLess(targetSize: SizeF): SizeF {
    var result = SizeF(this)
    if (targetSize.width > this.width) {
        val coef = targetSize.width / this.width
        result = SizeF(this.width * coef, this.height * coef)
    }

    // This coef grows the width-based result, so the width stays at least the target's.
    if (targetSize.height > result.height) {
        val coef = targetSize.height / result.height
        result = SizeF(result.width * coef, result.height * coef)
    }
    return result
}

/**
 * Fits this size inside targetSize by the smaller ratio; 100x50 into 200x200 gives 200x100.
 */
fun SizeF.scaleToInrect(targetSize: SizeF): SizeF{
    val src = RectF(0f, 0f, this.width, this.height)
    val dst = RectF(0f, 0f, targetSize.width, targetSize.height)

    val matrix = Matrix()
    matrix.setRectToRect(src, dst, Matrix.ScaleToFit.START)
    matrix.mapRect(src)

    return SizeF(src.right, src.bottom)
}
