/*
 * Robolectric tests for the about screen. Each test builds AboutActivity, taps one of its buttons
 * and inspects the Intent that the shadow recorded as started, unwrapping a chooser's EXTRA_INTENT
 * where the app wraps its request. The rate test also makes the platform refuse unresolved
 * intents, so the app's fallback path is taken. The tracker test reads hits back as log lines
 * under the Analytics tag.
 */
package ru.aldevo

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import ru.aldevo.views.AboutActivity

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    /**
     * setup() drives the activity through create, start and resume, so its click listeners are in
     * place before any test taps a button.
     */
    private fun about() = Robolectric.buildActivity(AboutActivity::class.java).setup().get()

    /**
     * Each call pops one entry off the shadow's queue of started intents, so two clicks give two
     * separate intents in click order.
     */
    private fun AboutActivity.click(id: Int): Intent {
        findViewById<View>(id).performClick()
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun infoButtonOpensAboutWithNameAndVersion() {
        val main = start()
        main.findViewById<View>(R.id.open_info_button).performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, opened.component!!.className)

        // Building the screen from the recorded Intent hands it any extras the editor put there,
        // as a real launch would.
        val about = Robolectric.buildActivity(AboutActivity::class.java, opened).setup().get()
        assertEquals("Photo Filters", about.findViewById<TextView>(R.id.app_name_text_view).text.toString())
        assertEquals("v 1.0", about.findViewById<TextView>(R.id.version_text_view).text.toString())
    }

    @Test
    fun shareAppSendsTextWithStoreLinkAndAppNameAsSubject() {
        val chooser = about().click(R.id.share_app_button)
        // The app wraps its send request in a chooser, so the actual request sits in EXTRA_INTENT;
        // the !! fails the test if the extra is missing.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "text/plain", send.action to send.type)
        assertEquals("Photo Filters", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Try this photo filter app!\nAndroid: https://play.google.com/store/apps/details?id=ru.aldevo",
                send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun contactMailsContactAddress() {
        val chooser = about().click(R.id.contact_us_button)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto" to "support@example.com", mail.data!!.scheme to mail.data!!.schemeSpecificPart)
    }

    @Test
    fun rateOpensStoreAppElseStoreWebPage() {
        val store = about().click(R.id.rate_app_button)
        // Robolectric does not check by default whether any activity resolves an intent, so the
        // store-app intent is simply recorded as started.
        assertEquals(Intent.ACTION_VIEW to "market://details?id=ru.aldevo", store.action to store.dataString)

        // A fresh activity starts with an empty queue of started intents, so nothing from the
        // first half of the test leaks into the second.
        val about = about()
        // With checking on, starting an intent that no activity resolves throws, so the store-app
        // attempt fails and the app must fall back.
        shadowOf(about.application).checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=ru.aldevo"))
        shadowOf(about.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        assertEquals(web.dataString, about.click(R.id.rate_app_button).dataString)
    }

    @Test
    fun aboutActionsReachTheTracker() {
        val about = about()
        listOf(R.id.share_app_button, R.id.contact_us_button, R.id.rate_app_button).forEach { about.click(it) }

        // The expected list matches the order of the clicks, so each tap has to log its hit as it
        // happens.
        val hits = ShadowLog.getLogsForTag("Analytics").map { it.msg }
        assertEquals(listOf("{category=About, action=Share}", "{category=About, action=ConnectWithUs}",
                "{category=About, action=Rate}"), hits)
    }
}
