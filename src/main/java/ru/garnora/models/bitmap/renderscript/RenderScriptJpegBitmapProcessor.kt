/*
 * Applies a colour filter to bitmaps of one fixed size using a RenderScript 3D lookup table.
 * Setting sourceBitmap copies its pixels into an input allocation. Setting filter loads that
 * filter's table from a raw resource and builds the lookup intrinsic. run then either passes the
 * input through the intrinsic into the output allocation or copies it straight across, and returns
 * a copy of the shared output bitmap. The buffers and the output bitmap are reused between runs,
 * and destroy releases the RenderScript objects and recycles the output bitmap.
 */
package ru.garnora.models.bitmap.renderscript

import android.content.Context
import android.graphics.Bitmap
import android.support.v8.renderscript.Allocation
import android.support.v8.renderscript.Element
import android.support.v8.renderscript.RenderScript
import android.support.v8.renderscript.ScriptIntrinsic3DLUT
import android.support.v8.renderscript.Type

import com.google.gson.Gson

import java.io.BufferedReader
import java.io.InputStreamReader

import ru.garnora.models.common.Size
import ru.garnora.models.filters.Filter

class RenderScriptJpegBitmapProcessor(val context: Context, imageSize: Size) {
    private val outputFilteredBitmap = Bitmap.createBitmap(imageSize.width, imageSize.height, Bitmap.Config.ARGB_8888)!!

    var sourceBitmap: Bitmap? = null
        set(value) {
            if (value != null) {
                // The bitmap should match imageSize, because allocationIn shares the output
                // allocation's type.
                field = value
                allocationIn.copyFrom(value)
            } else {
                // Null is rejected instead of stored.
                throw NullPointerException()
            }
        }

    var filter = Filter.ORIGINAL
        set (value) {
            field = value

            // For ORIGINAL, the existing lookup objects are left in place, and run bypasses them.
            if (value != Filter.ORIGINAL) {
                // The filter's 3D lookup table is stored as a JSON int array in a raw resource
                val inputStream = context.resources.openRawResource(value.resourceId)
                val reader = BufferedReader(InputStreamReader(inputStream))
                val lutData = reader.use { Gson().fromJson(it, IntArray::class.java) }

                colorIntrinsic?.destroy()
                colorIntrinsic = ScriptIntrinsic3DLUT.create(renderScript, Element.U8_4(renderScript))

                // A cube with dimension cells per side: a dimension of 32 gives 32768 four-byte
                // cells, each filled from one packed int in lutData.
                val typeCube = Type.Builder(renderScript, Element.U8_4(renderScript))
                        .setX(value.dimension).setY(value.dimension).setZ(value.dimension)
                        .create()

                val allocationLut = Allocation.createTyped(renderScript, typeCube)
                allocationLut.copyFromUnchecked(lutData)

                colorIntrinsic!!.setLUT(allocationLut)
                // The previous table is freed only after the new one has been attached to the
                // intrinsic.
                lookupAllocation?.destroy()
                lookupAllocation = allocationLut
            }
        }

    private val renderScript= RenderScript.create(context)!!

    private val allocationOut = Allocation.createFromBitmap(renderScript, outputFilteredBitmap)!!
    private val allocationIn = Allocation.createTyped(renderScript, allocationOut.type, Allocation.USAGE_SCRIPT)!!
    private var colorIntrinsic: ScriptIntrinsic3DLUT? = null
    private var lookupAllocation: Allocation? = null

    fun run(): Bitmap {
        if (filter != Filter.ORIGINAL) {
            colorIntrinsic!!.forEach(allocationIn, allocationOut)
            // Waits for the kernel to complete before the output pixels are copied back.
            renderScript.finish()
            allocationOut.copyTo(outputFilteredBitmap)
        } else {
            allocationIn.copyTo(outputFilteredBitmap)
        }

        // A mutable copy is returned, so the caller's bitmap stays valid when a later run
        // overwrites the shared bitmap or destroy recycles it.
        return outputFilteredBitmap.copy(outputFilteredBitmap.config, true)
    }

    fun destroy() {
        renderScript.destroy()
        colorIntrinsic?.destroy()
        lookupAllocation?.destroy()
        allocationOut.destroy()
        allocationIn.destroy()
        outputFilteredBitmap.recycle()
    }
}
