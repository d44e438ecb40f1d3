/*
 * Lists the photo filters, each tied to an optional group, a raw resource and a flag for whether
 * its strength can be adjusted.
 */
package ru.garnora.models.filters

import ru.aldevo.R

/**
 * supportIntensity defaults to true, so it is turned off only where a constant passes false.
 */
enum class Filter(val group: FilterGroup?, val resourceId: Int, val supportIntensity: Boolean = true) {
    //Original
    ORIGINAL(FilterGroup.ORIGINAL, -1, false),

    // Black and white
    BLACK_AND_WHITE_1(FilterGroup.BLACK_AND_WHITE, R.raw.filter_bw_1, false),
    BLACK_AND_WHITE_2(FilterGroup.BLACK_AND_WHITE, R.raw.filter_bw_2, false),
    BLACK_AND_WHITE_3(FilterGroup.BLACK_AND_WHITE, R.raw.filter_bw_3, false),

    // Green
    GREEN_1(FilterGroup.GREEN, R.raw.filter_green_1),
    GREEN_2(FilterGroup.GREEN, R.raw.filter_green_2),
    GREEN_3(FilterGroup.GREEN, R.raw.filter_green_3),
    GREEN_4(FilterGroup.GREEN, R.raw.filter_green_4),

    // Blue
    BLUE_1(FilterGroup.BLUE, R.raw.filter_blue_1),
    BLUE_2(FilterGroup.BLUE, R.raw.filter_blue_2),
    BLUE_3(FilterGroup.BLUE, R.raw.filter_blue_3),
    BLUE_4(FilterGroup.BLUE, R.raw.filter_blue_4),
    BLUE_5(FilterGroup.BLUE, R.raw.filter_blue_5),
    BLUE_6(FilterGroup.BLUE, R.raw.filter_blue_6),
    BLUE_7(FilterGroup.BLUE, R.raw.filter_blue_7),

    // Teal
    TEAL_1(FilterGroup.TEAL, R.raw.filter_teal_1),
    TEAL_2(FilterGroup.TEAL, R.raw.filter_teal_2),
    TEAL_3(FilterGroup.TEAL, R.raw.filter_teal_3),
    TEAL_4(FilterGroup.TEAL, R.raw.filter_teal_4),

    // Strange
    STRANGE_1(FilterGroup.STRANGE, R.raw.filter_strange_1),
    STRANGE_2(FilterGroup.STRANGE, R.raw.filter_strange_2, false),

    // Without group
    VOLUME(null, R.raw.filter_volume),
    SOFT(null, R.raw.filter_soft);

    /**
     * This is a property of the enum class rather than a constructor parameter, so every constant
     * has the same value.
     */
    val dimension = 32
}
