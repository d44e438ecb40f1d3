/*
 * Builds timestamp-named JPEG files from the directories supplied by EnvironmentService, either as
 * a plain path in the pictures directory or as a temporary file.
 */
package ru.garnora.models.common

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

import ru.garnora.models.hardware.EnvironmentService

class PathService(val environment: EnvironmentService) {

    private fun buildName(): String {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        return "$timeStamp.jpg"
    }

    fun buildPicturePath(): File {
        return File(environment.picturesDirectory, buildName())
    }

    /**
     * File.createTempFile creates the file on disk and uses the timestamp name as the suffix, so
     * the name is "temp", then generated characters, then the timestamp and ".jpg".
     */
    fun buildTempPicturePath(): File {
        return File.createTempFile("temp", buildName(), environment.tempPicturesDirectory)
    }
}
