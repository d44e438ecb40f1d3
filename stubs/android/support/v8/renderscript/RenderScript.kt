// Stand-in for the RenderScript support library, which is not served and can't run here: the few
// classes RenderScriptJpegBitmapProcessor uses, doing the work on the CPU.
package android.support.v8.renderscript

import android.content.Context
import android.graphics.Bitmap

class RenderScript private constructor() {
    fun finish() {}

    fun destroy() {}

    companion object {
        fun create(context: Context): RenderScript = RenderScript()
    }
}

class Element private constructor() {
    companion object {
        /** Four unsigned bytes a cell: r, g, b and a, in that order from the low byte. */
        fun U8_4(renderScript: RenderScript): Element = Element()
    }
}

class Type(val x: Int, val y: Int, val z: Int) {
    class Builder(renderScript: RenderScript, element: Element) {
        private var x = 1
        private var y = 1
        private var z = 1

        fun setX(value: Int) = apply { x = value }
        fun setY(value: Int) = apply { y = value }
        fun setZ(value: Int) = apply { z = value }
        fun create() = Type(x, y, z)
    }
}

/** Holds its cells as ints; a bitmap's cells are its ARGB pixels. */
class Allocation(val type: Type) {
    val cells = IntArray(type.x * type.y * type.z)

    fun copyFrom(bitmap: Bitmap) = bitmap.getPixels(cells, 0, type.x, 0, 0, type.x, type.y)

    fun copyTo(bitmap: Bitmap) = bitmap.setPixels(cells, 0, type.x, 0, 0, type.x, type.y)

    fun copyFromUnchecked(data: IntArray) = data.copyInto(cells)

    fun destroy() {}

    companion object {
        const val USAGE_SCRIPT = 1

        fun createFromBitmap(renderScript: RenderScript, bitmap: Bitmap) =
                Allocation(Type(bitmap.width, bitmap.height, 1))

        fun createTyped(renderScript: RenderScript, type: Type, usage: Int = USAGE_SCRIPT) = Allocation(type)
    }
}

/** Maps each pixel through a 3D LUT, interpolating between the 8 entries around it; alpha stays. */
class ScriptIntrinsic3DLUT private constructor() {
    private lateinit var lut: Allocation

    fun setLUT(allocation: Allocation) {
        lut = allocation
    }

    fun forEach(input: Allocation, output: Allocation) {
        val dimensions = lut.type.let { intArrayOf(it.x, it.y, it.z) }
        for (i in input.cells.indices) {
            val pixel = input.cells[i]
            val position = floatArrayOf(
                    (pixel shr 16 and 0xff) * (dimensions[0] - 1) / 255f,
                    (pixel shr 8 and 0xff) * (dimensions[1] - 1) / 255f,
                    (pixel and 0xff) * (dimensions[2] - 1) / 255f)
            val low = IntArray(3) { Math.min(position[it].toInt(), dimensions[it] - 2) }
            val result = FloatArray(3)
            for (corner in 0 until 8) {
                var weight = 1f
                var index = 0
                var stride = 1
                for (axis in 0 until 3) {
                    val high = corner shr axis and 1
                    val fraction = position[axis] - low[axis]
                    weight *= if (high == 1) fraction else 1 - fraction
                    index += (low[axis] + high) * stride
                    stride *= dimensions[axis]
                }
                val entry = lut.cells[index]
                for (channel in 0 until 3) result[channel] += weight * (entry shr (8 * channel) and 0xff)
            }
            output.cells[i] = (pixel and 0xff000000.toInt()) or
                    (Math.round(result[0]) shl 16) or (Math.round(result[1]) shl 8) or Math.round(result[2])
        }
    }

    fun destroy() {}

    companion object {
        fun create(renderScript: RenderScript, element: Element) = ScriptIntrinsic3DLUT()
    }
}
