/*
 * Holds a float width and height, convertible from an integer size or a PointF.
 */
package ru.garnora.models.common

import android.graphics.PointF

data class SizeF(val width: Float, val height: Float) {
    constructor(other: SizeF) : this(other.width, other.height)

    constructor(other: Size) : this(other.width.toFloat(), other.height.toFloat())

    constructor(other: PointF) : this(other.x, other.y)
}
