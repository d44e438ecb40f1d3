/*
 * Sets up crash reporting when the process starts, then builds the shared services and stores them
 * in companion properties for the rest of the app. These properties are lateinit, so reading any
 * of them before onCreate has finished throws.
 */
package ru.aldevo.app

import android.app.Application
import android.support.v7.app.AppCompatDelegate
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import org.acra.ACRA
import org.acra.ReportingInteractionMode
import org.acra.config.ConfigurationBuilder
import ru.aldevo.R
import ru.aldevo.models.bitmap.DemoImageService
import ru.garnora.models.common.PathService
import ru.garnora.models.hardware.DisplayFacade
import ru.garnora.models.hardware.EnvironmentService

class App : Application() {

    override fun onCreate() {
        super.onCreate()

        // Crash reporting is set up first so that crashes in the later setup steps are reported. A
        // report is offered in a dialog and sent by email to the contact address.
        ACRA.init(this, ConfigurationBuilder(this)
            .setMailTo(resources.getString(R.string.contact_email))
            .setReportingInteractionMode(ReportingInteractionMode.DIALOG)
            .setResDialogText(R.string.crash_text)
            .build()
        )

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        val context = applicationContext
        environment = EnvironmentService(context)
        App.display = DisplayFacade(context)
        // PathService is built from environment, so this line must stay after the one that creates
        // it.
        pathService = PathService(environment)
        demoService = DemoImageService(context)
        analyticsService = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker)
    }

    companion object {
        lateinit var environment: EnvironmentService
        lateinit var display: DisplayFacade
        lateinit var pathService: PathService
        lateinit var demoService: DemoImageService
        lateinit var analyticsService: Tracker
    }
}
