/*
 * Holds an integer width and height, convertible from a float size or a Point.
 */
package ru.garnora.models.common

import android.graphics.Point

data class Size(val width: Int, val height: Int) {
    /**
     * Each side is rounded to the nearest integer, so a width of 2.5f becomes 3 and 2.4f becomes
     * 2.
     */
    constructor(other: SizeF) : this(Math.round(other.width), Math.round(other.height))
    constructor(other: Size) : this(other.width, other.height)
    constructor(other: Point) : this(other.x, other.y)
}
