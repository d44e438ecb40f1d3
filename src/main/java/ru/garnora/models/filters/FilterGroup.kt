/*
 * Defines the filter groups with the display title, colour and preview drawable for each one.
 */
package ru.garnora.models.filters

import android.graphics.Color

import ru.aldevo.R

enum class FilterGroup(val title: String, val color: Int, val previewSourceResourceId: Int) {
    /**
     * Every colour has alpha 255, so all the groups are fully opaque.
     */
    ORIGINAL("Original", Color.argb(255, 117, 117, 117), R.drawable.filter_preview_original),
    BLACK_AND_WHITE("B&W", Color.argb(255, 70, 70, 70), R.drawable.filter_preview_bw),
    GREEN("Green", Color.argb(255, 56, 142, 60), R.drawable.filter_preview_green),
    BLUE("Blue", Color.argb(255, 2, 136, 209), R.drawable.filter_preview_blue),
    TEAL("Teal", Color.argb(255, 0, 150, 136), R.drawable.filter_preview_teal),
    STRANGE("Strange", Color.argb(255, 186, 104, 200), R.drawable.filter_preview_strange)
}
