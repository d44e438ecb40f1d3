/*
 * Extension functions that convert between Size and SizeF through their copy constructors.
 */
@file:JvmName("SizeKt")

package ru.garnora.models.common

fun Size.toSizeF(): SizeF {
    return SizeF(this)
}

fun SizeF.toSize(): Size {
    return Size(this)
}
