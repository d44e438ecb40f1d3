/*
 * Picks one of the drawables named demo1 through demo26 at random, looking it up by name at run
 * time.
 */
package ru.aldevo.models.bitmap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.util.Random

class DemoImageService(val context: Context) {

    val demoCount = 26

    var random = Random(System.currentTimeMillis())

    fun selectRandomDemo(): Bitmap {
        // nextInt(26) gives 0..25, so adding 1 yields demo1 through demo26.
        val name = "demo${random.nextInt(demoCount) + 1}"
        val resourceId = context.resources.getIdentifier(name, "drawable", context.packageName)
        return BitmapFactory.decodeResource(context.resources, resourceId)
    }
}
