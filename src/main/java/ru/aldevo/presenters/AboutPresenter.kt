/*
 * Backs the About screen. Assigning a view fills in the app name and version on it. The share,
 * contact and rate actions each send an analytics event with category About before starting an
 * outside activity. Every method reads viewController with !!, so these actions need a view
 * attached.
 */
package ru.aldevo.presenters

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import ru.aldevo.R
import ru.aldevo.app.App
import ru.aldevo.presenters.base.Presenter
import ru.aldevo.views.AboutActivity

class AboutPresenter : Presenter<AboutActivity> {
    /**
     * Both helpers called below dereference the new value, so only a non-null view may be
     * assigned.
     */
    override var viewController: AboutActivity? = null
        set(value) {
            field = value
            setAppName()
            setAppVersion()
        }

    /**
     * Taken from App when the presenter is built, so App.onCreate must have run first.
     */
    private val analytics: Tracker = App.analyticsService

    fun shareApp() {
        val vc = viewController!!

        analytics.send(HitBuilders.EventBuilder().setCategory("About").setAction("Share").build())

        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, vc.getString(vc.applicationInfo.labelRes))
        sharingIntent.putExtra(Intent.EXTRA_TEXT, getShareText())

        vc.startActivity(Intent.createChooser(sharingIntent, vc.getString(R.string.share_using)))
    }

    private fun getShareText(): String {
        val vc = viewController!!
        val shareText = vc.getString(R.string.share_app_text)
        val androidLink = vc.getString(R.string.android_url)
        return "$shareText\nAndroid: $androidLink"
    }

    fun connectWithUs() {
        val vc = viewController!!

        analytics.send(HitBuilders.EventBuilder().setCategory("About").setAction("ConnectWithUs").build())

        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
        val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", vc.getString(R.string.contact_email), null))
        vc.startActivity(Intent.createChooser(emailIntent, vc.getString(R.string.send_email)))
    }

    fun rateApp() {
        val vc = viewController!!

        analytics.send(HitBuilders.EventBuilder().setCategory("About").setAction("Rate").build())

        val uri = Uri.parse("market://details?id=" + vc.packageName)
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
        try {
            vc.startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            vc.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + vc.packageName)))
        }
    }

    private fun setAppName() {
        val vc = viewController!!
        vc.setAppName(vc.getString(vc.applicationInfo.labelRes))
    }

    private fun setAppVersion() {
        val vc = viewController!!
        try {
            vc.setVersion(vc.packageManager.getPackageInfo(vc.packageName, 0).versionName)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }
}
