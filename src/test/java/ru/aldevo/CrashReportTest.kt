/*
 * Follows a crash report end to end. An exception goes to ACRA's reporter, the test waits for
 * ACRA's dialog activity and confirms the AlertDialog, and a single SenderService job must then be
 * pending. The sender's work is run directly with a mail activity registered, and the resulting
 * mail intent must carry the contact address and the exception message. The order matters: the job
 * exists only after the confirmation, and the mail activity must be resolvable before the sender
 * runs.
 */
package ru.aldevo

import android.app.AlertDialog
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import org.acra.ACRA
import org.acra.dialog.CrashReportDialog
import org.acra.sender.SenderService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CrashReportTest {

    @Test
    fun crashAsksInAcraDialogThenMailsReportToContactAddress() {
        val application = RuntimeEnvironment.getApplication()
        ACRA.getErrorReporter().handleException(IllegalStateException("test crash"))

        // ACRA starts its dialog from a thread of its own.
        val dialog = (1..200).firstNotNullOfOrNull { Thread.sleep(50); shadowOf(application).nextStartedActivity }!!
        assertEquals(CrashReportDialog::class.java.name, dialog.component!!.className)
        // Building the dialog activity from ACRA's own Intent gives it the report extras, and its
        // setup shows the AlertDialog read back below.
        Robolectric.buildActivity(CrashReportDialog::class.java, dialog).setup()
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's text has to include the app's crash_text string, so the app's ACRA
        // configuration is what is under test.
        assertTrue(alert.window!!.decorView.withText(application.getString(R.string.crash_text)).isNotEmpty())
        // The positive button approves sending, and settling lets ACRA schedule its send job.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // single() fails if no job or more than one job was scheduled.
        val job = application.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(SenderService::class.java.name, job.service.className)

        // Robolectric runs no scheduled job: the sender's work is run as the job would run it.
        val mailApp = ComponentName("mail.app", "mail.app.Compose")
        // The activity is registered with a SENDTO filter on the mailto scheme and the default
        // category, so a mail intent resolves to it.
        shadowOf(application.packageManager).addActivityIfNotPresent(mailApp)
        shadowOf(application.packageManager).addIntentFilterForActivity(mailApp, IntentFilter(Intent.ACTION_SENDTO).apply {
            addDataScheme("mailto")
            addCategory(Intent.CATEGORY_DEFAULT)
        })
        val sender = Robolectric.buildService(SenderService::class.java).create().get()
        // Reflection reaches onHandleWork directly, and isAccessible lifts access checks on it.
        // The extras pass ACRA's config and set the approve-first flag.
        SenderService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }
                .invoke(sender, Intent().putExtra(SenderService.EXTRA_ACRA_CONFIG, ACRA.getConfig())
                        .putExtra(SenderService.EXTRA_APPROVE_REPORTS_FIRST, true))
        // The mail intent is the activity the sender started on the application, popped from the
        // application's shadow queue.
        val mail = shadowOf(application).nextStartedActivity
        assertEquals("support@example.com", mail.data!!.schemeSpecificPart)
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("test crash"))
    }
}
