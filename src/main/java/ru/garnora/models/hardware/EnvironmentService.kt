/*
 * Provides the app's public pictures directory and a nested temporary directory, creating each on
 * first access, and clears the temporary directory on request.
 */
package ru.garnora.models.hardware

import android.content.Context
import android.os.Environment

import java.io.File

import rx.Observable
import rx.lang.kotlin.observable

import ru.aldevo.R

class EnvironmentService(val context: Context) {

    private val TEMP_DIR_NAME = ".temp"

    val picturesDirectory: File by lazy {
        val picturesPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val appName = context.getString(R.string.app_name)
        val picturesDirectory = File(picturesPath, appName)
        if (!picturesDirectory.exists()) {
            picturesDirectory.mkdirs()
        }

        picturesDirectory
    }

    /**
     * Reading this property first forces picturesDirectory, so the parent directory is created
     * before the nested one.
     */
    val tempPicturesDirectory: File by lazy {
        val dir = File(picturesDirectory, TEMP_DIR_NAME)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        dir
    }

    /**
     * The work runs only when the Observable is subscribed to. listFiles returns null if the
     * directory cannot be listed, and in that case nothing is deleted. Only direct entries are
     * deleted, and failed deletions are ignored. The Observable then emits one Unit and completes.
     */
    fun cleanTempPictureDirectory(): Observable<Unit> = observable<Unit> {
        val files = tempPicturesDirectory.listFiles()
        files?.forEach { file -> file.delete() }

        it.onNext(Unit)
        it.onCompleted()
    }
}
