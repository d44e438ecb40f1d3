/*
 * Shows the About screen. On creation it inflates the layout, registers itself as the presenter's
 * view controller and sends the share, contact and rate button taps to presenter calls. Two
 * setters fill in the app name and version text.
 */
package ru.aldevo.views

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.TextView

import ru.aldevo.R
import ru.aldevo.presenters.AboutPresenter

class AboutActivity : AppCompatActivity() {
    val presenter = AboutPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        presenter.viewController = this

        findViewById<Button>(R.id.share_app_button).setOnClickListener {
            presenter.shareApp()
        }

        findViewById<Button>(R.id.contact_us_button).setOnClickListener {
            presenter.connectWithUs()
        }

        findViewById<Button>(R.id.rate_app_button).setOnClickListener {
            presenter.rateApp()
        }
    }

    fun setAppName(value: String) {
        findViewById<TextView>(R.id.app_name_text_view).text = value
    }

    fun setVersion(value: String) {
        // Prefixes the raw version, so "1.2" is shown as "v 1.2".
        findViewById<TextView>(R.id.version_text_view).text = "v $value"
    }
}
