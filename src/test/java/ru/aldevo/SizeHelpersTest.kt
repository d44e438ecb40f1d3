/*
 * Checks the size geometry helpers on SizeF and Size, float-to-int rounding, and the display sizes
 * App reports under a fixed screen configuration. Float results are compared within 0.01.
 */
package ru.aldevo

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.aldevo.app.App
import ru.garnora.models.common.Size
import ru.garnora.models.common.SizeF
import ru.garnora.models.common.toSize
import ru.garnora.models.common.toSizeF
import ru.garnora.models.helpers.cropToAspectRatio
import ru.garnora.models.helpers.scaleToExrect
import ru.garnora.models.helpers.scaleToInrect
import ru.garnora.models.helpers.scaleToNotLess

@RunWith(RobolectricTestRunner::class)
class SizeHelpersTest {

    private fun assertSize(width: Float, height: Float, actual: SizeF) {
        assertEquals(width, actual.width, 0.01f)
        assertEquals(height, actual.height, 0.01f)
    }

    @Test
    fun fitCoverAndCrop() {
        // The factors are 2 and 4; inrect takes the smaller, so 100x50 becomes 200x100.
        assertSize(200f, 100f, SizeF(100f, 50f).scaleToInrect(SizeF(200f, 200f)))
        // The factors are 0.25 and 0.5; inrect takes 0.25, so 400x200 becomes 100x50.
        assertSize(100f, 50f, SizeF(400f, 200f).scaleToInrect(SizeF(100f, 100f)))
        // Exrect takes the larger factor, 4, so 100x50 becomes 400x200.
        assertSize(400f, 200f, SizeF(100f, 50f).scaleToExrect(SizeF(200f, 200f)))
        // The ratio 1.5 is height over width. A height of 100 keeps a width of 100 / 1.5 = 66.67,
        // while 100x200 is cut to 100x150.
        assertSize(66.67f, 100f, SizeF(200f, 100f).cropToAspectRatio(1.5f))
        assertSize(100f, 150f, SizeF(100f, 200f).cropToAspectRatio(1.5f))
    }

    @Test
    fun scaleToNotLessGrowsOnlyWhereTooSmall() {
        assertSize(100f, 50f, SizeF(100f, 50f).scaleToNotLess(SizeF(50f, 25f)))
        // Only the width is short, so the factor is 1.5 and 100x50 becomes 150x75.
        assertSize(150f, 75f, SizeF(100f, 50f).scaleToNotLess(SizeF(150f, 20f)))
        // Each factor grows what the other left, so neither side ends up short.
        assertSize(400f, 200f, SizeF(100f, 50f).scaleToNotLess(SizeF(150f, 200f)))
        // A 300 width target gives a factor of 3; the 100 height target is then already met at
        // 150.
        assertSize(300f, 150f, SizeF(100f, 50f).scaleToNotLess(SizeF(300f, 100f)))
    }

    @Test
    fun sizeConversionsRound() {
        // Rounding goes half up, so 2.5 gives 3 and −2.5 gives −2.
        assertEquals(Size(3, -2), Size(SizeF(2.5f, -2.5f)))
        // 1.5 rounds to 2 and 2.4 rounds down to 2.
        assertEquals(Size(2, 2), SizeF(1.5f, 2.4f).toSize())
        assertEquals(SizeF(3f, 4f), Size(3, 4).toSizeF())
    }

    @Test
    @Config(qualifiers = "w400dp-h600dp-mdpi")
    fun displaySizes() {
        // At mdpi one dp is one pixel, so w400dp-h600dp reports 400x600.
        assertEquals(Size(400, 600), App.display.size)
        assertEquals(Size(400, 600), App.display.rawSize)
    }
}
